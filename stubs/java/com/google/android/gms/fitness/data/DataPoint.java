// Stand-in for Google Fit's DataPoint: values of a data type over a time interval, from one data source.
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DataPoint {
    private final DataSource source;
    private final Map<Field, Value> values = new LinkedHashMap<>();
    private long startMillis;
    private long endMillis;

    private DataPoint(DataSource source) {
        this.source = source;
        for (Field field : source.getDataType().getFields()) {
            values.put(field, new Value());
        }
    }

    public static Builder builder(DataSource source) {
        return new Builder(source);
    }

    public DataType getDataType() {
        return source.getDataType();
    }

    public DataSource getOriginalDataSource() {
        return source;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public Value getValue(Field field) {
        Value value = values.get(field);
        if (value == null) {
            throw new IllegalArgumentException(field + " is not a field of " + getDataType());
        }
        return value;
    }

    public static class Builder {
        private final DataPoint point;

        private Builder(DataSource source) {
            point = new DataPoint(source);
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            // Times are kept in whole milliseconds, so finer units given here are truncated;
            // Google Fit keeps data point times in nanoseconds.
            point.startMillis = unit.toMillis(start);
            point.endMillis = unit.toMillis(end);
            return this;
        }

        public Builder setActivityField(Field field, String activity) {
            point.getValue(field).activity = activity;
            return this;
        }

        public DataPoint build() {
            return point;
        }
    }
}
