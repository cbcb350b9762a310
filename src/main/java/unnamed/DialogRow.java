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

public class DialogRow extends BaseDialog implements DialogInterface.OnClickListener {
    public DialogRow(Context c) { super(c); }
    public void onClick(DialogInterface d, int which) { }
    public static int openCount;
    public static void show(View a0, int a1, Bundle a2, Bundle a3) {  }
    public Bundle cache;
    public int flags;
    public int id;
    public int style;
    public void addButton(int a0, int a1, DialogInterface.OnClickListener a2) {  }
    public void addNegativeButton(int a0) {  }
    public void handleMessage(int a0, Object a1) {  }
}
