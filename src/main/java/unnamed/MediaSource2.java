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

public class MediaSource2 extends MediaItem {
    public Credit[] credits;
    public String getTitle() { return null; }
    public String name;
    public int duration;
    public int kind;
    public int position;
}
