/*
 * Shows the pending cache entry's key as text with a single OK button, sized to fit that text.
 */
package unnamed;

import android.view.View;

/**
 * Dialog 8: a notice about a cache entry, CacheDialog.pending (its key is the text, its value the
 * view the dialog opens over). MessageHandler's message 16 opens it.
 */
public final class CacheDialog extends BaseCustomView {
    public static CacheEntry pending;
    public ProgressBar message;

    public CacheDialog(View parent) {
        super(parent);
        horizontalPadding = 8;
        verticalPadding = 8;
    }

    @Override
    public boolean configureDialog(DialogRow dialog) {
        CacheEntry entry = pending;
        // Returning false makes DialogRow.show open nothing while no entry is pending.
        if (entry == null) return false;
        ProgressBar m = message = new ProgressBar(this, 18.0F, -1);
        // String.valueOf shows a null key as the text "null".
        m.setText(String.valueOf(entry.key));
        addRow(m);
        // The dialog is its own listener, so OK goes through DialogRow.onClick to saveValue and
        // then to dismiss.
        dialog.addButton(DialogRow.BUTTON_POSITIVE, android.R.string.ok, dialog);
        return true;
    }

    @Override
    public void measureContent(int width, int height, int widthSpec, int heightSpec) {
        message.measure(widthSpec, heightSpec);
        setMeasuredDimension(width, message.getMeasuredHeight());
    }

    @Override
    public void layoutContent(int width, int height) {
        LayoutUtils.place(message, 0, 0);
    }
}
