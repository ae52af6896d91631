// Stand-in for the MultiDex library: install is a no-op, as on API 21+ the platform loads
// every dex file itself.
package android.support.multidex;

import android.content.Context;

public class MultiDex {

    /**
     * Below API 21 the library loads secondary dex files, but this stub does nothing there either.
     */
    public static void install(Context context) {
    }
}
