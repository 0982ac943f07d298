package com.bytedance.sdk.openadsdk.yL.rRK;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a version string plus the "resources" entries, split into a type-1 list and a type-2 list.
 */
public class Io {
    private String Io_4;
    private List<Io_2> kf;
    private List<Io_2> rRK;

    public void Io(String version) {
        this.Io_4 = version;
    }

    /**
     * Returns the type-2 list.
     */
    public List<Io_2> kf() {
        return kf;
    }

    public void rRK(List<Io_2> type2List) {
        this.kf = type2List;
    }

    public void Io(List<Io_2> type1List) {
        this.rRK = type1List;
    }

    /**
     * Returns the type-1 list.
     */
    public List<Io_2> rRK() {
        return rRK;
    }

    /**
     * Returns null for empty input or malformed JSON. A missing or empty "resources" array still
     * yields a config, with two empty lists.
     */
    public static Io rRK(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            Io config = new Io();
            config.Io(jsonObject.optString("version"));
            JSONArray resArrayObj = jsonObject.optJSONArray("resources");
            List<Io_2> type1 = new ArrayList<>();
            List<Io_2> type2 = new ArrayList<>();
            if (resArrayObj != null && resArrayObj.length() > 0) {
                for (int i = 0; i < resArrayObj.length(); i++) {
                    // Non-object array elements give null here and are skipped.
                    Io_2 item = Io_2.Io(resArrayObj.optJSONObject(i));
                    if (item != null) {
                        // Entries whose "type" is neither 1 nor 2 are dropped.
                        if (item.kf == 1) {
                            type1.add(item);
                        } else if (item.kf == 2) {
                            // Only the first 10 type-2 entries, in array order, are kept; later
                            // ones are ignored. Type-1 entries are not capped.
                            if (type2.size() < 10) {
                                type2.add(item);
                            }
                        }
                    }
                }
            }
            config.Io(type1);
            config.rRK(type2);
            return config;
        } catch (JSONException e) {
            return null;
        }
    }

    public String Io() {
        return Io_4;
    }

    public static class Io_2 {
        private String Io;
        private int kf;
        private String rRK;

        @Override
        public boolean equals(Object obj) {
            // Objects of other classes fall back to Object identity comparison.
            if (obj instanceof Io_2) {
                if (Io != null) {
                    Io_2 other = (Io_2) obj;
                    if (Io.equals(other.Io)) {
                        return rRK != null && rRK.equals(other.rRK);
                    }
                }
                return false;
            } else {
                return super.equals(obj);
            }
        }

        /**
         * Missing keys read as "" for strings and 0 for "type", so such an item is later dropped
         * by rRK(String).
         */
        public static Io_2 Io(JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }
            Io_2 item = new Io_2();
            item.Io = jsonObject.optString("url");
            item.rRK = jsonObject.optString("md5");
            item.kf = jsonObject.optInt("type");
            return item;
        }

        public String Io() {
            return Io;
        }
    }
}
