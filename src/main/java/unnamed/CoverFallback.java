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

public class CoverFallback {
    public static CoverLoader resolve(String a0, TextBuilder a1, CharBuffer a2, BitmapCache a3) { return null; }
    public static List<StorageVolume> storageVolumes() { return null; }
    public static String normalize(String a0) { return null; }
    public static String parentOf(String a0) { return null; }
}
