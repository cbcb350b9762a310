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

public class SliderView extends android.view.View {
    public SliderView(View a0, int a1, int a2) { super(a0.getContext()); }
    public int defaultValue;
    public int lastValue;
    public int max;
    public int min;
    public int value;
    public void beginUpdate() {  }
    public void endUpdate() {  }
    public void setLabel(int a0) {  }
    public void setTitle(int a0) {  }
    public void setValue(int a0, boolean a1) {  }
    public void update() {  }
}
