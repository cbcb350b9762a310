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

public class Colors {
    public static Bitmap horizontalDots;
    public static Bitmap verticalDots;
    public static Paint paint(int a0) { return null; }
    public static int[] colors;
    public static void applyTheme(boolean a0) {  }
    public static void update(boolean a0) {  }
}
