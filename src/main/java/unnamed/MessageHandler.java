/*
 * Routes integer-coded messages on a looper thread to UI, playback, sleep-timer and dialog
 * actions. It also filters media-button intents before handing them to Log.handleMediaKey. Other
 * code reaches the handler through the static instance; sendToHandler, for example, wraps an event
 * id as code 1. dispatchMessage runs every message through handleMessageCode inside a catch-all,
 * so a failing case is reported rather than thrown out of the looper. Some cases re-queue their
 * own code to form polling loops (15, 26), and others check hasMessages to collapse bursts (0,
 * 27).
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Toast;

import mdmt.sabp.free.MainActivity;
import mdmt.sabp.free.R;

public final class MessageHandler extends BaseHandler {

  /**
   * Taken from the constructing thread's Looper, so the handler has to be created on a thread that
   * already has one.
   */
  public final MessageQueue messageQueue = Looper.myQueue();
  public static MessageHandler instance;

  /**
   * Null intents, missing key events and non-media keys are dropped. With feature 10 off, a key is
   * forwarded only in two cases: some MainActivity is active, or a current engine exists that is
   * playing or has a playState other than 0 and 40. With the feature on, every media key is
   * forwarded.
   */
  public static void dispatchMediaKey(Intent intent) {
    if (intent != null) {
      KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
      if (event == null || !UiEvents.isMediaKey(event)) return;
      int keyCode = event.getKeyCode();
      if (!Features.isEnabled(10)) {
        MainActivity[] activities = MainActivity.instances;
        boolean foregroundActive = false;
        for (MainActivity activity : activities) {
          if (activity.active) {
            foregroundActive = true;
            break;
          }
        }
        if (!foregroundActive) {
          PlaybackEngine engine = PlaybackEngine.current;
          boolean isPlaying = false;
          if (engine != null) {
            if (!PlaybackEngine.playing) {
              int playState = PlaybackEngine.playState;
              if (playState != 0 && playState != 40) isPlaying = true;
            }
            else
              isPlaying = true;
          }
          if (!isPlaying) return;
        }
      }
      Log.handleMediaKey(keyCode);
    }
  }

  public static void sendToHandler(int what, Object obj) {
    // Requires instance to be set. The event id travels as arg1, and case 1 hands it to
    // UiEvents.post.
    instance.sendNow(1, what, 0, obj);
  }

  public final void handleMessageCode(Message msg) {
    switch (msg.what) {
      case 1:
        UiEvents.post(msg.arg1, msg.obj);
        break;
      case 2:
        Object[] imgObject = (Object[]) msg.obj;
        View parentView = (View) imgObject[0];
        Bitmap bitmap = (Bitmap) imgObject[1];
        if (bitmap != null) {
          ImageViewerPage viewer = (ImageViewerPage) PageFactory.create(5, parentView, true);
          viewer.mode = 1;
          viewer.bitmap = bitmap;
          UiEvents.hostOf(viewer).open(viewer, true);
        } else {
          AppGlobals.showToastResource(R.string.toast_img_viewer_error, Toast.LENGTH_LONG);
        }
        break;
      case 0:
        // Only the last of a burst of code-0 messages runs the cleanup; while another is still
        // queued, this one is skipped.
        if (!hasMessages(0)) {
          Cleanup.perform();
        }
        break;
      case 5:
        PlaybackEngine engine = PlaybackEngine.current;
        if (engine != null) {
          int seekTo = msg.arg1;
          // A negative arg1 means no seek and no cleanup.
          if (seekTo >= 0) {
            engine.seekTo(seekTo);
            Cleanup.perform();
          }
        }
        break;
      case 15:
        PlaybackEngine scheduledEngine = (PlaybackEngine) msg.obj;
        // The message re-queues itself with the same engine, so the periodic notification refresh
        // stops once another engine becomes current.
        if (scheduledEngine == PlaybackEngine.current) {
          if (PlaybackEngine.playing)
            Notifier.update(false);
          sendDelayed(15, 0, 0, scheduledEngine, 300000);
        }
        break;
      case 6:
        AppGlobals.showToastResource(msg.arg1, msg.arg2);
        break;
      case 8:
        RssLogoView rssLogo = (RssLogoView) msg.obj;
        rssLogo.flags |= 1;
        rssLogo.invalidate();
        break;
      case 10:
        TitleView titleView = (TitleView) msg.obj;
        int bufferedProgress;
        ViewParent parent = titleView.getParent();
        if (parent != null) {
          // Drops stale progress: the view must still be attached and its token must equal arg2.
          // Nothing is redrawn when the value is unchanged.
          if (titleView.token == msg.arg2) {
            bufferedProgress = msg.arg1;
            if (titleView.bufferedProgress != bufferedProgress) {
              titleView.bufferedProgress = bufferedProgress;
              titleView.invalidate();
              View progressView = titleView.progressView;
              if (progressView != null) {
                progressView.invalidate();
              }
            }
          }
        }
        break;
      case 11:
        Log.onTimerTick();
        break;
      case 19:
        Object[] bookPair = (Object[]) msg.obj;
        Folder folder = (Folder) bookPair[0];
        Episode[] chapters = (Episode[]) bookPair[1];
        folder.setEpisodes(chapters);
        break;
      case 18:
        Object[] pbParams = (Object[]) msg.obj;
        PlaybackEngine targetEngine = (PlaybackEngine) pbParams[0];
        targetEngine.nextBook = (Book) pbParams[1];
        break;
      case 16:
        CacheEntry cache = (CacheEntry) msg.obj;
        CacheDialog.pending = cache;
        DialogRow.show((View) cache.value, 8, null, null);
        break;
      case 22:
        // Clearing pauseTime first makes a repeated code 22 a no-op until a new pause time is set.
        // Feature 9 picks pause argument 3 over 25.
        if (Log.pauseTime != 0) {
          Log.pauseTime = 0;
          if (PlaybackEngine.isPlaying() && !Log.pauseHeld) {
            PlaybackEngine engine1 = PlaybackEngine.current;
            engine1.pause(Features.isEnabled(9) ? 3 : 25);
            Registry.instance.notifyChanged(0);
            StateReporter.report(engine1);
          }
          Log.updateSchedule();
        }
        break;
      case 23:
        Log.stopTime = 0;
        Log.stopDelay = 0;
        if (PlaybackEngine.isPlaying() && !Log.stopHeld) {
          PlaybackEngine.current.pause(25);
          Registry.instance.notifyChanged(0);
        }
        Log.updateSchedule();
        break;
      case 24:
        Log.setSchedule(msg.arg1 != 0, true);
        break;
      case 25:
        Log.scheduleTime = 0;
        if (!Log.isScheduleRunning()) {
          Log.stopSchedule();
        }
        else {
          Log.startSchedule();
          Log.updateSchedule();
        }
        break;
      case 26:
        DownloadView dialog = (DownloadView) msg.obj;
        if (dialog.dialog.isShowing()) {
          // Re-queued before refreshing, so a refresh that throws still leaves the 200-delay
          // polling running for as long as the dialog shows.
          MessageHandler.instance.sendDelayed(26, 0, 0, dialog, 200);
          try {
            dialog.refreshProgress();
          } catch (Exception e) {
            Log.report(e);
          }
        }
        break;
      case 27:
        UiEvents.post(20, null);
        // A second queued 27 is replaced by one delayed by 1000, so a burst yields one event now
        // and at most one more later.
        if (hasMessages(27)) {
          removeMessages(27);
          sendDelayed(27, 0, 0, null, 1000);
        }
        break;
    }
  }

  @Override
  public final void dispatchMessage(Message msg) {
    try {
      handleMessageCode(msg);
    } catch (Throwable t) {
      Log.report(t);
    }
  }

}
