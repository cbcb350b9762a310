/*
 * Builds a dialog page reporting an unexpected process death, with an open-settings button and a
 * checkbox backed by feature flag 12. configureDialog creates the rows and must run before
 * measuring or layout. Those steps stack the rows as message, button, then checkbox, with 8dp
 * gaps.
 */
package unnamed;

import android.view.View;

import mdmt.sabp.free.R;

public final class ProcessDeathPage extends BaseCustomView {
  public TextButton actionButton;
  public ProgressBar messageView;
  public CheckRow dontShowAgainRow;

  @Override
  public final void layoutContent(int width, int height) {
    ProgressBar messageRow = messageView;
    LayoutUtils.place(messageRow, 0, 0);
    int padding = (int) (LayoutUtils.density * 8.0F);
    TextButton actionRow = actionButton;
    LayoutUtils.placeBelow(actionRow, messageRow, padding);
    CheckRow toggleRow = dontShowAgainRow;
    LayoutUtils.placeBelow(toggleRow, actionRow, padding);
  }

  @Override
  public final void measureContent(int width, int height, int contentWidth, int contentHeight) {
    int padding = (int) (LayoutUtils.density * 8.0F);
    ProgressBar messageRow = messageView;
    messageRow.measure(contentWidth, 0);
    TextButton actionRow = actionButton;
    actionRow.measure(contentWidth, 0);
    CheckRow toggleRow = dontShowAgainRow;
    toggleRow.measure(contentWidth, 0);
    // The incoming contentHeight is overwritten. The total is the message, button and checkbox
    // heights plus two 8dp gaps; at density 2 the gaps add 32 px.
    contentHeight = padding + messageRow.getMeasuredHeight() + padding +
        toggleRow.getMeasuredHeight();
    setMeasuredDimension(width, contentHeight + actionRow.getMeasuredHeight());
  }

  @Override
  public final boolean configureDialog(DialogRow dialog) {
    ProgressBar messageRow = new ProgressBar(this, 18.0F, -1);
    messageRow.setText(R.string.d_unexpected_process_death);
    addRow(messageRow);
    messageView =  messageRow;

    TextButton actionRow = new TextButton(R.string.open_settings, this);
    actionButton = actionRow;

    CheckRow toggleRow = new CheckRow(this, R.string.dont_show_this_msg_again);
    // The checkbox starts from stored flag 12, which setDontShowAgain writes back.
    toggleRow.checkBox.setChecked(Features.isEnabled(12));
    dontShowAgainRow = toggleRow;

    verticalPadding = 8;
    horizontalPadding = 8;
    // Touching outside must not dismiss the notice.
    dialog.setCanceledOnTouchOutside(false);
    return true;
  }

  @Override
  public final void setDontShowAgain(boolean checked) {
    Features.setEnabled(12, checked);
  }

  @Override
  public final void onEvent(int type, Object data) {
    // Only event type 30 does anything; it opens system settings.
    if (type == 30) {
      SystemSettings.open();
    }
  }

  public ProcessDeathPage(View v) {
    super(v);
  }

}
