// Stand-in for Google Play services' SafetyNet entry point: the real client needs Play services on
// a device, which Robolectric has not.
package com.google.android.gms.safetynet;

import android.app.Activity;

public final class SafetyNet {
    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient();
    }
}
