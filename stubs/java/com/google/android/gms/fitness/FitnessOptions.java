// Stand-in for Google Fit's FitnessOptions: the data types and access levels an app asks the user for;
// GoogleSignIn grants and checks them as getAccess() lists them.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;

import java.util.LinkedHashSet;
import java.util.Set;

public class FitnessOptions {
    public static final int ACCESS_READ = 0;
    public static final int ACCESS_WRITE = 1;
    private final Set<String> access;

    private FitnessOptions(Set<String> access) {
        this.access = access;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Set<String> getAccess() {
        return access;
    }

    public static class Builder {
        private final Set<String> access = new LinkedHashSet<>();

        public Builder addDataType(DataType type, int accessType) {
            access.add(type.getName() + (accessType == ACCESS_WRITE ? ":write" : ":read"));
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(access);
        }
    }
}
