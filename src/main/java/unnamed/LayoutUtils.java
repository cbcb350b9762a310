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

public class LayoutUtils {
    public static float density;
    public static float scale;
    public static int dp(int a0) { return 0; }
    public static void layoutAt(View a0, int a1, int a2) {  }
    public static void place(View a0, int a1, int a2) {  }
    public static void placeAt(View a0, int a1, int a2) {  }
    public static void placeBelow(View a0, View a1, int a2) {  }
    public static void placeWithWidth(View a0, int a1, int a2, int a3) {  }
}
