// Stand-in for the Fabric kit loader (its obfuscated name kept as the callers use it), which no
// registry serves: it starts no service and only logs the kits it is given.
package a.a.a.a;

import android.content.Context;
import android.util.Log;

public class c {
    public static void a(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "Kit started: " + kit.getClass().getSimpleName());
        }
    }
}
