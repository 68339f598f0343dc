/*
 * Flow purposes with stable integer codes, NORMAL 1 and RECIPE 2, plus a reverse lookup.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

/**
 * Types of flow, differentiating its pupose
 */
enum FlowType {
    NORMAL(1), RECIPE(2);

    private int intValue;

    int getIntValue() {
        return intValue;
    }

    private FlowType(int intValue) {
        this.intValue = intValue;
    }

    /**
     * Linear scan over the values; an unknown code such as 3 yields null rather than an exception.
     */
    static FlowType valueByInt(int intValue) {
        FlowType[] values = FlowType.values();
        for (FlowType flow : values) {
            if (flow.intValue == intValue) {
                return flow;
            }
        }

        return null;
    }
}
