// Stand-in for the Appnext ad SDK, which no registry serves. Its parameters (consent) do not
// change how the stand-in's ads load, so init and setParam keep nothing.
package com.appnext.base;

import android.content.Context;

public final class Appnext {
    public static void init(Context context) {
    }

    public static void setParam(String key, String value) {
    }
}
