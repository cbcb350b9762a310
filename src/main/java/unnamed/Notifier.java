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

public class Notifier {
    public Notifier(Context a0) {  }
    public static Notifier instance;
    public static void refresh(boolean a0) {  }
    public static void saveState(boolean a0) {  }
    public static void update(boolean a0) {  }
    public File[] files;
    public boolean hasBatteryPermission() { return false; }
    public int state;
}
