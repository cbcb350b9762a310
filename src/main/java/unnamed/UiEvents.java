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

public class UiEvents extends android.view.ViewGroup {
    public UiEvents(Activity a0, Bundle a1, boolean a2) { super(a0); }
    @Override protected void onLayout(boolean c, int l, int t, int r, int b) { }
    public static UiEvents hostOf(View a0) { return null; }
    public static boolean isMediaKey(KeyEvent a0) { return false; }
    public static boolean shouldHandle(KeyEvent a0) { return false; }
    public static void clearPending() {  }
    public static void dispatch(int a0, Object a1) {  }
    public static void post(int a0, Object a1) {  }
    public static void showMain(View a0) {  }
    public static void updateAll() {  }
    public IntRingBuffer history;
    public Parcelable[] paths;
    public PlaylistView overlayList;
    public PlaylistView playlist;
    public boolean handleBack() { return false; }
    public boolean stateFlag;
    public int state;
    public void open(View a0, boolean a1) {  }
}
