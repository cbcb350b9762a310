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

public class Track extends MediaSource2 {
    public static Track findAt(Track[] a0, int a1) { return null; }
    public Credit createBookmark(int a0) { return null; }
    public Credit[] bookmarks;
    public Object entryAt(int a0) { return null; }
    public String title;
    public int positionMs;
    public int start;
    public void removeBookmark(Credit a0) {  }
}
