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

public class Credit {
    public Credit(int a0, Track a1) {  }
    public String key;
    public String label;
    public String name;
    public String text;
    public Track track;
    public int position;
    public void buildText(TextBuilder a0) {  }
    public void refresh() {  }
    public void resolve(TextBuilder a0) {  }
}
