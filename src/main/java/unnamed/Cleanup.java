/*
 * Splits a refresh into a queued request and the work itself, which is
 * MediaSessionController.refresh.
 */
package unnamed;

/**
 * Coalesced refresh of the notification, session and widgets: refresh() queues MessageHandler
 * message 0, and perform() runs for the last one queued.
 */
public final class Cleanup {
    public static void perform() {
        MediaSessionController.refresh();
    }

    public static void refresh() {
        MessageHandler.instance.sendNow(0, 0, 0, null);
    }
}
