/*
 * Sets up process-wide state once and acts as the app's receiver for accessibility, configuration
 * and memory-trim callbacks. init must run before the static helpers, because they read the
 * appContext and resources that it fills in. It picks the ABI, loads the native library on arm64
 * only, creates the singletons and sets MainActivity.launchMode. On arm64 it also creates one
 * AppGlobals instance and registers it with the accessibility manager and the application context;
 * that instance's fields hold the locale, night-mode bits and last trim time between callbacks.
 * The remaining helpers open a store page, start activities, show toasts and shut the app down.
 */
package unnamed;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import dalvik.system.VMRuntime;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Locale;

import mdmt.sabp.free.MainActivity;
import mdmt.sabp.free.R;

import sun.misc.Unsafe;

public final class AppGlobals implements AccessibilityManager.AccessibilityStateChangeListener, ComponentCallbacks2 {
    /**
     * Index of Build.SUPPORTED_ABIS[0] as set by init: 0 armeabi-v7a, 1 x86, 2 arm64-v8a, 3
     * x86_64. abiName turns it into a short label.
     */
    public static int abiIndex;
    public static int cpuCount;
    /**
     * Clock readings taken at the start of init. Uptime excludes deep sleep; elapsed realtime
     * includes it.
     */
    public static long startUptime;
    public static long startRealtime;
    /**
     * Set in init from the list of enabled services and kept current by
     * onAccessibilityStateChanged.
     */
    public static boolean accessibilityEnabled;
    public static VMRuntime vmRuntime;
    /**
     * Obtained by reflection in init. Its byte[] base offset is copied into
     * BitmapCache.byteArrayOffset.
     */
    public static Unsafe unsafe;

    public static Context appContext;
    public static Resources resources;
    public static Charset charset;

    public static PowerManager powerManager;
    public static StorageManager storageManager;
    public static SensorManager sensorManager;

    /**
     * The toast currently shown. showToast cancels it before showing a new one, so toasts replace
     * each other instead of queuing.
     */
    public static Toast lastToast;

    /**
     * Elapsed realtime of the last trim that saved state and ran GC; onTrimMemory uses it to keep
     * those runs more than 5 s apart.
     */
    public long lastTrimTime;

    /**
     * Night-mode bits of the last configuration handled. It stays 0 until onConfigurationChanged
     * stores a value.
     */
    public int uiMode;

    /**
     * Primary locale, first read in init and compared in onConfigurationChanged to detect a
     * language change.
     */
    public Locale locale;


    /**
     * Returns at once when appContext is already set, so repeated calls do nothing. Throws Error
     * when the primary ABI is none of the four handled ones.
     */
    public static void init(Context context) {
        if (appContext != null) {
            return;
        }
        int sdk = Build.VERSION.SDK_INT;
        startUptime = SystemClock.uptimeMillis();
        startRealtime = SystemClock.elapsedRealtime();
        AppGlobals.vmRuntime = VMRuntime.getRuntime();
        // Stores the application context rather than the caller's, so no Activity is held in a
        // static field.
        Context app = context.getApplicationContext();
        appContext = app;
        charset = Charset.defaultCharset();
        storageManager = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);

        // The Unsafe instance is only reachable through its private static field.
        Unsafe unsafe = null;
        Field f = null;
        try {
            f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
        } catch (Throwable t) {
            Log.report(t);
        }
        try {
            unsafe = (Unsafe) f.get(null);
        } catch (Throwable t) {
            Log.report(t);
        }
        AppGlobals.unsafe = unsafe;
        BitmapCache.byteArrayOffset = unsafe.arrayBaseOffset(byte[].class);

        cpuCount = Runtime.getRuntime().availableProcessors();

