/*
 * Handles the clear and reply actions from message notifications. Clear removes the thread through
 * MessageNotifier. Reply reads the typed text from RemoteInput, posts it to the chat path on a
 * background thread and reports the outcome through MessageNotifier.afterReply.
 */
package id.dorvezo.cirvame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import org.json.JSONObject;

/**
 * Membalas pesan atau membersihkan percakapan yang diminta lewat bilah pemberitahuan.
 */
public class ReplyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context ctx = context.getApplicationContext();
        final String tag = intent.getStringExtra(MessageNotifier.EXTRA_TAG);
        // Both actions need the thread tag, so an intent without it is ignored.
        if (tag == null) return;

        if (MessageNotifier.ACTION_CLEAR.equals(intent.getAction())) {
            MessageNotifier.clearThread(ctx, tag);
            return;
        }
        if (!MessageNotifier.ACTION_REPLY.equals(intent.getAction())) return;

        Bundle in = RemoteInput.getResultsFromIntent(intent);
        final CharSequence text = in == null ? null : in.getCharSequence(MessageNotifier.KEY_TEXT);
        final String path = intent.getStringExtra(MessageNotifier.EXTRA_PATH);
        final String title = intent.getStringExtra(MessageNotifier.EXTRA_TITLE);

        // Blank or missing text is reported as not sent without any network call.
        if (text == null || text.toString().trim().isEmpty()) {
            MessageNotifier.afterReply(ctx, tag, title, false);
            return;
        }

        // goAsync() keeps the broadcast alive while the thread runs; finish() releases it
        // afterwards.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            boolean sent = false;
            try {
                // Only paths like "/chat/42/send" or "/chat/groups/42/send" with a 1 to 12 digit
                // ID are posted. Any other path leaves sent false.
                if (path != null && path.matches("/chat/(groups/)?\\d{1,12}/send")) {
                    String body = new JSONObject().put("body", text.toString().trim()).toString();
                    int code = ServerClient.post(ctx, path, body);
                    // Any 2xx status counts as sent.
                    sent = code >= 200 && code < 300;
                }
            } catch (Exception ignored) {}
            MessageNotifier.afterReply(ctx, tag, title, sent);
            pending.finish();
        }, "cirva-msg-reply").start();
    }
}
