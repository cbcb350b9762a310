/*
 * A button that runs its page's action when tapped.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * The button of a page that runs its PageAction; it shows the name of what it makes (the export's
 * file name) and adds itself to its page.
 */
public final class ActionPanel extends Button implements View.OnClickListener {
    public final PageAction action;

    public ActionPanel(PageAction action, View parent) {
        super(parent.getContext());
        this.action = action;
        // The label is read once here, so ExportBookmarksPage.pendingFileName must be set before
        // the panel is built, as Credit.openExport does before it opens dialog 9.
        setText(ExportBookmarksPage.pendingFileName);
        setOnClickListener(this);
        ((ViewGroup) parent).addView(this);
    }

    @Override
    public void onClick(View v) {
        action.run();
    }
}
