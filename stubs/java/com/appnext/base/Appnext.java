// Stand-in for the Appnext ad SDK, which no registry serves: it keeps the parameters it is given.
package com.appnext.base;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public final class Appnext {
    private static final Map<String, String> params = new HashMap<>();

    public static void init(Context context) {
    }

    public static void setParam(String key, String value) {
        params.put(key, value);
    }
}