        PackageManager pm = appContext.getPackageManager();
        boolean isMarketInstall;
        // Whether package mdmt.sabp is installed decides launch mode 4 below. Only
        // NameNotFoundException is caught.
        try {
            pm.getPackageInfo("mdmt.sabp", 0);
            isMarketInstall = true;
        } catch (PackageManager.NameNotFoundException e) {
            isMarketInstall = false;
        }
        // Only the first, preferred ABI is checked; any other value throws Error and aborts init.
        String abi = Build.SUPPORTED_ABIS[0];
        if (abi.equals("armeabi-v7a")) {
            abiIndex = 0;
        } else if (abi.equals("x86")) {
            abiIndex = 1;
        } else if (abi.equals("arm64-v8a")) {
            abiIndex = 2;
        } else if (abi.equals("x86_64")) {
            abiIndex = 3;
        } else {
            throw new Error();
        }

        boolean isArm64;
        if (abiIndex == 2) {
            isArm64 = true;
        } else {
            isArm64 = false;
        }

        // Every path other than abiIndex 2 keeps launchMode 3 and returns at the isArm64 check
        // below, before the native-backed singletons exist.
        if (!isArm64) {
            MainActivity.launchMode = 3;
        }

        if (isArm64) {
            // The native library is loaded only on arm64. n.N.i receives the SDK level, and a
            // result of zero or less is reported as error 23 without stopping init.
            System.loadLibrary("n2018020");
            int code = n.N.i(sdk);
            if (code <= 0) {
                Log.reportError(23, code);
            }
        }

        // Resources, the empty MainActivity array, the empty byte buffer, the message handler, the
        // power manager and the notifier are created on every ABI, before the non-arm64 return.
        resources = appContext.getResources();
        MainActivity.instances = new MainActivity[0];
        BitmapCache.emptyBuffer = new byte[0];
        MessageHandler.instance = new MessageHandler();

        powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        Notifier notifier = Notifier.instance = new Notifier(appContext);

        if (!isArm64) {
            return;
        }
        NativeBridge.instance = new NativeBridge();
        MediaSessionController.instance = new MediaSessionController();
        Registry.instance = new Registry();
        DurationScanHandler.instance = new DurationScanHandler();

        // Launch mode is 4 when mdmt.sabp is installed, 1 when storage and battery permissions are
        // both granted, and otherwise 2. For example, storage granted but battery not leaves 2.
        // The marker-file check runs only when storage permission is missing.
        int mode = 2;
        boolean hasBatPermission;
        if (isMarketInstall) {
            mode = 4;
        } else if (hasStoragePermission()) {
            hasBatPermission = notifier.hasBatteryPermission();
            if (hasBatPermission) {
                mode = 1;
            }
        } else if (Notifier.instance.files[1].isFile()) {
            FlagStore.markerFileExists = true;
        } else {
            FlagStore.markerFileExists = false;
        }
        MainActivity.launchMode = mode;

