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

public class Book extends MediaItem {
    public MediaSource2 currentTrack;
    public Object cachedData;
    public String folder;
    public String getAuthor() { return null; }
    public String name;
    public String path;
    public String title;
    public Track track;
    public boolean open(boolean a0) { return false; }
    public int duration;
    public int position;
    public int speed;
    public long lastUsed;
}
