/*
 * Starts the system's app details screen for this package, addressed by a package URI built from
 * the app's package name, through AppGlobals.startActivitySafely.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the system's settings page of this app (its battery and permission settings).
 */
public final class SystemSettings {
    public static void open() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", AppGlobals.appContext.getPackageName(), null));
        AppGlobals.startActivitySafely(intent);
    }
}
