/*
 * Shows the message of the permission screen and moves through the permission steps in order:
 * storage first, then the battery exemption, then the main screen. Each call of checkPermission
 * takes at most one step, so it has to run again after each answer. requested records whether the
 * last step taken was the storage request. A settings button, when present, opens the system
 * settings through event 30.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import mdmt.sabp.free.MainActivity;
import mdmt.sabp.free.R;

/**
 * Permission screen: asks for storage access, then for the battery-optimisation exemption, and
 * goes on to the main screen once both are given.
 */
public final class FlagStore extends BaseCustomView {
    // Set at start-up when the state file exists, so the app has run with the permission before.
    public static boolean markerFileExists;

    public final Activity activity;
    public final TextView message;
    public TextButton settingsButton;
    public boolean requested;

    public FlagStore(Activity activity) {
        super(activity);
        this.activity = activity;
        message = new TextView(activity);
        message.setTextColor(Colors.colors[13]);
        message.setText(R.string.storage_permission_needed);
        addRow(message);
        horizontalPadding = verticalPadding = 16;
    }

    public void checkPermission() {
        if (!AppGlobals.hasStoragePermission()) {
            requested = true;
            // Below Android 13, or while legacy storage is still in effect, the write permission
            // is requested; otherwise the narrower audio media permission is requested.
            boolean legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || Environment.isExternalStorageLegacy();
            activity.requestPermissions(new String[] { legacy
                    ? "android.permission.WRITE_EXTERNAL_STORAGE"
                    : "android.permission.READ_MEDIA_AUDIO" }, 0);
        } else if (!Notifier.instance.hasBatteryPermission()) {
            // Checked again when the user comes back from the system's question.
            requested = false;
            AppGlobals.startActivitySafely(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName())));
        } else {
            // This branch is reached only when the storage and battery permissions are both held.
            MainActivity.launchMode = 1;
            activity.recreate();
        }
    }

    @Override
    public void onEvent(int code, Object data) {
        if (code == 30 && data == settingsButton) {
            SystemSettings.open();
        }
    }

    @Override
    public void measureContent(int width, int height, int widthSpec, int heightSpec) {
        // The height is the message plus the optional button, but the view never measures shorter
        // than the height offered.
        message.measure(widthSpec, 0);
        int h = message.getMeasuredHeight();
        if (settingsButton != null) {
            settingsButton.measure(widthSpec, 0);
            h += settingsButton.getMeasuredHeight();
        }
        setMeasuredDimension(width, Math.max(h, height));
    }

    @Override
    public void layoutContent(int width, int height) {
        message.layout(0, 0, width, message.getMeasuredHeight());
        if (settingsButton != null) {
            settingsButton.layout(0, message.getBottom(), width, message.getBottom() + settingsButton.getMeasuredHeight());
        }
    }
}
