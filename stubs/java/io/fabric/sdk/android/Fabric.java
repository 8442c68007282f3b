// Stand-in for the Fabric SDK, which is not served: it keeps the kits it is given and reports and
// sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Kit[] kits;

    /**
     * Fabric.with returns the Fabric instance and starts the kits; this stub returns nothing and
     * only stores them.
     */
    public static void with(Context context, Kit... kits) {
        Fabric.kits = kits;
    }
}
