/*
 * Lists either the storage roots or one folder's subfolders and audio files, as text rows in a
 * scroll view, each row tagged with its entry. refresh() rebuilds the rows from dir and hands the
 * file entries to DurationScanHandler, whose results come back as event 19 and relabel the
 * matching row. A click on ".." climbs one level. A click on an entry first goes through
 * StorageAccessPage, then closes the dialog if there is one, and opens the path. Event 20 lists
 * the folder again in place.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The file browser, as dialog 1 (args "0": the folder to show) or as a page of the main screen:
 * the storage roots under their names at the top, then, inside a folder, its folders and audio
 * files. Choosing one opens it as a book, after asking for write access where the volume needs
 * it.
 */
public final class FileBrowser extends BaseCustomView implements View.OnClickListener {
    public String dir; // the folder shown; null: the storage roots
    public Object[] entries = new Object[0]; // StorageRoot or DurationCache (kind 0 folder, 5 file)
    public final ScrollView scroll;
    public final LinearLayout rows; // one TextView per entry, its tag the entry

    public FileBrowser(View parent) {
        super(parent);
        scroll = new ScrollView(getContext());
        rows = new LinearLayout(getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        addRow(scroll);
    }

    @Override
    public boolean configureDialog(DialogRow dialog) {
        dir = dialog.args == null ? null : dialog.args.getString("0");
        refresh();
        return true;
    }

    /** The entry for a path, as a folder or as a file. */
    public Object entryFor(String path, boolean isDir) {
        // Kind 0 gives a folder entry with no size; kind 5 also reads the file's length and any
        // stored duration.
        return new DurationCache(new File(path), isDir ? 0 : 5);
    }

    /** Shows the folder of the entry: a root or folder itself, a file's parent. */
    public void select(Object entry) {
        if (entry instanceof StorageRoot) {
            dir = ((StorageRoot) entry).path;
        } else {
            DurationCache e = (DurationCache) entry;
            dir = e.kind == 0 ? e.path : CoverFallback.parentOf(e.path);
        }
    }

    /** Lists the shown folder again and starts the scan for the durations of its files. */
    public void refresh() {
        rows.removeAllViews();
        // A new listing starts at the top; event 20 scrolls back to the old position afterwards.
        scroll.scrollTo(0, 0);
        if (dir == null) {
            entries = StorageRoot.loadRoots();
            for (Object root : entries) {
                rows.addView(row(((StorageRoot) root).getDisplayName(), root));
            }
        } else {
            File[] files = new File(dir).listFiles();
            if (files == null) {
                // listFiles gives null for a missing or unreadable folder, and the empty array
                // then leaves only the ".." row.
                files = new File[0];
            }
            // Folders come first, then files, each group sorted by name ignoring case, so folder
            // "b" comes before file "A.mp3".
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
                    ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
            ArrayList<DurationCache> list = new ArrayList<>();
            for (File file : files) {
                // Names starting with a dot are hidden, and files that FileTypes doesn't classify
                // as audio are left out.
                if (file.getName().startsWith(".")) {
                    continue;
                }
                if (file.isDirectory()) {
                    list.add(new DurationCache(file, 0));
                } else if (FileTypes.instance.typeOf(file.getName()) == 1) {
                    list.add(new DurationCache(file, 5));
                }
            }
            DurationCache[] sources = list.toArray(new DurationCache[0]);
            entries = sources;
            // The null tag on the ".." row is how onClick tells it apart from the entries.
            rows.addView(row("..", null));
            for (DurationCache e : sources) {
                rows.addView(row(label(e), e));
            }
            // The scan receives the same objects that serve as row tags, so event 19 can find its
            // row by reference.
            DurationScanHandler.instance.sendNow(1, DurationScanHandler.nextId(), 0, sources);
        }
    }

    private TextView row(String text, Object entry) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTag(entry);
        row.setOnClickListener(this);
        int pad = LayoutUtils.dp(8);
        row.setPadding(pad, pad, pad, pad);
        return row;
    }

    private static String label(DurationCache e) {
        TextBuilder tb = TextBuilder.shared;
        tb.append(e.name);
        if (e.kind == 0) {
            // A trailing slash marks a folder, as in "Music/".
            tb.appendChar('/');
        }
        if (e.duration > 0) {
            tb.append("  ");
            tb.appendDuration(e.duration);
        }
        return tb.build();
    }

    @Override
    public void onClick(View row) {
        Object entry = row.getTag();
        if (entry == null) {
            // "..": up one folder, or from the top of a root to the roots.
            boolean atRoot = false;
            // ".." at a root's own path returns to the list of roots rather than to the root's
            // parent folder.
            for (StorageRoot root : StorageRoot.loadRoots()) {
                atRoot |= root.path.equals(dir);
            }
            dir = atRoot ? null : CoverFallback.parentOf(dir);
            refresh();
            return;
        }
        String path = entry instanceof StorageRoot ? ((StorageRoot) entry).path : ((DurationCache) entry).path;
        // A true result ends the click here, with the dialog still open and nothing opened.
        if (StorageAccessPage.requestWriteAccess(this, path)) {
            return;
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        FileOpener.open(this, path);
    }

    /**
     * Event 19: a duration found for one of the entries. Event 20: the list again (volumes come
     * and go), from the roots when the folder is gone.
     */
    @Override
    public void onEvent(int code, Object data) {
        if (code == 20) {
            // Where the folder stays, so does the place in its list.
            int y = scroll.getScrollY();
            // A folder that no longer exists, as on a removed volume, falls back to the roots,
            // shown from the top.
            if (dir != null && !new File(dir).isDirectory()) {
                dir = null;
                y = 0;
            }
            refresh();
            scroll.scrollTo(0, y);
            return;
        }
        if (code != 19) {
            return;
        }
        // Rows are matched by reference to the entry object, not by path.
        for (int i = rows.getChildCount() - 1; i >= 0; i--) {
            TextView row = (TextView) rows.getChildAt(i);
            if (row.getTag() == data) {
                row.setText(label((DurationCache) data));
            }
        }
    }

    @Override
    public void measureContent(int width, int height, int widthSpec, int heightSpec) {
        scroll.measure(widthSpec, heightSpec);
        // As a page it takes the whole screen; as a dialog, the height of its rows.
        setMeasuredDimension(width, dialog == null ? height : scroll.getMeasuredHeight());
    }

    @Override
    public void layoutContent(int width, int height) {
        scroll.layout(0, 0, width, scroll.getMeasuredHeight());
    }
}
