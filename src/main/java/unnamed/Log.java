package unnamed;

import android.view.*;
import android.widget.*;
import android.content.*;
import android.os.*;
import android.graphics.*;
import android.net.Uri;
import android.app.Activity;
import android.app.Service;
import android.content.pm.PackageInfo;
import android.os.storage.StorageVolume;
import java.io.File;
import java.util.List;

public class Log {
    public static Bitmap decode(CoverLoader a0, int a1, int a2, NativeBufferStream a3) { return null; }
    public static File volumeDirectory(StorageVolume a0) { return null; }
    public static String canonicalPath(File a0) { return null; }
    public static String parseLocation(String a0) { return null; }
    public static String pathOf(StorageVolume a0) { return null; }
    public static String volumePath(StorageVolume a0) { return null; }
    public static boolean detach(PlaybackEngine a0) { return false; }
    public static boolean hasElapsed(long a0, long a1) { return false; }
    public static boolean hasFlags(int a0, int a1) { return false; }
    public static boolean isScheduleRunning() { return false; }
    public static boolean keyUnhandled;
    public static boolean matches(int a0, int a1) { return false; }
    public static boolean pauseHeld;
    public static boolean resumePending;
    public static boolean stopHeld;
    public static boolean switching;
    public static boolean timerNotice;
    public static byte[][] certificateDigests(PackageInfo a0) { return null; }
    public static int now() { return 0; }
    public static long pauseTime;
    public static long resumeTime;
    public static long scheduleTime;
    public static long stopDelay;
    public static long stopTime;
    public static long timerDeadline;
    public static long timerLeft;
    public static void fail(int a0) {  }
    public static void fail(int a0, String a1) {  }
    public static void failState(int a0) {  }
    public static void failWithText(int a0, String a1) {  }
    public static void failWithValue(int a0, int a1) {  }
    public static void flush() {  }
    public static void handleKey(int a0) {  }
    public static void handleMediaKey(int a0) {  }
    public static void logError(Throwable a0) {  }
    public static void logException(Throwable a0) {  }
    public static void markActivity() {  }
    public static void onTimerExpired() {  }
    public static void onTimerTick() {  }
    public static void refresh() {  }
    public static void refreshFrom(long a0) {  }
    public static void report(Throwable a0) {  }
    public static void report(int a0, String a1) {  }
    public static void reportError(Error a0, int a1, String a2) {  }
    public static void reportError(int a0, int a1) {  }
    public static void reportFailure(int a0) {  }
    public static void saveSettings() {  }
    public static void setSchedule(boolean a0, boolean a1) {  }
    public static void startSchedule() {  }
    public static void startTimer(int a0) {  }
    public static void stopSchedule() {  }
    public static void updateSchedule() {  }
}
