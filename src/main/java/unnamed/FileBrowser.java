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

public class FileBrowser extends android.view.View {
    public FileBrowser(Context c) { super(c); }
    public static int mode;
    public Object entryFor(String a0, boolean a1) { return null; }
    public void refresh() {  }
    public void select(Object a0) {  }
}
