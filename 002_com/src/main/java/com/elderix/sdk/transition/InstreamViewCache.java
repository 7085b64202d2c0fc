/*
 * Caches in-stream ad views in two bounded pools, one for special creative types and one for the
 * rest, each holding at most 8 views. obtainView reuses a view matching a page key and position,
 * or builds one and adds it to the pool, evicting the view with the smallest least-used time when
 * the pool is full. Stream helpers register by key. The current helper's key decides when all
 * views are reset. Page-level operations hide, find visible views or destroy views across both
 * pools. Unregistering a helper destroys its views and drops its reference.
 */
package com.elderix.sdk.transition;

import android.app.Activity;

import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.creative.CreativeType;
import com.torrobex.sdk.InstreamADView;
import com.torrobex.sdk.StreamHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstreamViewCache {

    /**
     * An ordered list of views with a fixed capacity. Adding to a full pool first destroys the
     * view with the smallest least-used time.
     */
    class ViewPool {
        private int capacity = 0;
        private List<InstreamADView> views = null;

        public ViewPool(int capacity) {
            this.capacity = capacity;
            this.views = new ArrayList<InstreamADView>(capacity);
        }

        private void evictLeastUsed() {
            if (this.views == null || this.views.size() == 0) {
                return;
            }

            // Starts from the first view and keeps the one with the smallest least-used time. On
            // ties the earliest in the list wins.
            InstreamADView leastUsedView = this.views.get(0);

            for (InstreamADView view : this.views) {
                if (leastUsedView.getLeastUsedTime() > view.getLeastUsedTime()) {
                    leastUsedView = view;
                }
            }

            this.views.remove(leastUsedView);
            leastUsedView.destroy();
        }

        public void destroyViewsForKey(String pageKey) {
            // Matches are gathered first and removed afterwards, because removing from the list
            // while iterating it would throw ConcurrentModificationException.
            List<InstreamADView> removeList = new ArrayList<InstreamADView>();

            for (InstreamADView view : this.views) {
                if (view == null) {
                    continue;
                }

                if (view.getKey().equals(pageKey)) {
                    removeList.add(view);
                }
            }

            for (InstreamADView view : removeList) {
                view.destroy();
                this.views.remove(view);
            }
        }

        public void addView(InstreamADView view) {
            if (this.views == null) {
                return;
            }

            if (this.views.size() >= this.capacity) {
                this.evictLeastUsed();
            }

            this.views.add(view);
        }

        public void resetOtherViews(InstreamADView view) {
            // A null view becomes id -1, so every view whose id isn't -1 is reset.
            int viewId = (view == null? -1 : view.getADID());

            for (InstreamADView v : this.views) {
                if (v.getADID() == viewId) {
                    continue;
                }

                v.reset();
            }
        }

        /**
         * Views outside the range are stopped and then told they are hidden. Views inside the
         * range are left as they are.
         */
        public void hideInvisibleViews(String pageKey, int first, int last) {
            for (InstreamADView view : this.views) {
                boolean visible = view.isVisible(pageKey, first, last);

                if (!visible) {
                    view.stop();
                    view.onHide();
                }
            }
        }

        public void hideViewsForKey(String pageKey) {
            for (InstreamADView view : this.views) {
                if (view.getKey().equals(pageKey)) {
                    view.stop();
                    view.onHide();
                }
            }
        }

        /**
         * Returns null rather than an empty list when nothing is visible, and the outer
         * findVisibleViews handles that.
         */
        public List<InstreamADView> findVisibleViews(String pageKey, int first, int last) {
            List<InstreamADView> visibleViews = null;

            for (int i = 0; i < this.views.size(); i++) {
                InstreamADView view = this.views.get(i);

                if (view.isVisible(pageKey, first, last)) {
                    if (visibleViews == null) {
                        visibleViews = new ArrayList<InstreamADView>();
                    }

                    visibleViews.add(view);
                }
            }

            return visibleViews;
        }

        public boolean containsView(String pageKey, int position) {
            if (this.findMatchingView(pageKey, position) != null) {
                return true;
            }

            return false;
        }

        /**
         * Returns the first view in list order that matches, or null.
         */
        public InstreamADView findMatchingView(String pageKey, int position) {
            InstreamADView foundView = null;

            for (InstreamADView v : this.views) {
                if (v.isMatchPageKey(pageKey, position)) {
                    foundView = v;
                    break;
                }
            }

            return foundView;
        }
    }

    private String lastKey = null;

    private ViewPool normalPool = null;
    private ViewPool specialPool = null;

    /**
     * Helpers are held weakly by key. Registering a second helper with the same key replaces the
     * first.
     */
    private Map<String, WeakReference<StreamHelper>> helpersByKey = null;

    public InstreamViewCache() {
        this.normalPool = new ViewPool(8);
        this.specialPool = new ViewPool(8);
        this.helpersByKey = new HashMap<String, WeakReference<StreamHelper>>();
    }

    public void registerHelper(StreamHelper helper) {
        if (helper == null) {
            return;
        }

        String key = helper.getKey();

        this.helpersByKey.put(key, new WeakReference<StreamHelper>(helper));
    }

    public void resetOthers(InstreamADView view) {
        this.normalPool.resetOtherViews(view);
        this.specialPool.resetOtherViews(view);
    }

    /**
     * Checks the special pool first and falls back to the normal pool.
     */
    public int getViewStatus(String pageKey, int position) {
        boolean existHere = false;

        existHere = this.specialPool.containsView(pageKey, position);
        if (!existHere) {
            existHere = this.normalPool.containsView(pageKey, position);
        }

        // -2: a cached view exists, -1: none
        return (existHere? -2 : -1);
    }

    public InstreamADView obtainView(Activity activity, int place, String placement, String key, Ad adProfile, final StreamHelper.TransientProperties properties,
            int position, final int width, final boolean hasBackground) {
        // The pool is picked by creative type, so a special and a normal ad with the same key and
        // position are cached apart.
        ViewPool pool = (CreativeType.isSpecial(adProfile.getCreativeType())? this.specialPool : this.normalPool);

        // The lookup uses key and position, not placement. A hit is touched and returned instead of
        // building a new view.
        InstreamADView targetView = pool.findMatchingView(key, position);

        if (targetView != null) {
            targetView.touch();
            return targetView;
        }

        targetView = new InstreamADView(activity);
        targetView.initProperties(place, placement, key, adProfile, properties, width, hasBackground);
        // A newly built view is not marked as having transient state. A cache hit returns before
        // this point and keeps whatever state it has.
        targetView.setHasTransientState(false);

        pool.addView(targetView);

        return targetView;
    }

    /**
     * Always returns a list, possibly empty, with normal-pool views before special-pool views.
     */
    public List<InstreamADView> findVisibleViews(String pageKey, int first, int last) {
        List<InstreamADView> views = new ArrayList<InstreamADView>();

        List<InstreamADView> normalViews = this.normalPool.findVisibleViews(pageKey, first, last);
        if (normalViews != null) {
            views.addAll(normalViews);
        }

        List<InstreamADView> specialViews = this.specialPool.findVisibleViews(pageKey, first, last);
        if (specialViews != null) {
            views.addAll(specialViews);
        }

        return views;
    }

    public void hideViewsForKey(String pageKey) {
        this.normalPool.hideViewsForKey(pageKey);
        this.specialPool.hideViewsForKey(pageKey);
    }

    public void hideInvisibleViews(String pageKey, int first, int last) {
        this.normalPool.hideInvisibleViews(pageKey, first, last);
        this.specialPool.hideInvisibleViews(pageKey, first, last);
    }

    public boolean isCurrentHelper(StreamHelper helper) {
        return (helper.getKey().equals(this.lastKey));
    }

    /**
     * When the key differs from the last one, every view in both pools is reset before the new
     * helper becomes current and is asked to check idle.
     */
    public void setCurrentHelper(StreamHelper helper) {
        String key = helper.getKey();

        if (this.lastKey != key) {
            this.resetOthers(null);
        }

        this.lastKey = key;
        helper.checkIdle();
    }
    
    public void unregisterHelper(StreamHelper helper) {
        try {
            String key = helper.getKey();
            this.destroyViewsForKey(key);
            this.helpersByKey.remove(key);
        } catch (Exception ignore) {
        }
    }

    /**
     * Views are stopped and hidden before being destroyed. Any error stops the remaining steps
     * silently.
     */
    public void destroyViewsForKey(String pageKey) {
        try {
            this.hideViewsForKey(pageKey);
            this.normalPool.destroyViewsForKey(pageKey);
            this.specialPool.destroyViewsForKey(pageKey);
        } catch (Exception ignore) {
        }
    }
}