        // This instance receives the callbacks below, and its fields carry state from one callback
        // to the next.
        AppGlobals globals = new AppGlobals();
        AccessibilityManager am = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        am.addAccessibilityStateChangeListener(globals);
        app.registerComponentCallbacks(globals);
        Configuration cfg = resources.getConfiguration();
        Locale locale;
        // API 24 and later expose a locale list; index 0 is the primary locale.
        if (sdk >= Build.VERSION_CODES.N) {
            locale = cfg.getLocales().get(0);
        } else {
            locale = cfg.locale;
        }
        globals.locale = locale;
        // Every feedback-type bit is set, so any enabled service counts.
        accessibilityEnabled = !am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK).isEmpty();
    }

    public static void openMarketPage(String id) {
        String dest = "com.android.vending";
        TextBuilder tb = TextBuilder.shared;
        PackageManager pm = appContext.getPackageManager();
        boolean hasPlayStore = false;
        try {
            pm.getPackageInfo("com.android.vending", 0);
            hasPlayStore = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (hasPlayStore) {
            tb.append("market://details?id=");
        } else {
            PackageManager pm2 = appContext.getPackageManager();
            boolean hasAppGallery = true;
            try {
                pm2.getPackageInfo("com.huawei.appmarket", 0);
            } catch (PackageManager.NameNotFoundException e) {
                hasAppGallery = false;
            }
            if (!hasAppGallery) {
                showToastResource(R.string.app_not_found, Toast.LENGTH_SHORT);
                return;
            }
            tb.append("appmarket://details?id=");
            dest = "com.huawei.appmarket";
        }
        tb.append(id);
        Uri uri = Uri.parse(tb.build());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(dest);
        startActivitySafely(intent);
    }

    /**
     * Below API 23 permissions are granted at install time. From API 33 on, unless legacy storage
     * is active, audio read access replaces the write permission.
     */
    public static boolean hasStoragePermission() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.M) {
            return true;
        }
        // The || short-circuits, so isExternalStorageLegacy is only called on API 33 and later.
        if (sdk < Build.VERSION_CODES.TIRAMISU || Environment.isExternalStorageLegacy()) {
            if (appContext.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                return true;
            }
        }
        if (appContext.checkSelfPermission("android.permission.READ_MEDIA_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    public static void showToastResource(int resid, int duration) {
        // getText keeps any styling spans of the resource string.
        CharSequence text = resources.getText(resid);
        showToast(text, duration);
    }

    public static void showToast(CharSequence text, int duration) {

        // Cancelling the previous toast first means rapid calls replace the message instead of
        // waiting for earlier toasts to time out.
        Toast toast = lastToast;
        if (toast != null) {
            toast.cancel();
            lastToast = null;
        }
        toast = Toast.makeText(
                appContext,
                text,
                duration);
        toast.show();
        lastToast = toast;
    }

    /**
     * Shuts the app down: finishes every MainActivity not already finishing, stops playback with
     * state 40, releases the engine's native context unless keepLoaded is set, lets the notifier
     * save, then refreshes the media session.
     */
    public static void finishAll() {

        for (MainActivity activity : MainActivity.instances) {
            if (activity.isFinishing()) {
                continue;
            }
            activity.finishAndRemoveTask();
        }

        // A playing engine is paused with 40; otherwise only playState is set to 40.
        PlaybackEngine engine = PlaybackEngine.current;
        if (PlaybackEngine.isPlaying()) {
            engine.pause(40);
        } else {
            PlaybackEngine.playState = 40;
        }
        // Zeroing nativeContext after command 6 stops a later call, from here or from
        // onTrimMemory, from sending it again for the same context.
        if (engine != null && !PlaybackEngine.keepLoaded && engine.nativeContext != 0L) {
            engine.command(6, 0, 0);
            engine.nativeContext = 0L;
        }

        Notifier nf = Notifier.instance;
        // Only a notifier with non-zero state is asked to save and waited for. wait releases the
        // monitor while it waits.
        if (nf.state != 0) {
            synchronized (nf) {
                Notifier.saveState(true);
                // Gives the notifier up to two seconds to finish.
                try {
                    nf.wait(2000L);
                } catch (InterruptedException ignored) {
                }
            }

        }
        MediaSessionController.refresh();
    }

    public static void startActivitySafely(Intent intent) {
        // FLAG_ACTIVITY_NEW_TASK is required because the application context, not an Activity,
        // starts the intent. The flags are added to the caller's own intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            appContext.startActivity(intent);
        } catch (Exception e) {
            // A missing handler shows the not-found toast; any other exception goes to Log.report.
            if (e instanceof ActivityNotFoundException) {
                showToastResource(R.string.app_not_found, Toast.LENGTH_SHORT);
            } else {
                Log.report(e);
            }
        }
    }

    @Override
    public void onLowMemory() {
    }

    /**
     * Thresholds follow ComponentCallbacks2. Levels up to 20 cover the running levels and
     * TRIM_MEMORY_UI_HIDDEN; 10 and above start at TRIM_MEMORY_RUNNING_LOW; 60 and above are
     * TRIM_MEMORY_MODERATE and TRIM_MEMORY_COMPLETE.
     */
    @Override
    public void onTrimMemory(int level) {
        long curTime;
        PlaybackEngine engine;
        if (level <= 20) {
            curTime = SystemClock.elapsedRealtime();
            // Throttle example: with trims at 1 000 ms and 4 000 ms elapsed, only the first one
            // saves and collects, because 3 000 ms is not over 5 000.
            if (curTime - lastTrimTime > 5000L) {
                lastTrimTime = curTime;
                Notifier.saveState(false);
                Runtime.getRuntime().gc();
            }
        }
        if (level >= 10) {
            // Drops the cached data of Folder and BookQuery entries, then posts UI event 20.
            clearHolders(Folder.cache);
            clearHolders(BookQuery.cache);
            UiEvents.post(20, null);
        }
        if (level < 60) {
            return;
        }
        // From level 60 on, the engine's native context is released as in finishAll, unless
        // keepLoaded is set or the context is already released.
        engine = PlaybackEngine.current;
        if (engine == null || PlaybackEngine.keepLoaded || engine.nativeContext == 0L) {
            return;
        }
        engine.command(6, 0, 0);
        engine.nativeContext = 0L;
    }

    @Override
    public void onAccessibilityStateChanged(boolean enabled) {
        accessibilityEnabled = enabled;
        // Turning accessibility on recreates every open MainActivity; turning it off only updates
        // the flag.
        if (enabled) {
            for (MainActivity activity : MainActivity.instances) {
                activity.recreate();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Locales are compared by reference, so any new Locale object resets
        // TextBuilder.localeState.
        Configuration cfg = resources.getConfiguration();
        Locale l = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                ? cfg.locale
                : cfg.getLocales().get(0);
        if (l != locale) {
            TextBuilder.localeState = 0;
            locale = l;
        }
        Notifier nf = Notifier.instance;
        // Night-mode handling is skipped while the notifier's state is 0, and uiMode is not
        // updated in that case.
        if (nf.state == 0) {
            return;
        }
        // Only the night bits are kept, so other uiMode changes stop at the next check.
        int mode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (mode == uiMode) {
            return;
        }
        uiMode = mode;

        if (!Log.hasFlags(mode, Configuration.UI_MODE_NIGHT_YES)) {
            return;
        }
        // With activities open, each content view is re-themed by Sampler.applyTheme, but only
        // when feature 0 is on. With none open, state flag 1 and feature 0 are turned off and
        // Colors.applyTheme(false) runs before the media session refresh.
        MainActivity[] instances = MainActivity.instances;
        if (instances.length != 0) {
            if (!Features.isEnabled(0)) {
                return;
            }
            for (MainActivity activity : instances) {
                Sampler.applyTheme(activity.contentView);
            }
            return;
        }
        Features.setStateFlag(1, false);
        Features.setEnabled(0, false);
        Colors.applyTheme(false);
        MediaSessionController.refresh();
    }

    /**
     * Maps abiIndex to a short label and returns null for anything outside 0..3. Index 2, set for
     * arm64-v8a, gives armv8.
     */
    public static String abiName(int i) {
        return (i == 0) ? "armv7"
                : (i == 1) ? "x86"
                : (i == 2) ? "armv8"
                : (i == 3) ? "x86_64"
                : null;
    }

    /**
     * Divides wall-clock milliseconds by 1024 with an unsigned shift and subtracts a fixed
     * constant. The result counts 1024 ms units from that base.
     */
    public static long coarseTime() {
        long l = System.currentTimeMillis();
        return (l >>> 10) - 1_435_029_000;
    }

    /**
     * Builds the class name mdmt.sabp.free.<a> in tb inside package mdmt.sabp.free; for example, a
     * = 'X' gives mdmt.sabp.free.X.
     */
    public static ComponentName buildComponentName(char a, TextBuilder tb) {
        tb.append("mdmt.sabp.free");
        tb.appendChar('.');
        tb.appendChar(a);
        String name = tb.build();
        return new ComponentName("mdmt.sabp.free", name);
    }

    /**
     * Attributes for music played as media.
     */
    public static AudioAttributes createMediaAttributes() {
        AudioAttributes.Builder b = new AudioAttributes.Builder();
        b.setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        return b.build();
    }

    /**
     * Runs under the holder's monitor and casts items to Book[]. A null array does nothing, and
     * the first null slot ends the loop, so entries after it keep their cachedData.
     */
    public static void clearHolders(ArrayHolder holder) {
        synchronized (holder) {
            Book[] items = (Book[]) holder.items;

            if (items == null) {
                return;
            }

            for (Book item : items) {
                if (item == null) {
                    return;
                }
                item.cachedData = null;
            }
        }
    }
}
