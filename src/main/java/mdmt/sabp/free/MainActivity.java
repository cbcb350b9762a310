/*
 * Builds one of four screens from launchMode at creation: the player UI, a permission screen
 * backed by FlagStore, a message view, or an incompatible-build message. onCreate adds the
 * instance to the static instances array and onDestroy removes it. lifecycleState is checked on
 * every transition, and an unexpected order goes to Log. In main mode, handleIncomingIntent
 * resolves incoming VIEW and SEND intents to a readable path, which is opened at once, or to a
 * content Uri, which is handed to a copy dialog. State written in onSaveInstanceState is read back
 * in initContent.
 */
package mdmt.sabp.free;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.system.Os;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import unnamed.CharBuffer;
import unnamed.CoverFallback;
import unnamed.AppGlobals;
import unnamed.BookQuery;
import unnamed.Cleanup;
import unnamed.Colors;
import unnamed.DialogRow;
import unnamed.Features;
import unnamed.Folder;
import unnamed.IntRingBuffer;
import unnamed.LayoutUtils;
import unnamed.Log;
import unnamed.MessageView;
import unnamed.PlaybackEngine;
import unnamed.PlaylistView;
import unnamed.FlagStore;
import unnamed.SharedState;
import unnamed.TextBuilder;
import unnamed.TextButton;
import unnamed.UiEvents;

public final class MainActivity extends Activity {
	/**
	 * Holds every live instance. Each add or remove replaces the array rather than resizing it, so
	 * the array must be non-null before the first onCreate.
	 */
	public static MainActivity[] instances;
	// 1 = main screen, 2 = permission screen, 4 = message screen, other = incompatible APK
	public static int launchMode;
	/**
	 * Set true on create, new intent, start and activity result, and false in onStop.
	 */
	public boolean active;
	/**
	 * Lets resumeSession skip its refresh on the first start after initContent has built the
	 * views.
	 */
	public boolean firstResume;
	public View contentView;
	public UiEvents mainScreen;
	public DialogRow dialogHolder;
	public ColorStateList[] colorStates;
	/**
	 * A per-instance copy of launchMode, so later changes to the static value do not affect this
	 * activity.
	 */
	public int mode;
	// 0 = new, 1 = created, 2 = started, 3 = stopped, 4 = destroyed
	public int lifecycleState;
	public FlagStore flagStore;

	@Override public final void onCreate(Bundle savedInstanceState) {
		// super gets null, so the platform restores no view state itself; the real bundle goes to
		// initContent.
		super.onCreate(null);
		AppGlobals.init(this);
		// Only a fresh instance, with state 0, may be created.
		if (lifecycleState != 0) { Log.failWithValue(14, lifecycleState); }
		lifecycleState = 1;
		// Add to instances array
		MainActivity[] a = instances;
		MainActivity[] a2 = new MainActivity[a.length + 1];
		System.arraycopy(a, 0, a2, 0, a.length);
		a2[a.length] = this;
		instances = a2;
		// Exceptions while building content go to Log.report instead of propagating out of
		// onCreate.
		try { initContent(savedInstanceState); }
		catch (Exception e) { Log.report(e); }
	}

