/*
 * Keeps named counters, each a sparse map from an int key to a running count, and converts them to
 * and from nested JSON of the form name -> {key -> count}. increment creates a counter on first
 * use and adds to one key, and total sums a counter. toJson omits empty counters, and fromJson can
 * drop keys below a threshold on the way back in.
 */
package com.elderix.sdk.model;

import android.util.SparseIntArray;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CounterMap {
    private Map<String, Counter> counters = null;

    public static class Counter {
        private SparseIntArray counts = null;

        /**
         * Keys are parsed as ints, and only those at or above minKey are kept. E.g. minKey 100
         * keeps "100" and "105" and drops "99". A non-numeric key or count makes the whole counter
         * null.
         */
        public static Counter fromJson(JSONObject json, int minKey) {
            Counter counter = null;

            try {
                counter = new Counter();

                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String strK = keys.next();
                    // Parsing comes before the minKey check, so even a key that would be dropped
                    // must be numeric.
                    int k = Integer.parseInt(strK);
                    if (k >= minKey) {
                        int v = json.getInt(strK);
                        counter.counts.put(k, v);
                    }
                }
            } catch (Exception exception) {
                counter = null;
            }

            return counter;
        }

        public static JSONObject toJson(Counter counter) {
            // Empty counters produce null, so CounterMap.toJson leaves them out entirely.
            if (counter == null || counter.counts == null
                    || counter.counts.size() == 0) {
                return null;
            }

            JSONObject c = null;

            try {
                c = new JSONObject();

                for (int i = 0; i < counter.counts.size(); i++) {
                    int key = counter.counts.keyAt(i);
                    int val = counter.counts.valueAt(i);
                    // Keys are written as decimal strings, e.g. key 105 with count 3 becomes
                    // "105": 3, which fromJson reads back with Integer.parseInt.
                    c.put(String.valueOf(key), val);
                }
            } catch (Exception exception) {
                c = null;
            }

            return c;
        }

        public Counter() {
            this.counts = new SparseIntArray();
        }

        public void add(int k, int v) {
            // SparseIntArray.get returns 0 for an absent key, so the first add stores v itself.
            // add(5, 3) followed by add(5, 2) leaves 5.
            int origV = this.counts.get(k);
            this.counts.put(k, origV + v);
        }

        public int total() {
            if (this.counts == null) {
                return 0;
            }

            int total = 0;
            for (int i = 0; i < this.counts.size(); i++) {
                total += this.counts.valueAt(i);
            }

            return total;
        }

        @Override
        public String toString() {
            if (this.counts == null) {
                return "";
            }

            StringBuilder builder = new StringBuilder();
            builder.append("[");
            for (int i = 0; i < this.counts.size(); i++) {
                // A counter {100: 3, 105: 1} prints as "[{100 : 3}{105 : 1}]", in ascending key
                // order, because SparseIntArray keeps its keys sorted.
                builder.append(String.format("{%d : %d}", this.counts.keyAt(i),
                        this.counts.valueAt(i)));
            }
            builder.append("]");

            return builder.toString();
        }
    }

    public static CounterMap fromJson(JSONObject json, int minKey) {
        CounterMap counterMap = null;
        try {
            counterMap = new CounterMap();

            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // Every top-level value must be an object, and one that is not fails the whole
                // map. A counter whose own keys fail is only skipped.
                JSONObject v = json.getJSONObject(k);

                Counter counter = Counter.fromJson(v, minKey);
                if (counter != null) {
                    counterMap.counters.put(k, counter);
                }
            }
        } catch (Exception exception) {
            counterMap = null;
        }
        return counterMap;
    }

    public static JSONObject toJson(CounterMap counterMap) {
        if (counterMap == null) {
            return null;
        }

        JSONObject c = null;

        try {
            c = new JSONObject();

            if (counterMap.counters != null) {
                Set<String> keys = counterMap.counters.keySet();
                for (String key : keys) {
                    Counter counter = counterMap.counters.get(key);
                    if (counter != null) {
                        JSONObject obj = Counter.toJson(counter);
                        if (obj != null) {
                            c.put(key, obj);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            c = null;
        }

        return c;
    }

    public CounterMap() {
        this.counters = new HashMap<String, Counter>();
    }

    public Counter getCounter(String key) {
        if (this.counters == null) {
            return null;
        }

        return this.counters.get(key);
    }

    /**
     * k is the key inside the counter and delta the amount added to it. E.g. increment("x", 7, 1)
     * twice gives counter "x" a count of 2 at key 7.
     */
    public void increment(String key, int k, int delta) {
        if (this.counters == null) {
            return;
        }

        if (!this.counters.containsKey(key)) {
            this.counters.put(key, new Counter());
        }

        this.counters.get(key).add(k, delta);
    }
}
