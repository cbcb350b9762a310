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

public class ProgressBar extends android.widget.TextView {
    public ProgressBar(View a0, float a1, int a2) { super(a0.getContext()); }
    public static void applyBuilderText(ProgressBar a0) {  }
    public static void applyBuiltText(ProgressBar a0) {  }
    public static void updateText(ProgressBar a0) {  }
    public void setDisplayText(String a0) {  }
}
