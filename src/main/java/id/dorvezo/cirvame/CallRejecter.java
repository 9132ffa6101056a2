/*
 * Asks the server to end a call on a background thread and always runs an optional callback
 * afterwards.
 */
package id.dorvezo.cirvame;

import android.content.Context;

/**
 * Mengakhiri panggilan lewat POST /chat/calls/{id}/end di thread latar.
 */
final class CallRejecter {
    private CallRejecter() {}

    /** onFinished selalu dijalankan, apa pun hasilnya. */
    static void reject(Context context, String callId, Runnable onFinished) {
        Context appContext = context.getApplicationContext();
        // Ids must be 1 to 12 digits; an empty id from the call screen skips the request.
        if (callId == null || !callId.matches("\\d{1,12}")) {
            if (onFinished != null) onFinished.run();
            return;
        }
        // Runs off the caller's thread so the UI is not blocked.
        new Thread(() -> {
            try {
                ServerClient.post(appContext, "/chat/calls/" + callId + "/end", "{}");
            } catch (Exception ignored) {
                // kegagalan diabaikan
            } finally {
                if (onFinished != null) onFinished.run();
            }
        }, "cirva-call-reject").start();
    }
}
