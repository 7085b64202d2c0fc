/*
 * Keeps expirable entries ordered by timestamp and clears those that have expired, checking about
 * once a second through a Handler. add may run on any thread and only appends to a lock-guarded
 * pending list. The ticker merges that list into the sorted ready list, clears the due entries and
 * reposts itself. stop cancels ticking after one last merge.
 */
package com.elderix.sdk.ad;

import android.os.Handler;

import com.elderix.sdk.contract.CacheManager;
import com.elderix.sdk.contract.Clock;
import com.elderix.sdk.contract.Expirable;

import java.util.LinkedList;
import java.util.ListIterator;

public class DelayedTaskQueue implements CacheManager {
    private Handler handler = null;

    private LinkedList<Expirable> pending = null;
    private LinkedList<Expirable> ready = null;

    private Object lock = new Object();
    
    private Clock clock = null;

    public DelayedTaskQueue(Handler handler, Clock clock) {
        this.pending = new LinkedList<Expirable>();
        this.ready = new LinkedList<Expirable>();

        this.handler = handler;
        this.clock = clock;
    }
    
    @Override
    public void add(Expirable item) {
        if (item == null) {
            return;
        }

        synchronized (this.lock) {
            this.pending.add(item);
        }
    }

    @Override
    public void start() {
        if (this.handler != null) {
            // Removing first means repeated start calls, including the ticker's own, leave just
            // one tick queued.
            this.handler.removeCallbacks(this.ticker);
            this.handler.postDelayed(this.ticker, 1000);
        }
    }

    @Override
    public void stop() {
        if (this.handler != null) {
            this.handler.removeCallbacks(this.ticker);
        }
        
        this.insertSorted(this.ready);
    }

    private LinkedList<Expirable> drainPending() {
        LinkedList<Expirable> ret = null;
        synchronized (this.lock) {
            // Swapping lists lets the merge walk the old one unlocked while add fills the new one.
            ret = this.pending;
            this.pending = new LinkedList<Expirable>();
        }

        return ret;
    }

    private void insertSorted(LinkedList<Expirable> sorted) {        
        LinkedList<Expirable> buffer = drainPending();
        ListIterator<Expirable> iter = buffer.listIterator(0);
        
        while (iter.hasNext()) {
            Expirable v = iter.next();

            // remove old
            ListIterator<Expirable> iter2 = sorted.listIterator(0);
            // Only the first entry with an equal key is dropped, so re-adding a key replaces its
            // earlier entry instead of duplicating it.
            while (iter2.hasNext()) {
                Expirable e = iter2.next();
                if (e.getKey().equals(v.getKey())) {
                    iter2.remove();
                    break;
                }
            }

            int index = -1;
            boolean found = false;
            iter2 = sorted.listIterator(0);

            // The new entry goes before the first strictly later timestamp, so equal timestamps
            // keep arrival order. For 100, 200, 300 and a new 250, the scan stops on 300,
            // previousIndex gives 2 and the result is 100, 200, 250, 300.
            while (iter2.hasNext()) {
                Expirable e = iter2.next();
                if (e.getTimestamp() > v.getTimestamp()) {
                    found = true;
                    break;
                }
            }

            if (found) {
                index = iter2.previousIndex();
                if (index == -1) {
                    sorted.addFirst(v);    
                } else {
                    sorted.add(index, v);
                }
            } else {
                sorted.addLast(v);
            }
        }
    }

    private void runDue(LinkedList<Expirable> sorted, long timestamp) {
        insertSorted(sorted);
        
        LinkedList<Expirable> expired = new LinkedList<Expirable>();
        
        // Stops at the first unexpired entry; the entries after it wait for another tick.
        while (sorted.size() > 0) {
            Expirable first = sorted.getFirst();
            if (first.isExpired(timestamp)) {
                sorted.removeFirst();
                expired.add(first);
            } else {
                break;
            }
        }
        
        for (Expirable task : expired) {
            // A failing clear is swallowed so the other due entries are still cleared.
            try {
                task.clear();
            } catch (Exception e) {
            }
        }
    }

    private Runnable ticker = new Runnable() {

        @Override
        public void run() {
            runDue(ready, clock.now());
            start();
        }

    };
}
