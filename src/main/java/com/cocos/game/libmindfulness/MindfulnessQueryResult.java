/*
 * Carries a query's total minutes and start and end times as strings, and turns them into a JSON
 * object string.
 */
package com.cocos.game.libmindfulness;

import org.json.JSONException;
import org.json.JSONObject;

public class MindfulnessQueryResult {
    public String totalMinutes;
    public String startTime;
    public String endTime;

    @Override
    public String toString() {
        try {
            // A null field is left out of the JSON rather than written as null.
            return new JSONObject().put("totalMinutes", totalMinutes).put("startTime", startTime).put("endTime", endTime).toString();
        }
        catch (JSONException e) {
            return "{}";
        }
    }
}
