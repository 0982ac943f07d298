// Stand-in for Google Fit's DataSet: data points of one data source.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public class DataSet {
    private final List<DataPoint> points = new ArrayList<>();

    public static Builder builder(DataSource source) {
        // The source is ignored; Google Fit's DataSet keeps it (getDataSource).
        return new Builder();
    }

    public List<DataPoint> getDataPoints() {
        return points;
    }

    public static class Builder {
        private final DataSet set = new DataSet();

        public Builder add(DataPoint point) {
            set.points.add(point);
            return this;
        }

        public DataSet build() {
            return set;
        }
    }
}
