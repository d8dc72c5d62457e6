// Stand-in for Crashlytics/Fabric, which is not served: only the members this app calls; it reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
