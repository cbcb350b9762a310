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

public class PlaylistView extends android.view.View {
    public PlaylistView(Context c) { super(c); }
    public static boolean isVisible(UiEvents a0, int a1) { return false; }
    public Object menu;
    public void dismissMenu() {  }
    public void handleMessage(int a0, Object a1) {  }
    public void saveState() {  }
}
