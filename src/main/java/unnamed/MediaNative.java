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

public class MediaNative {
    public static MediaNative instance;
    public static MediaNative nativeInstance;
    public int ffmpeg_get_file_dur_ms(long a0, long a1) { return 0; }
    public long ffmpeg_mk_ctx() { return 0; }
}