	public final void initContent(Bundle savedInstanceState) {
		// Start initialization
		int mode = this.mode = launchMode;
		colorStates = new ColorStateList[6];
		active = true;
		firstResume = true;
		final Resources res = getResources();
		final DisplayMetrics dm = res.getDisplayMetrics();
		// Get display width and height
		int dpw = dm.widthPixels;
		int dph = dm.heightPixels;
		if (dpw == 0) Log.fail(23);
		if (dph == 0) Log.fail(23);
		// Get UI scaling factor
		float density = dm.density;
		if (density == 0.0f) Log.fail(23);
		float fontScale = res.getConfiguration().fontScale;
		if (fontScale == 0.0f) Log.fail(23);
		// The scale is the smallest of density times font scale and the factors that fit a 240 by
		// 440 unit screen. For example, 1080x1920 px with density 3 and font scale 1 gives min(3,
		// 4.5, 4.36) = 3.
		float scale = Math.min(density * fontScale,
				Math.min(dpw / 240.0f, dph / 440.0f));
		// Check screen layout
		float dpw2 = dpw / scale;
		float dph2 = dph / scale;
		// A tablet layout needs landscape and more than 480 scaled units of width. At scale 3,
		// 1920x1080 gives 640 by 360, so tabletLayout is true.
		boolean tabletLayout = dpw2 > dph2 && dpw2 > 480.0f;
		LayoutUtils.density = scale;
		// Initialize text modifiers array
		// The resource string must hold at least 8 characters, or getChars throws.
		res.getString(R.string.sb_len_modifiers).getChars(0, 8, TextBuilder.lengthModifiers, 0);
		// Set app theme and initialize theme-dependent objects
		boolean night = mode == 1 ? Features.isEnabled(0) : false;
		// The night theme is possible only in main mode, and there it is chosen by feature 0.
		setTheme(night ? R.style.theme_night : R.style.theme);
		Colors.applyTheme(night);
		// Generate the vertical and horizontal dots bitmaps
		final float sc = LayoutUtils.density;
		float df = 20f * sc;
		int df_int = (int) df;
		Bitmap verticalDots = Colors.verticalDots;
		Bitmap horizontalDots = Colors.horizontalDots;
		// The two bitmaps are shared in Colors and reused when the size matches, otherwise both
		// are recreated. Only the vertical one's width is checked, which relies on the two always
		// being created together here.
		if (verticalDots == null || verticalDots.getWidth() != df_int) {
			verticalDots = Bitmap.createBitmap(df_int, df_int, Bitmap.Config.ARGB_8888);
			Colors.verticalDots = verticalDots;
			horizontalDots = Bitmap.createBitmap(df_int, df_int, Bitmap.Config.ARGB_8888);
			Colors.horizontalDots = horizontalDots;
		} else {
			verticalDots.eraseColor(Color.TRANSPARENT);
			horizontalDots.eraseColor(Color.TRANSPARENT);
		}
		// Each bitmap is 20*sc square and holds three dots of radius 2*sc, centred at 10*sc, with
		// the outer dots 6.2*sc away. At sc 3 that is 60 px, radius 6, and dot centres at 11.4, 30
		// and 48.6.
		float dr = 3.1f * (2f * sc);
		float dr2 = 10f * sc;
		Paint pp = Colors.paint(6);
		Canvas canvas = new Canvas(verticalDots);
		canvas.clipRect(0f, 0f, df, df);
		canvas.drawCircle(dr2, dr2, 1f * (2f * sc), pp);
		canvas.drawCircle(dr2, dr2 - dr, 1f * (2f * sc), pp);
		canvas.drawCircle(dr2, dr2 + dr, 1f * (2f * sc), pp);
		canvas = new Canvas(horizontalDots);
		canvas.clipRect(0f, 0f, df, df);
		canvas.drawCircle(dr2, dr2, 1f * (2f * sc), pp);
		canvas.drawCircle(dr2 - dr, dr2, 1f * (2f * sc), pp);
		canvas.drawCircle(dr2 + dr, dr2, 1f * (2f * sc), pp);
		Window window = getWindow();
		window.setWindowAnimations(android.R.style.Animation);
		// Initialize content based on app mode
		int bgcolor = Colors.colors[5];
		window.setBackgroundDrawable(new ColorDrawable(bgcolor));
		// On Q and later, for the single manufacturer checked, the window draws the system bar
		// backgrounds and the navigation bar is black.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Fix for Samsung devices
			if (Build.MANUFACTURER.equals("samsung")) {
				window.addFlags(WindowManager.LayoutParams
						.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setNavigationBarColor(Color.BLACK);
			}
		}
		// Volume keys control the music stream, and ADJUST_NOTHING keeps the layout from resizing
		// when the keyboard opens.
		if (mode == 1) {
			window.setSoftInputMode(WindowManager.LayoutParams
					.SOFT_INPUT_ADJUST_NOTHING);
			window.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			UiEvents ui = new UiEvents(this, savedInstanceState, tabletLayout);
			window.setContentView(contentView = mainScreen = ui);
			// Key 3 holds the dialog id, and MIN_VALUE means no dialog was saved.
			if (savedInstanceState != null) {
				int dialogId = savedInstanceState.getInt(
						"3",
						Integer.MIN_VALUE);
				if (dialogId != Integer.MIN_VALUE) {
					// These four dialogs are restored only when PlaybackEngine.currentBook is set; any
					// other id is always restored.
					boolean ok = dialogId == 3
							|| dialogId == 7
							|| dialogId == 13
							|| dialogId == 14;
					if (!ok || PlaybackEngine.currentBook != null)
						DialogRow.show(ui, dialogId,
							 savedInstanceState.getParcelable(
								     "4"),
							 savedInstanceState.getBundle(
								     "5"));
				}
			}
			// The launching intent takes the same path as later ones, so VIEW, SEND and MAIN also
			// work on first launch.
			onNewIntent(getIntent());
		} else if (mode == 2) {
			// The permission screen keeps its FlagStore in a field so that onStart and
			// onRequestPermissionsResult can reach it.
			FlagStore flags = new FlagStore(this);
			flagStore = flags;
			window.setContentView(contentView = flags);
		} else if (mode == 4)
			window.setContentView(contentView = new MessageView(this));
		else {
			// Shows the name for ABI index 2 beside the name of the running index.
			window.setContentView(contentView = new MessageView(this,
				AppGlobals.resources.getString(R.string.incompatible_apk, 
					AppGlobals.abiName(2), 
					AppGlobals.abiName(AppGlobals.abiIndex))));
		}
	}

