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

public class Features {
    public static boolean isEnabled(int a0) { return false; }
    public static boolean isSet(int a0) { return false; }
    public static int[] colors;
    public static void setEnabled(int a0, boolean a1) {  }
    public static void setFlag(int a0, boolean a1) {  }
    public static void setStateFlag(int a0, boolean a1) {  }
}
