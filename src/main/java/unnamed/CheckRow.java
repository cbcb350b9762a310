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

public class CheckRow extends android.view.ViewGroup {
    public CheckRow(View a0, int a1) { super(a0.getContext()); }
    @Override protected void onLayout(boolean c, int l, int t, int r, int b) { }
    public CheckBox checkBox;
}
