package com.elderix.sdk;

import com.torrobex.sdk.RequestInfo;
import com.torrobex.sdk.StreamHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * List positions of one stream helper: visible rows are -1 until the first scroll or request, and
 * the place of the first ad is 1.
 */
public class DefaultPositionManager implements StreamHelper.IStreamPositionManager {
    private int firstVisiblePosition = -1;
    private int lastVisiblePosition = -1;
    private int minimumServingPosition = 0;
    private int maximumServingPosition = Integer.MAX_VALUE;
    private int adPlace = 1;
    private Map<String, Integer> lastAddedPositions = new HashMap<String, Integer>();
    private Map<String, Boolean> firstRequests = new HashMap<String, Boolean>();

    /**
     * The requested row, or -1 when it is outside the serving range or outside the request's
     * rule positions (when it has them).
     */
    @Override
    public int getTargetIndex(final RequestInfo req) {
        int index = req.getRequestPositionIndex();

        if (index < 0 || !isInStreamServingRange(index)) {
            return -1;
        }

        if (req.getRulePositionSet() != null && !req.isInRange(index)) {
            return -1;
        }

        return index;
    }

    @Override
    public boolean isInStreamServingRange(final int position) {
        return position >= minimumServingPosition && position <= maximumServingPosition;
    }

    /**
     * True when no ad was added for the placement yet, or the position is at least frequency
     * rows past the last one added.
     */
    @Override
    public boolean isOverLastAddPosition(final String placement, final int position, final int frequency) {
        Integer last = lastAddedPositions.get(placement);

        return last == null || position >= last + frequency;
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstVisiblePosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return lastVisiblePosition;
    }

    @Override
    public int getStreamMinimumServingPosition() {
        return minimumServingPosition;
    }

    @Override
    public int getStreamMaximumServingPosition() {
        return maximumServingPosition;
    }

    @Override
    public void setLastAddedPosition(final String placement, final int position) {
        lastAddedPositions.put(placement, position);
    }

    @Override
    public void setFirstVisiblePosition(final int position) {
        firstVisiblePosition = position;
    }

    @Override
    public void setLastVisiblePosition(final int position) {
        lastVisiblePosition = position;
    }

    @Override
    public void setStreamMinimumServingPosition(final int position) {
        minimumServingPosition = position;
    }

    @Override
    public void setStreamMaximumServingPosition(final int position) {
        maximumServingPosition = position;
    }

    @Override
    public int getAdPlace() {
        return adPlace;
    }

    @Override
    public void increaseAdPlace() {
        adPlace++;
    }

    /**
     * Forgets visible rows, added positions, first requests and places; the serving range stays.
     */
    @Override
    public void resetPosition() {
        firstVisiblePosition = -1;
        lastVisiblePosition = -1;
        adPlace = 1;
        lastAddedPositions.clear();
        firstRequests.clear();
    }

    @Override
    public int getLastAddedPosition(final String placement) {
        Integer last = lastAddedPositions.get(placement);

        return last == null ? -1 : last;
    }

    @Override
    public void setFirstRequest(final String placement, final boolean first) {
        firstRequests.put(placement, first);
    }

    @Override
    public boolean isFirstRequest(final String placement) {
        Boolean first = firstRequests.get(placement);

        return first == null || first;
    }
}
