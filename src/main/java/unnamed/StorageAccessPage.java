/*
 * Runs one dialog page in two modes fixed at construction: mode 0 asks for Storage Access
 * Framework write access to a removable volume, and mode 1 names a saved playback position. Static
 * entry points prepare shared state before opening a dialog. requestWriteAccess stores
 * selectedVolume and addBookmark stores pendingCredit, and the page instance reads them back. Mode
 * 1 builds its rows in the constructor, while mode 0 builds them only in configureDialog. After a
 * tree is granted, onEvent persists the permission and resumes opening the path that triggered the
 * request.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageVolume;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import mdmt.sabp.free.MainActivity;
import mdmt.sabp.free.R;

public final class StorageAccessPage extends BaseCustomView {
  public static StorageVolume selectedVolume;
  public static Credit pendingCredit;

  public TextView primaryView;
  public TextView secondaryView;
  public final int mode;

  public StorageAccessPage(View v, int mode) {
    super(v);
    this.mode = mode;
    // Only mode 1 builds rows here, and it needs pendingCredit set. It adds an editable name field
    // and a message formatted from the bookmark position, the track duration and the track name.
    switch (mode) {
      case 1:
        Credit cr = pendingCredit;
        EditText editView = new DialogEditText(this);
        primaryView = editView;
        editView.setSelectAllOnFocus(true);
        editView.setText(cr.name);
        addRow(editView);
        TextBuilder tb = TextBuilder.shared;
        tb.appendPosition(cr.position);
        String position = tb.build();
        Track tr = cr.track;
        tb.appendDuration(tr.duration);
        String duration = tb.build();
        String descr = AppGlobals.resources.getString(R.string.d_saved_pos_msg, position, duration, tr.name);
        ProgressBar messageRow = new ProgressBar(this, 18.0F, -1);
        secondaryView = messageRow;
        messageRow.setText(descr);
        messageRow.setPadding(0, LayoutUtils.dp(8), 0, 0);
        addRow(messageRow);
        horizontalPadding = 8;
        verticalPadding = 8;
        return;
    }
  }

  @Override
  public final void layoutContent(int width, int height) {
    // Mode 0 puts the message at the top and the button 8dp below it across the full width. Mode 1
    // stacks the name field and message with no gap, because the message carries its own 8dp top
    // padding.
    switch (mode) {
      case 0:
        View messageView = primaryView;
        LayoutUtils.place(messageView, 0, 0);
        LayoutUtils.placeWithWidth(secondaryView, messageView.getBottom() + (int) (LayoutUtils.density * 8.0F), 0, width);
        return;
      default:
        EditText editNameRow = (DialogEditText) primaryView;
        editNameRow.layout(0, 0, width, editNameRow.getMeasuredHeight());
        ProgressBar messageRow = (ProgressBar) secondaryView;
        messageRow.layout(0, editNameRow.getMeasuredHeight(), width, editNameRow.getMeasuredHeight() + messageRow.getMeasuredHeight());
        return;
    }
  }

  @Override
  public final void measureContent(int width, int height, int contentWidth, int contentHeight) {
    switch (mode) {
      case 0:
        View buttonRow = secondaryView;
        // The button is measured first so the message gets the rest: height minus button height
        // minus the gap, e.g. 400 - 48 - 8 = 344 px at density 1.
        buttonRow.measure(width | View.MeasureSpec.AT_MOST, height | View.MeasureSpec.AT_MOST);
        int buttonHeight = buttonRow.getMeasuredHeight();
        int gap = (int) (LayoutUtils.density * 8.0F);
        View messageView = primaryView;
        messageView.measure(contentWidth, height - buttonHeight - gap | View.MeasureSpec.AT_MOST);
        setMeasuredDimension(width, messageView.getMeasuredHeight() + (buttonHeight + gap));
        return;
      default:
        EditText editNameRow = (DialogEditText) primaryView;
        editNameRow.measure(contentWidth, 0);
        ProgressBar messageRow = (ProgressBar) secondaryView;
        messageRow.measure(contentWidth, 0);
        setMeasuredDimension(width, editNameRow.getMeasuredHeight() + messageRow.getMeasuredHeight());
        return;
    }
  }

  @Override
  public final boolean configureDialog(DialogRow dialog) {
    switch (mode) {
      case 0:
        verticalPadding = 8;
        horizontalPadding = 8;
        boolean showDialog;
        StorageVolume volume = selectedVolume;
        // Without a selected volume no rows are built and false is returned. A volume with no user
        // label is named by its UUID.
        if (volume != null) {
          String label = volume.getUserLabel();
          if (label == null) label = volume.getUuid();
          TextBuilder tb = TextBuilder.shared;
          tb.appendResource(R.string.d_msg_saf_sdcard_write_access_prefix);
          tb.append(" \"");
          tb.append(label);
          tb.append("\".\n\n");
          // API 24 and above get one closing text, older versions the other.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            tb.appendResource(R.string.d_msg_saf_sdcard_write_access_suffix_24);
          else
            tb.appendResource(R.string.d_msg_saf_sdcard_write_access_suffix_21);

          ProgressBar messageRow = new ProgressBar(this, 18.0F, -1);
          ProgressBar.applyBuilderText(messageRow);
          addRow(messageRow);
          primaryView = messageRow;
          TextButton textRow = new TextButton(R.string.next_screen, this);
          secondaryView = textRow;

          showDialog = true;
        }
        else
          showDialog = false;
        return showDialog;
      default:
        dialog.setTitle(R.string.d_saved_pos_title);
        // Args are present only for a freshly added bookmark, which gets "add" instead of "apply".
        dialog.addButton(DialogInterface.BUTTON_POSITIVE, dialog.args != null ? R.string.add : R.string.apply, dialog);
        dialog.addButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, dialog);
        dialog.style = 3;
        return true;
    }
  }

  /**
   * Accepts only the root tree of the given volume on the external-storage documents provider: the
   * decoded path must be exactly tree and "<uuid>:". For uuid "1234-ABCD", docId "1234-ABCD:"
   * passes, while "1234-ABCD:Music" fails the length check.
   */
  public static boolean isVolumeDocumentUri(Uri uri, StorageVolume volume) {
    if (!"content".equals(uri.getScheme()) ||
        !"com.android.externalstorage.documents".equals(uri.getHost())) {
      return false;
    }
    List<String> segments = uri.getPathSegments();
    if (segments.size() != 2 ||
        !segments.get(0).equals("tree")) {
      return false;
    }

    String docId = segments.get(1);
    String uuid = volume.getUuid();
    int uuidLen = uuid.length();

    if (docId.length() != uuidLen + 1 ||
        docId.charAt(uuidLen) != ':') {
      return false;
    }

    return docId.startsWith(uuid);
  }

  /**
   * True when path equals dir or lies under it at a separator. With dir "/mnt/sd", "/mnt/sd/a"
   * matches but "/mnt/sdx" does not. A dir of "/" matches any absolute path.
   */
  public static boolean isPathInside(String dir, String path) {
    if (!path.startsWith(dir)) return false;
    int pathLen = path.length(), dirLen = dir.length();
    return (pathLen == dirLen || dirLen == 1 || // accounts for "/" in dir
        path.charAt(dirLen) == '/');
  }

  /**
   * If a bookmark equal to one at position / 1000 already exists, only a toast is shown. A null
   * bookmarks array skips that check. Otherwise the new bookmark goes to pendingCredit and a
   * Bundle with "0" set to true is passed, the flag onDialogClosed checks to undo a cancelled
   * fresh bookmark.
   */
  public static void addBookmark(View widget) {
    Track current = PlaybackEngine.currentTrack;
    Credit[] bookmarks = current.bookmarks;
    if (bookmarks != null) {
      Credit newCr = new Credit(current.position / 1000, current);
      if (ArrayHolder.search(bookmarks, bookmarks.length, newCr, newCr) >= 0) {
        AppGlobals.showToastResource(R.string.toast_bookmark_added, Toast.LENGTH_SHORT);
        return;
      }
    }
    Credit newMarker = current.createBookmark(current.position);
    if (newMarker != null) {
      pendingCredit = newMarker;
      Bundle data = new Bundle(1);
      data.putBoolean("0", true);
      DialogRow.show(widget, 6, null, data);
    }
  }

  /**
   * Returns true only after opening the access dialog. It returns false when the file is writable,
   * its canonical path fails, no mounted non-primary volume with a UUID contains it, or that
   * volume already has a persisted root-tree grant.
   */
  public static boolean requestWriteAccess(View widget, String path) {
    File file = new File(path);
    if (file.canWrite()) return false;
    String canonicalPath = null;
    try {
      canonicalPath = file.getCanonicalPath();
    } catch (IOException ignored) {}
    if (canonicalPath == null) return false;

    List volumes = CoverFallback.storageVolumes();
    int numVolumes = volumes.size();
    for (int i = 0; i < numVolumes; ++i) {
      StorageVolume volume = (StorageVolume) volumes.get(i);
      if (volume.isPrimary() || !volume.getState().equals(Environment.MEDIA_MOUNTED) ||
          volume.getUuid() == null) {
        continue;
      }
      String volumePath = Log.canonicalPath(Log.volumeDirectory(volume));

      // Only the first volume containing the path is examined; the loop ends there whether or not
      // a dialog is shown.
      if (volumePath != null && isPathInside(volumePath, canonicalPath)) {
        ContentResolver cr = AppGlobals.appContext.getContentResolver();
        List<UriPermission> permissions = cr.getPersistedUriPermissions();
        int numPermissions = permissions.size();

        boolean accessAvailable = false;
        for (int j = 0; j < numPermissions; ++j) {
          UriPermission perm = permissions.get(j);
          Uri uri = perm.getUri();

          if (isVolumeDocumentUri(uri, volume)) {
            accessAvailable = true;
            break;
          }
        }
        if (!accessAvailable) {
            selectedVolume = volume;
            Bundle data = new Bundle(1);
            data.putString("0", path);
            DialogRow.show(widget, 12, null, data);
            return true;
        }
        break;
      }
    }
    return false;
  }

  @Override
  public final void onEvent(int type, Object data) {
    switch (mode) {
      case 0:
        // Type 101 carries the picker result. A null intent shows a toast only on API 24 to 28.
        if (type == 101) {
          Intent intent = (Intent) data;
          int sdkVer = Build.VERSION.SDK_INT;
          if (intent == null) {
            if (sdkVer >= Build.VERSION_CODES.N && sdkVer <= Build.VERSION_CODES.P) {
              AppGlobals.showToastResource(R.string.t_permission_denied, Toast.LENGTH_SHORT);
            }
          } else {
            Uri uri = intent.getData();
            if (uri != null) {
              if (isVolumeDocumentUri(uri, selectedVolume)) {
                ContentResolver resolver = AppGlobals.appContext.getContentResolver();
                int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                // This persisted grant is what requestWriteAccess later finds, so the request is
                // not repeated for this volume.
                resolver.takePersistableUriPermission(uri, flags);
                AppGlobals.showToastResource(R.string.t_permission_granted, Toast.LENGTH_SHORT);

                // The triggering path is read from the args before dismissing. A directory is
                // re-checked for write access, which may ask about another volume, before
                // DialogRow.show with code 1. A file goes to FileOpener, and a vanished path is
                // dropped.
                String filePath = dialog.args.getString("0");
                dialog.dismiss();
                File file = new File(filePath);
                if (file.exists()) {
                  if (file.isDirectory()) {
                    if (!requestWriteAccess(this, filePath)) {
                      Bundle data1 = new Bundle(1);
                      data1.putString("0", filePath);
                      DialogRow.show(this, 1, null, data1);
                    }
                  }
                  else
                    FileOpener.open(this, filePath);
                }
              }
              else if (sdkVer >= Build.VERSION_CODES.N && sdkVer <= Build.VERSION_CODES.P) {
                Log.report(22, uri.toString());
              }
              else {
                AppGlobals.showToastResource(R.string.t_saf_wrong_dir_selected_21_23_or_29_plus, Toast.LENGTH_SHORT);
              }
            }
          }
        }
        else if (type == 30) {
          Intent intent;
          int sdkVer = Build.VERSION.SDK_INT;
          // API 29 and above ask the volume for a tree-picker intent. API 24 to 28 use its access
          // intent for the whole volume, since the directory is null. Older versions use the
          // generic tree picker with local-only and advanced extras. MainActivity must be this
          // page's context.
          if (sdkVer >= Build.VERSION_CODES.Q) {
            intent = selectedVolume.createOpenDocumentTreeIntent();
          }
          else if (sdkVer >= Build.VERSION_CODES.N) {
            intent = selectedVolume.createAccessIntent(null);
          }
          else {
            intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
            intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
          }
          // setFlags replaces any flags the intent already had.
          intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          ((MainActivity) getContext()).startActivityForResult(intent, 1);
        }
        return;
    }
  }

  @Override
  public final void onDialogClosed(boolean isPositive) {
    switch (mode) {
      case 1:
        Credit marker = pendingCredit;
        if (isPositive) {
          EditText editNameRow = (DialogEditText) primaryView;
          String name = editNameRow.getText().toString();
          int nameLength = name.length();
          // Names over 64 characters get a toast and leave the bookmark unchanged. An empty name
          // stores null rather than "". The label and text are cleared so buildText regenerates
          // them, and then event 2 and a notification update follow.
          if (nameLength <= 64) {
            if (nameLength > 0) {
              marker.name = name;
              marker.label = null;
              marker.text = null;
              marker.buildText(TextBuilder.shared);
              marker.refresh();
            } else {
              marker.name = null;
              marker.label = null;
              marker.text = null;
              marker.buildText(TextBuilder.shared);
              marker.refresh();
            }
            marker.buildText(TextBuilder.shared);
            UiEvents.post(2, marker);
            Notifier.update(false);
          } else {
            AppGlobals.showToastResource(R.string.saved_pos_name_too_long, Toast.LENGTH_SHORT);
          }
        } else {
          // A cancel removes the bookmark only when the args carry flag "0", i.e. a freshly added
          // one; cancelling an edit leaves it.
          Bundle data = dialog.args;
          if (data != null && data.getBoolean("0")) {
            Track track = marker.track;
            track.removeBookmark(marker);
          }
        }
        return;
    }
  }

}
