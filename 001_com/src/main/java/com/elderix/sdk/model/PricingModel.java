/*
 * Lists pricing models and parses one from a string without regard to case.
 */
package com.elderix.sdk.model;

import com.elderix.sdk.util.Logger;

public enum PricingModel {
    UNKNOWN, CPD, CPH, SPONSOR, CLASS1_CPM, CPC, CUSTOM, CLASS2_CPM, HOUSE_AD;

    public static PricingModel parse(String value) {
        try {
            return PricingModel.valueOf(value.toUpperCase());
        } catch (Exception e) {
            // A null or unrecognised value is logged and mapped to UNKNOWN.
            Logger.logThrowable(e);
            return UNKNOWN;
        }
    }
}
