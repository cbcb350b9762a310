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

public class FolderBook extends Book {
    public FolderBook(String a0) {  }
    public static FolderBook find(String a0) { return null; }
    public Object cachedFiles;
    public boolean openFile(int a0, long a1, String a2) { return false; }
    public long cacheTime;
}
