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

public class PlayerService extends PlaybackEngine {
    public PlayerService(Book b) { super(b); }
    public void onEvent(int msg, int arg1, int arg2) { }
    public void onOpened(int position) { }
    public Book getBook() { return null; }
    public boolean next() { return false; }
    public void applyBookSeek(int position) { }
    public void applyTrackSeek(int pos) { }
    public boolean previous() { return false; }
    public void changeTrack(Track next, boolean keepPlaying) { }
    public Track[] tracks() { return null; }
    public boolean playFile(View a0, String a1, long a2, int a3) { return false; }
}
