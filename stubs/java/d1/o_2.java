// Stand-in for Firebase Remote Config's settings (FirebaseRemoteConfigSettings, obfuscated as d1.o_2),
// built by o_2.b_2: e(seconds) sets the minimum fetch interval (default 12 hours), c() builds.
package d1;

public class o_2 {
    public final long minimumFetchIntervalInSeconds;

    private o_2(long minimumFetchIntervalInSeconds) {
        this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
    }

    public static class b_2 {
        private long minimumFetchIntervalInSeconds = 43200L;

        public b_2 e(long seconds) {
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public o_2 c() {
            return new o_2(minimumFetchIntervalInSeconds);
        }
    }
}
