package app.util;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class JsonUtils {

    private JsonUtils() {
    }

    /** Parses a JSON object into a map; nested objects become maps too and JSON null becomes null. */
    public static Map<String, Object> parseObject(String json) {
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value)
                    : value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    /**
     * Usage stats of the last windowMinutes, keyed by package. packageName null takes every
     * package; usedInWindowOnly keeps only the packages last used within the window.
     */
    public static Map<String, UsageStats> queryUsageStats(Context context, String packageName,
                                                          boolean usedInWindowOnly, int windowMinutes) {
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        long begin = now - windowMinutes * 60_000L;
        Map<String, UsageStats> result = new HashMap<>();
        for (UsageStats stats : manager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, begin, now)) {
            if ((packageName == null || packageName.equals(stats.getPackageName()))
                    && (!usedInWindowOnly || stats.getLastTimeUsed() >= begin)) {
                result.put(stats.getPackageName(), stats);
            }
        }
        return result;
    }
}
