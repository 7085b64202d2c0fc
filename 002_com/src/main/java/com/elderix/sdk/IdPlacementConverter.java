package com.elderix.sdk;

import android.content.Context;

import com.torrobex.sdk.RequestInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Fixed placements of a stream helper, given as names separated by commas: each placement serves
 * only at its own rows (1-based), which the SDK gives per placement.
 */
public class IdPlacementConverter extends KeyPlacementConverter {
    private String[] placements = null;

    public IdPlacementConverter(final Context context, final String placementIds) {
        super(context, placementIds);
        this.placements = placementIds.split(",");
    }

    @Override
    public String[] getAllPlacements() {
        return placements;
    }

    /**
     * The first placement whose rows hold this position, with one ad per row; null when none does.
     */
    @Override
    public RequestInfo getRequestInfo(final int position) {
        for (String placementId : placements) {
            int[] rows = AdFacade.getSlotPositions(context, placementId);
            if (rows == null) {
                continue;
            }

            Set<Integer> rowSet = new HashSet<Integer>();
            for (int row : rows) {
                rowSet.add(row);
            }

            RequestInfo info = new RequestInfo();
            info.setPlacement(placementId);
            info.setRequestPositionIndex(position);
            info.setPlacementServingFrequency(1);
            info.setRulePositionSet(rowSet);
            info.setRulePositionRanges(new HashSet<Integer[]>());

            if (info.isInRange(position)) {
                return info;
            }
        }

        return null;
    }
}
