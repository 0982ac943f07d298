/*
 * Feeds Io.rRK a version and a mixed resources list, then empty and truncated text, and checks
 * what the accessors return.
 */
package com.bytedance.sdk.openadsdk.yL.rRK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IoTest {
    @Test
    public void parsesResourcesConfig() throws Exception {
        JSONArray res = new JSONArray().put(new JSONObject().put("url", "u1").put("md5", "m1").put("type", 1));
        for (int i = 0; i < 12; i++) {
            res.put(new JSONObject().put("url", "t" + i).put("md5", "h" + i).put("type", 2));
        }
        // Adds a type-3 entry with no md5 and a bare string, neither of which shows up in the
        // counts asserted below.
        res.put(new JSONObject().put("url", "x").put("type", 3)).put("not an object");
        Io config = Io.rRK(new JSONObject().put("version", "v7").put("resources", res).toString());
        assertEquals("v7", config.Io());
        assertEquals(1, config.rRK().size());
        assertEquals("u1", config.rRK().get(0).Io());
        // Twelve type-2 entries went in and ten come out, t0 through t9, in order.
        assertEquals(10, config.kf().size());
        assertEquals("t0", config.kf().get(0).Io());
        assertEquals("t9", config.kf().get(9).Io());
        assertNull(Io.rRK(""));
        assertNull(Io.rRK("{\"version\": "));
    }
}
