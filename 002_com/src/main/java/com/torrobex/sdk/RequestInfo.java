/*
 * Holds the parameters of one ad request: placement, token, requested position index, serving
 * frequency, width, blocking and background flags, and two collections of rule positions. Apart
 * from isInRange and toString, each method is a plain getter or setter with no checks. isInRange
 * shifts a zero-based position to one-based and tests it against the single positions and the
 * inclusive ranges. toString prints the scalar fields but leaves out the token and both rule
 * collections.
 */
package com.torrobex.sdk;

import java.util.Set;

/**
 * Option describes requested information to show an ad.
 */
public class RequestInfo {

    private String placement = null;
    private String token = null;
    /**
     * Defaults are -1 for the position index and width and 7 for the serving frequency; nothing in
     * this class gives these values a special meaning.
     */
    private int requestPositionIndex = -1;
    private int placementServingFrequency = 7;
    private int width = -1;

    private boolean blocking = false;
    private boolean hasBackground = true;
    private Set<Integer> rulePositionSet = null;
    /**
     * Each array is read by isInRange as an inclusive start and end pair; only its first two
     * elements are used.
     */
    private Set<Integer[]> rulePositionRanges = null;

    public RequestInfo() {}

    public Set<Integer[]> getRulePositionRanges() {
        return rulePositionRanges;
    }

    public void setRulePositionRanges(Set<Integer[]> rulePositionRanges) {
        this.rulePositionRanges = rulePositionRanges;
    }

    public Set<Integer> getRulePositionSet() {
        return rulePositionSet;
    }

    public void setRulePositionSet(Set<Integer> rulePositionSet) {
        this.rulePositionSet = rulePositionSet;
    }

    public boolean isInRange(int position) {

        // Both collections must be set; if either is null the method returns false, even when the
        // other would match.
        if (rulePositionSet != null && rulePositionRanges != null) {
            // The position is zero-based while the rule positions are one-based.
            int index = position + 1;

            if (rulePositionSet.contains(index)) {
                return true;
            }

            // Example: position 4 becomes index 5, which matches a range {3, 6} because 3 <= 5 <=
            // 6, but not {6, 9}.
            for (Integer[] range : rulePositionRanges) {
                if (range[0] <= index && index <= range[1]) {
                    return true;
                }
            }
        }

        return false;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getRequestPositionIndex() {
        return requestPositionIndex;
    }

    public void setRequestPositionIndex(int positionIdx) {
        this.requestPositionIndex = positionIdx;
    }

    public int getPlacementServingFrequency() {
        return placementServingFrequency;
    }

    public void setPlacementServingFrequency(int frequency) {
        this.placementServingFrequency = frequency;
    }

    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return this.width;
    }

    public boolean hasBackground() {
        return this.hasBackground;
    }

    public void setHasBackground(boolean background) {
        this.hasBackground = background;
    }
    
    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("request info:");
        builder.append("placement[").append(placement).append("]");
        builder.append("block[").append(blocking).append("]");
        builder.append("positionIdx[").append(requestPositionIndex).append("]");
        builder.append("servingFreq[").append(placementServingFrequency).append("]");
        builder.append("width[").append(width).append("]");
        builder.append("hasBackground[").append(hasBackground).append("]");

        return builder.toString();
    }
}
