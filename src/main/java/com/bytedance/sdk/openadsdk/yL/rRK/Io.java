/*
 * Parses a JSON config string into a version string and two resource lists, split by each entry's
 * integer type. The static rRK(String) builds an Io, reads "version" and the "resources" array,
 * and turns each element into a Resource through Resource.Io. Type 1 entries are all kept, type 2
 * entries are capped at ten, and any other type is dropped. The getter kf() returns the type 2
 * list and rRK() returns the type 1 list.
 */
package com.bytedance.sdk.openadsdk.yL.rRK;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Io {
    private String version;
    private List<Resource> type2List;
    private List<Resource> type1List;

    public void Io(String version) {
        this.version = version;
    }

    public List<Resource> kf() {
        return type2List;
    }

    public void rRK(List<Resource> type2List) {
        this.type2List = type2List;
    }

    public void Io(List<Resource> type1List) {
        this.type1List = type1List;
    }

    public List<Resource> rRK() {
        return type1List;
    }

    /**
     * Returns null for null or empty input and for text that is not a JSON object; a missing or
     * empty "resources" array still yields a config with two empty lists.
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
            List<Resource> type1 = new ArrayList<>();
            List<Resource> type2 = new ArrayList<>();
            if (resArrayObj != null && resArrayObj.length() > 0) {
                for (int i = 0; i < resArrayObj.length(); i++) {
                    // optJSONObject gives null for an element that is not an object, so
                    // Resource.Io returns null and that element is skipped.
                    Resource item = Resource.Io(resArrayObj.optJSONObject(i));
                    if (item != null) {
                        if (item.type == 1) {
                            type1.add(item);
                        } else if (item.type == 2) {
                            // Only the first ten type 2 entries in array order are kept: with
                            // twelve of them, the eleventh and twelfth are skipped.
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
        return version;
    }

    public static class Resource {
        private String url;
        private int type;
        private String md5;

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Resource) {
                if (url != null) {
                    Resource other = (Resource) obj;
                    if (url.equals(other.url)) {
                        return md5 != null && md5.equals(other.md5);
                    }
                }
                return false;
            } else {
                return super.equals(obj);
            }
        }

        /**
         * Missing keys give "" for url and md5 and 0 for type, so an entry without "type" is
         * neither type 1 nor type 2 and the parser drops it.
         */
        public static Resource Io(JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }
            Resource item = new Resource();
            item.url = jsonObject.optString("url");
            item.md5 = jsonObject.optString("md5");
            item.type = jsonObject.optInt("type");
            return item;
        }

        public String Io() {
            return url;
        }
    }
}
