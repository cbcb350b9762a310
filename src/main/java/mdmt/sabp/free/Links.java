package mdmt.sabp.free;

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
import unnamed.*;

public class Links {
    public static Uri makeUri(String a0, String a1) { return null; }
}
