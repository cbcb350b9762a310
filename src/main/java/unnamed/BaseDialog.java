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

public class BaseDialog extends android.app.Dialog {
    public BaseDialog(Context c) { super(c); }
    public Bundle args;
}
