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

public class TextButton extends android.widget.Button {
    public TextButton(View a0, String a1, float a2) { super(a0.getContext()); }
    public TextButton(int a0, View a1) { super(null); }
}
