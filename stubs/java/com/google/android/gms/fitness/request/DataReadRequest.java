// Stand-in for Google Fit's DataReadRequest: an aggregated read of one data type over a time range,
// bucketed by activity type.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public class DataReadRequest {
    private DataType aggregatedType;
    private long minDurationMillis;
    private long startMillis;
    private long endMillis;

    public DataType getAggregatedDataType() {
        return aggregatedType;
    }

    public long getMinDurationMillis() {
        return minDurationMillis;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static class Builder {
        private final DataReadRequest request = new DataReadRequest();

        public Builder aggregate(DataType dataType) {
            request.aggregatedType = dataType;
            return this;
        }

        public Builder bucketByActivityType(int minDuration, TimeUnit unit) {
            request.minDurationMillis = unit.toMillis(minDuration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            request.startMillis = unit.toMillis(start);
            request.endMillis = unit.toMillis(end);
            return this;
        }

        /**
         * Unchecked here: with no setTimeRange the range is 0 to 0 and readData returns no
         * buckets; Google Fit's builder requires a valid time range.
         */
        public DataReadRequest build() {
            return request;
        }
    }
}
