/*
 * When kind is 2, opens the system document picker to create a new plain-text file, with the
 * pending export name as the suggested title; MainActivity gets the answer under request code 0.
 * Any other kind does nothing.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import mdmt.sabp.free.MainActivity;

/**
 * What a page's ActionPanel does. Kind 2, the one in use: ask for a new text document named
 * ExportBookmarksPage.pendingFileName; the answer comes back as request 0 (event 100).
 */
public final class PageAction {
    public final View page;
    public final int kind;

    public PageAction(View page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    public final void run() {
        if (kind != 2) return;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, ExportBookmarksPage.pendingFileName);
        ((MainActivity) page.getContext()).startActivityForResult(intent, 0);
    }
}
