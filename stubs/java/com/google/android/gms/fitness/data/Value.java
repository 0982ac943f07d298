// Stand-in for Google Fit's Value: one field's value of a data point (here an activity name, or unset).
package com.google.android.gms.fitness.data;

public final class Value {
    String activity;

    public boolean isSet() {
        return activity != null;
    }

    public String asActivity() {
        if (activity == null) {
            throw new IllegalStateException("Value is not set");
        }
        return activity;
    }

    @Override
    public String toString() {
        return activity == null ? "unset" : activity;
    }
}
