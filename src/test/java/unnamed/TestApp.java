/*
 * Sets up a Robolectric device and clean app state for the tests. reset clears statics that a
 * previous test leaves behind. device adds a mounted primary storage volume and, when asked, grant
 * adds the storage and audio permissions and the battery exemption. start does both, then brings
 * MainActivity up through setup and drains the main looper. book writes silent WAV tracks whose
 * lengths the player can read back, while idle advances the looper's clock and await polls in real
 * time without advancing it.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import mdmt.sabp.free.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as the device would, for the tests. */
public final class TestApp {
    /** Forgets the process state that AppGlobals.init and playback leave in statics. */
    public static void reset() {
        // These fields are static, so they outlive a test; clearing them keeps one test's context,
        // book, track, storage roots, caches and timer from leaking into the next.
        AppGlobals.appContext = null;
        PlaybackEngine.current = null;
        PlaybackEngine.currentBook = null;
        PlaybackEngine.currentTrack = null;
        PlaybackEngine.playing = false;
        PlaybackEngine.playState = 0;
        StorageRoot.roots = null;
        DurationCache.entries.clear();
        Notifier.bookmarks.clear();
        BookQuery.cache.items = new FolderBook[4];
        Notifier.wasPlaying = false;
        Log.timerLeft = 0;
        Log.timerDeadline = 0;
    }

    /** An arm64 device with storage permission and the battery exemption. */
    public static Application device(boolean permitted) {
        reset();
        // SUPPORTED_ABIS is a final static, so it is set by reflection, and every run reports only
        // arm64-v8a.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] { "arm64-v8a" });
        Application app = RuntimeEnvironment.getApplication();
        // The device's primary storage.
        File primary = Environment.getExternalStorageDirectory();
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        // Registers the primary directory with the shadow StorageManager as a mounted volume, so
        // code that lists storage volumes finds it.
        shadowOf(sm).addStorageVolume(new StorageVolume("primary", primary, primary, "", true, false, true,
                false, false, 0L, UserHandle.getUserHandleForUid(0), null, null, Environment.MEDIA_MOUNTED));
        // With permitted false the app starts without the permissions, and a test can grant them
        // later through grant.
        if (permitted) grant(app);
        return app;
    }

    /** Storage permission and the battery exemption. */
    public static void grant(Application app) {
        // Both the write permission and the media audio permission are granted, so whichever one
        // the app checks passes.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_MEDIA_AUDIO");
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Marks this package as exempt, so isIgnoringBatteryOptimizations for it returns true.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /**
     * Always builds on a permitted device; setup runs create, start and resume, and idle(0) then
     * runs what those posted without moving the clock.
     */
    public static MainActivity start(Intent intent) {
        device(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(0);
        return a;
    }

    /**
     * Runs the main looper's tasks that fall due within ms, moving Robolectric's clock forward by
     * ms; 0 runs only what is due now.
     */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A folder of silent 8 kHz mono WAV files, one per given length in seconds. */
    public static File book(File parent, String name, int... seconds) throws Exception {
        File dir = new File(parent, name);
        dir.mkdirs();
        for (int i = 0; i < seconds.length; i++) {
            // At 8000 Hz, 8-bit mono there is one byte per frame, so a track of s seconds takes
            // 8000 * s zero bytes; 100 s gives 800000 bytes, read back as 100000 ms.
            AudioFormat f = new AudioFormat(8000, 8, 1, true, false);
            byte[] pcm = new byte[8000 * seconds[i]];
            // Tracks are named 01.wav, 02.wav and so on, in the order the lengths are given.
            AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(pcm), f, pcm.length),
                    AudioFileFormat.Type.WAVE, new File(dir, String.format("%02d.wav", i + 1)));
        }
        return dir;
    }

    /** Runs the main looper, without moving the clock, until done says so or 4 s have passed. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of a 20 ms real sleep give about 4 s for work on other threads; idle(0)
        // then runs what it posted, leaving the clock alone.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        // Fails the test when done never became true.
        assertTrue(done.getAsBoolean());
    }
}