	@Override public final void onNewIntent(Intent intent) {
		active = true;
		// Only the main screen handles intents, but active is still set in every mode.
		if (mainScreen == null) return;
		String startAction = intent.getAction();
		// The action is cleared on the Intent object, so any later pass over the same object stops
		// at the null check below.
		intent.setAction(null);
		if (startAction == null) return;
		if (Intent.ACTION_VIEW.equals(startAction)
				|| Intent.ACTION_SEND.equals(startAction)) {
			try {
				handleIncomingIntent(this, intent);
			} catch (Exception e) { Log.report(e); }
			return;
		}
		// Play-from-search only resumes the current engine and does not look at the query.
		if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH
				.equals(startAction)) {
			PlaybackEngine engine = PlaybackEngine.current;
			if (engine != null) engine.play();
		}
		if (Intent.ACTION_MAIN.equals(startAction)) {
			// Autoplay on MAIN needs feature 15, an engine and playback not already running.
			boolean autoplay = Features.isEnabled(15);
			if (autoplay) {
				PlaybackEngine engine = PlaybackEngine.current;
				if (engine != null) if (!PlaybackEngine.playing) engine.play();
			}
		}
	}

	/**
	 * Resolves the intent to either a String path or a Uri in resolvedData. A readable path is
	 * then opened directly, a content Uri goes to copy dialog 15, and any other Uri produces a
	 * toast.
	 */
	public static void handleIncomingIntent(MainActivity m, Intent intent) {
		Uri data = intent.getData();
		Object resolvedData;
		resolve: {
			// With no data Uri, the first non-null Uri among the ClipData items is used; if none
			// exists, resolvedData stays null.
			if (data == null) {
				ClipData clip = intent.getClipData();
				if (clip != null) {
					int N = clip.getItemCount();
					for (int i = 0; i < N; i++) {
						data = clip.getItemAt(i).getUri();
						if (data != null) break;
					}
				}
				if (data == null) {
					resolvedData = null;
					break resolve;
				}
			}
			resolvedData = data;
			String scheme = data.getScheme();
			// For file Uris the path, and for non-content schemes the whole Uri string, goes
			// through Log.parseLocation, whose result becomes resolvedData.
			if ("file".equals(scheme)) {
				String nPath = data.getPath();
				resolvedData = nPath != null ? Log.parseLocation(nPath) : null;
				break resolve;
			} else if (!"content".equals(scheme)) {
				resolvedData = Log.parseLocation(data.toString());
				break resolve;
			}
			// Query the provider
			String path;
			long fileSize;
			final ContentResolver resolver = AppGlobals.appContext
					.getContentResolver();
			final TextBuilder tb = TextBuilder.shared;
			// Reads the link /proc/self/fd/<fd> to find the real path behind the document, for
			// example /proc/self/fd/57. fileSize is taken from n.N.lseek64_end on the descriptor.
			// Any exception leaves resolvedData as the original Uri.
			try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(data,
					"r"); ) {
				if (pfd != null) {
					int fd = pfd.getFd();
					tb.append("/proc/self/fd/");
					tb.appendInt(fd);
					path = Os.readlink(tb.build());
					fileSize = n.N.lseek64_end(fd);
				} else {
					path = null;
					fileSize = -1;
				}
			} catch (Exception e) {
				break resolve;
			}
			// A null path, a negative size, or a path still under /proc skips direct path use.
			if (path != null && fileSize >= 0 && !path.startsWith("/proc/")) {
				// Got a path to the document, check availability
				if (path.startsWith("/mnt/media_rw/")) {
					// Map the raw media path to the matching volume's path
					int endPathIdx = path.indexOf('/', 23);
					// The uuid is taken from index 14, the length of /mnt/media_rw/, up to the
					// next slash, which is searched from index 23, so it must be at least 9
					// characters. For example, /mnt/media_rw/ABCD-1234/a.mp3 becomes that volume's
					// path plus /a.mp3.
					if (endPathIdx >= 0) {
						String uuid = path.substring(14, endPathIdx);
						List<StorageVolume> volumes = CoverFallback.storageVolumes();
						int N = volumes.size();
						for (int i = 0; i < N; i++) {
							StorageVolume sv = volumes.get(i);
							if (uuid.equals(sv.getUuid())) {
								tb.append(Log.volumePath(sv));
								tb.append(path.substring(endPathIdx));
								path = tb.build();
								break;
							}
						}
					}
				}
				// For Android 11 and newer
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && path.startsWith(
						"/mnt/user/"))
					path = path.replaceFirst("/mnt/user/"
							+ android.os.Process.myUid() / 100000 + "/", "/storage/");
				// Before this check, on R and later, /mnt/user/<uid / 100000>/ is replaced by
				// /storage/; uid 1010123 gives user 10. replaceFirst treats the pattern as a
				// regex, which is harmless here because it holds only slashes and digits. Only an
				// existing, readable regular file ends resolution as a path.
				File f = new File(path);
				if (f.isFile() && f.canRead()) {
					resolvedData = path;
					break resolve;
				}
			}
			// For the external storage documents provider, a document id of the form
			// <uuid>:<relative path> is mapped onto a mounted volume. For example,
			// ABCD-1234:Books/a.m4b becomes <volume path>/Books/a.m4b.
			if (fileSize >= 0 && "com.android.externalstorage.documents"
					.equals(data.getAuthority())) {
				List<String> segments = data.getPathSegments();
				int segmentsSize = segments.size();
				// && binds tighter than ||, so the accepted shapes are document/<id> and
				// tree/<tree>/document/<id>.
				boolean correctFormat = segmentsSize == 2
						&& "document".equals(segments.get(0))
						|| segmentsSize == 4
						&& "tree".equals(segments.get(0))
						&& "document".equals(segments.get(2));
				// A bad shape, or an id whose colon is missing or at index 0, is passed to
				// Log.failWithText.
				if (!correctFormat) Log.failWithText(27, resolvedData.toString());
				String documentId = segments.get(segmentsSize - 1);
				int docIdSep = documentId.indexOf(':');
				if (docIdSep <= 0) Log.failWithText(27, resolvedData.toString());
				String docPartUuid = documentId.substring(0, docIdSep);
				String rootPath = null;
				// Try to find the specified document ID
				List<StorageVolume> volumes = CoverFallback.storageVolumes();
				int N = volumes.size();
				for (int i = 0; i < N; i++) {
					StorageVolume sv = volumes.get(i);
					if (Environment.MEDIA_MOUNTED.equals(sv.getState())) {
						if (docPartUuid.equals(sv.getUuid())) {
							rootPath = Log.volumePath(sv);
							break;
						}
					}
				}
				final String docPartPath = documentId.substring(docIdSep + 1);
				if (rootPath != null) {
					tb.append(rootPath);
					tb.appendChar('/');
					tb.append(docPartPath);
					resolvedData = Log.parseLocation(tb.build());
					break resolve;
				} // if rootPath != null
				// With no volume uuid match, mounted volumes are tried from last to first. The
				// first file whose length equals the opened size wins by canonical path.
				// File.length is 0 for missing files, so a missing file matches only when fileSize
				// is 0.
				for (int i = N - 1; i >= 0; i--) {
					StorageVolume sv = volumes.get(i);
					if (Environment.MEDIA_MOUNTED.equals(sv.getState())) {
						tb.append(Log.volumePath(sv));
						tb.appendChar('/');
						tb.append(docPartPath);
						File document = new File(tb.build());
						if (document.length() != fileSize) continue;
						resolvedData = null;
						try {
							resolvedData = document.getCanonicalPath();
							break resolve;
						} catch (IOException e) {
							break resolve;
						}
					}
				}
				// Reached when no mounted candidate matched the size.
				resolvedData = null;
			}
		}
		// Any Number extra named position is accepted; a negative value or no extra gives -1.
		int position = -1;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			Object posObj = extras.get("position");
			if (posObj instanceof Number) {
				position = ((Number) posObj).intValue();
				if (position < 0) position = -1;
			}
		}
		UiEvents ui = m.mainScreen;
		// A readable path is opened directly. A non-readable one ends the method, because the Uri
		// check below then finds no Uri.
		if ((resolvedData instanceof String)) {
			File file = new File((String) resolvedData);
			if (file.canRead()) {
				PlaybackEngine.openFile(ui, file, position);
				return;
			}
		}
		final Uri uri = resolvedData instanceof Uri ? (Uri) resolvedData
				: null;
		if (uri == null) return;
		// Content URI path
		if ("content".equals(uri.getScheme())) {
			// Query the content provider
			long fileSize;
			// For a content Uri, the provider's display name and size decide whether and where a
			// copy is made.
			String fpath;
			String fileName;
			Cursor cursor = null;
			try {
				cursor = AppGlobals.appContext.getContentResolver().query(
						uri, new String[] {
								OpenableColumns.DISPLAY_NAME,
								OpenableColumns.SIZE },
						null, null, null);
				if (cursor == null) {
					fileSize = -1;
					fileName = null;
				} else {
					// On an empty cursor, the getString below throws, and the catch sets the size
					// to -1 and the name to null.
					cursor.moveToPosition(0);
					fileName = cursor.getString(0);
					// getName drops any directory part of the provider's name, so the copy lands
					// directly in the target folder.
					if (fileName != null) fileName = new File(fileName).getName();
					fileSize = cursor.getLong(1);
				}
			} catch (Exception e) {
				fileSize = -1;
				fileName = null;
			}
			if (cursor != null) cursor.close();
			// Rejected with a toast when the name is empty, . or .., the size is unknown, or
			// CharBuffer.instance.classify does not return 1.
			if (fileName == null || fileName.isEmpty() || ".".equals(fileName)
					|| "..".equals(fileName) || fileSize < 0 || CharBuffer.instance
					.classify(fileName) != 1) {
				AppGlobals.showToastResource(
						R.string.intent_view_unsupported_file_type,
						Toast.LENGTH_LONG);
				return;
			}
			// Copies go to a fixed subfolder of the public Downloads directory.
			File downloadsFolder = new File(
					Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DOWNLOADS),
					"Simple ABP");
			downloadsFolder.mkdirs();
			File outFile = new File(downloadsFolder, fileName);
			// A file already present under that name is opened as it is, without copying again.
			if (outFile.exists()) {
				PlaybackEngine.openFile(ui, outFile, position);
				return;
			}
			fpath = outFile.getPath();

			// Dialog 15 gets the source Uri, target path, size and start position under the keys 0
			// to 3.
			Bundle args = new Bundle(3);
			args.putParcelable("0", uri);
			args.putString("1", fpath);
			args.putLong("2", fileSize);
			args.putInt("3", position);

			DialogRow.show(ui, 15,
					 null, args);
		} else {
			// Get path directly from URI
			String path = uri.getPath();
			// Any other scheme with a path shows the prefix resource, then the path in quotes, for
			// example prefix "/x/a.mp3".
			if (path == null) return;
			final TextBuilder sb = TextBuilder.shared;
			sb.appendResource(R.string.intent_view_no_access_to_a_file_prefix);
			sb.append(" \"");
			sb.append(path);
			sb.appendChar('\"');
			AppGlobals.showToast(sb.build(), Toast.LENGTH_LONG);
		}
	}

	@Override public final void recreate() {
		super.recreate();
	}

	/**
	 * Left empty, and super is not called, so no default view-state restore runs; the saved bundle
	 * is consumed in initContent instead.
	 */
	@Override public final void onRestoreInstanceState(Bundle savedInstanceState) { }

	/**
	 * Keys here must match the reads in initContent: "3" dialog id, "4" dialog state, "5" dialog
	 * args.
	 */
	@Override public final void onSaveInstanceState(Bundle outState) {
		UiEvents ui = mainScreen;
		if (ui != null) {
			// Saving after destroy (state 4) is reported through Log.fail.
			if (lifecycleState == 4)
				Log.fail(23);
			// The overlay list and the playlist save their own state before the bundle is filled.
			if (ui.overlayList != null) ui.overlayList.saveState();
			ui.playlist.saveState();
			outState.putParcelableArray("2", ui.paths);
			IntRingBuffer buf = ui.history;
			// Key 6 is true only when ui.state is 2 and the file browser is open. Keys 0 and 1
			// hold the history ring buffer's items and size, and key 2 holds the paths.
			outState.putBoolean("6", (ui.state == 2) && ui.fileBrowserOpen);
			outState.putIntArray("0", buf.items);
			outState.putInt("1", buf.size);
			DialogRow dh = dialogHolder;
			if (dh != null) {
				outState.putInt("3", dh.id);
				outState.putBundle("4", dh.onSaveInstanceState());
				outState.putBundle("5", dh.savedArgs);
			}
		}
	}

	@Override public final void onStart() {
		super.onStart();
		// A start is allowed after create (1) or after stop (3).
		if (lifecycleState != 1 && lifecycleState != 3)
			Log.failWithValue(14, lifecycleState);
		lifecycleState = 2;
		int mode = this.mode;
		try {
			if (mode == 1) {
				active = true;
				resumeSession();
			} else if (mode == 2) {
				FlagStore flags = flagStore;
				// Runtime permission checks exist only from M on, and they run only while
				// flags.requested is false.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!flags.requested) flags.checkPermission();
				}
			}
		} catch (Throwable e) { Log.report(e); }
	}

	/**
	 * Called on every main-mode start. The first start only clears firstResume. Later starts send
	 * message 24 to the visible playlist and to any open dialog, and update every UiEvents.
	 */
	public final void resumeSession() {
		final UiEvents ui = mainScreen;
		if (firstResume) firstResume = false;
		else {
			PlaylistView plist = ui.playlist;
			if (PlaylistView.isVisible(
					ui, plist.getId())) {
				plist.handleMessage(24, null);
			}
			UiEvents.updateAll();
			DialogRow dh = ((MainActivity) ui.getContext())
					.dialogHolder;
			if (dh != null) dh.handleMessage(24, null);
		}
		// A pause with reason 40 has its pendingDelay cleared on each start.
		if (PlaybackEngine.isPausedWith(40))
			PlaybackEngine.pendingDelay = 0;
		Log.flush();
		Cleanup.refresh();
	}

	@Override public final void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {
		if (mainScreen == null) Log.fail(23);
		active = true;
		// A non-OK result that still carries data is reported with that data's text.
		if (resultCode != RESULT_OK && resultData != null)
			Log.failWithText(23, resultData.toString());
		// Codes 0 and 1 post 100 and 101 with the result data. Code 2 first posts 20 and then 102.
		// Any other code is reported.
		switch (requestCode) {
			case 2:
				UiEvents.post(
						20, null);
				// falls through
			case 0:
			case 1:
				UiEvents.post(
						requestCode + 100, resultData);
				break;
			default: Log.failWithValue(24, requestCode);
		}
	}

	@Override public final void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (mode == 2) {
			FlagStore flags = flagStore;
			// An empty grantResults array leaves everything unchanged. Only the first entry is
			// examined.
			if (grantResults.length != 0) {
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					AppGlobals.showToastResource(R.string.t_permission_denied,
							Toast.LENGTH_SHORT);
					// Asked again when the activity comes back (from the settings).
					flags.requested = false;
					// The settings button is created once and kept for later denials.
					if (flags.settingsButton == null)
						flags.settingsButton = new TextButton(
								R.string.grant_permission_in_settings, flags);
				} else flags.checkPermission();
			}
		}
	}

	@Override public final void onStop() {
		super.onStop();
		// Only a started activity (2) may stop.
		if (lifecycleState != 2)
			Log.failWithValue(14, lifecycleState);
		lifecycleState = 3;
		active = false;
		UiEvents ui = mainScreen;
		// Message 23 and a refresh are skipped when the activity is finishing.
		if (ui != null && !isFinishing()) {
			UiEvents.post(
					23, null);
			Cleanup.refresh();
		}
	}

	@Override public final void onDestroy() {
		super.onDestroy();
		// Destroy is accepted from stopped (3), or directly from created (1).
		if (!(lifecycleState == 3 || lifecycleState == 1))
			Log.failWithValue(14, lifecycleState);
		lifecycleState = 4;
		if (mainScreen != null) {
			DialogRow dh = dialogHolder;
			if (dh != null) {
				try { dh.dismiss(); }
				catch (Exception e) { }
			}
			// Clears the shared state and both holder caches, then posts message 20.
			SharedState.current = null;
			AppGlobals.clearHolders(
					Folder.cache);
			AppGlobals.clearHolders(BookQuery.cache);
			UiEvents.post(
					20, null);
		}
		// Copies every other entry into an array one shorter. This instance must appear exactly
		// once, since n must equal the new length.
		MainActivity[] a = instances;
		MainActivity[] a2 = new MainActivity[a.length - 1];
		int n = 0;
		for (int i = 0; i < a.length; i++) {
			if (a[i] != this) { a2[n] = a[i]; n++; }
		}
		if (n != a2.length) Log.failWithValue(23, a2.length);
		instances = a2;
	}

	/**
	 * Exceptions from touch handling are reported, and the event then counts as unhandled instead
	 * of propagating.
	 */
	@Override public final boolean dispatchTouchEvent(MotionEvent event) {
		try { return super.dispatchTouchEvent(event); }
		catch (Throwable e) {
			Log.report(e);
			return false;
		}
	}

	@Override public final boolean dispatchKeyEvent(KeyEvent event) {
		try {
			return handleKeyEvent(event);
		} catch (Throwable e) {
			Log.report(e);
			return false;
		}
	}

	/**
	 * Returns true when the key is consumed. Menu and back keys that shouldHandle rejects are
	 * still consumed. Other keys reach the platform unless Log.handleKey leaves Log.keyUnhandled
	 * false.
	 */
	public final boolean handleKeyEvent(KeyEvent event) {
		if (mainScreen == null) return super.dispatchKeyEvent(event);
		int keyCode = event.getKeyCode();
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU: {
				// The menu key does nothing in state 2. Otherwise it closes an open playlist menu,
				// or with none open posts message 25.
				if (UiEvents.shouldHandle(event)) {
						if (mainScreen.state == 2) break;
						PlaylistView plist = mainScreen.playlist;
						if (plist.menu != null)
							plist.dismissMenu();
						else UiEvents.post(
								25, null);
					}
					break;
			}
			case KeyEvent.KEYCODE_BACK: {
				if (Features.isEnabled(
						14)) return super.dispatchKeyEvent(event);
				if (UiEvents.shouldHandle(event)) onBackPressed();
				break;
			}
			// With feature 14 enabled, back is left to the platform; that case is the back branch
			// above.
			default: {
					if (UiEvents.shouldHandle(event)) {
						Log.keyUnhandled = false;
						Log.handleKey(event.getKeyCode());
						if (!Log.keyUnhandled) break;
					}
				}
				return super.dispatchKeyEvent(event);
		}
		return true;
	}

	/**
	 * Without the main screen, back uses the default behaviour.
	 */
	@Override public final void onBackPressed() {
		UiEvents ui = mainScreen;
		if (ui == null) {
			super.onBackPressed();
			return;
		}
		// When the UI does not use back, the task moves behind others instead of finishing, and a
		// NullPointerException from that call is ignored.
		if (!ui.handleBack()) {
			try { moveTaskToBack(true); }
			catch (NullPointerException e) { }
		}
	}
}
