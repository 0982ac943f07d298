// Stand-in for a Firebase Remote Config value (FirebaseRemoteConfigValue, obfuscated as d1.p_2): c() gives
// it as a string ("" for a key with neither a fetched nor a default value); it knows where it came from.
package d1;

public class p_2 {
    private final String value;
    private final String source;

    public p_2(String value, String source) {
        this.value = value;
        this.source = source;
    }

    public String c() {
        return value;
    }

    @Override
    public String toString() {
        return "\"" + value + "\" (" + source + ")";
    }
}
