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

public class BitmapCache {
    public BitmapCache(int a0, int a1) {  }
    public static byte[] emptyBuffer;
    public static int byteArrayOffset;
    public byte[] data;
    public int size;
}
