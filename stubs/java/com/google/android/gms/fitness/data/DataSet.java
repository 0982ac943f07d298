// Stand-in for Google Fit's DataSet: data points of one data source.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public class DataSet {
    private final DataSource source;
    private final List<DataPoint> points = new ArrayList<>();

    private DataSet(DataSource source) {
        this.source = source;
    }

    public static Builder builder(DataSource source) {
        return new Builder(source);
    }

    public List<DataPoint> getDataPoints() {
        return points;
    }

    public static class Builder {
        private final DataSet set;

        private Builder(DataSource source) {
            set = new DataSet(source);
        }

        public Builder add(DataPoint point) {
            set.points.add(point);
            return this;
        }

        public DataSet build() {
            return set;
        }
    }
}
