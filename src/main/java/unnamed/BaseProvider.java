/*
 * Base for file-only content providers. It initialises the app's globals when the provider is
 * created and answers every table call with null or 0.
 */
package unnamed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Provider that serves files only: the table operations find and change nothing.
 */
public abstract class BaseProvider extends ContentProvider {
    /** The process may start for a provider alone: the app's state is set up here too. */
    @Override public boolean onCreate() {
        AppGlobals.init(getContext());
        // Returning true reports that the provider has loaded.
        return true;
    }
    /**
     * No rows: a query always returns null rather than an empty cursor.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
