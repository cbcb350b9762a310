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

public class ImageScaler {
    public static Bitmap scale(Bitmap a0, boolean a1, int a2, int a3, Matrix a4) { return null; }
}
