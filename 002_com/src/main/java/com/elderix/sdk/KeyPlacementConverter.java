package com.elderix.sdk;

import android.content.Context;

import com.torrobex.sdk.RequestInfo;
import com.torrobex.sdk.StreamHelper;

/**
 * Defer placement of a stream helper: one placement, an ad every serving-frequency rows inside the
 * placement's serving range. Range and frequency come from the SDK per placement.
 */
public class KeyPlacementConverter implements StreamHelper.IStreamPlacementConverter {
    private static int keyCount = 0;

    protected Context context = null;
    protected String placement = null;

    public KeyPlacementConverter(final Context context, final String placement) {
        this.context = context;
        this.placement = placement;
    }

    /**
     * A new key on every call (placement plus a counter), so the answer to a request made before a
     * reset no longer matches the helper.
     */
    @Override
    public String createHelperKey() {
        synchronized (KeyPlacementConverter.class) {
            return placement + "_" + (++keyCount);
        }
    }

    @Override
    public String[] getAllPlacements() {
        return new String[] { placement };
    }

    @Override
    public RequestInfo getRequestInfo(final int position) {
        RequestInfo info = new RequestInfo();
        info.setPlacement(placement);
        info.setRequestPositionIndex(position);
        info.setPlacementServingFrequency(getServingFrequency());
        return info;
    }

    @Override
    public int getStreamMinimumServingPosition() {
        return AdFacade.getAdStatus(context, placement);
    }

    @Override
    public int getStreamMaximumServingPosition() {
        return AdFacade.getAdInterval(context, placement);
    }

    @Override
    public int getServingFrequency() {
        return AdFacade.getAdLimit(context, placement);
    }
}
