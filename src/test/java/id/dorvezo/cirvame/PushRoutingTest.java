/*
 * Drives the messaging service with data-only push messages under Robolectric. It checks, through
 * the shadow notification manager, which notification tag and id each message type leaves behind.
 * Each test starts with a hidden main activity and a null plugin bridge, then builds a new service
 * whose onMessageReceived is called directly by the push helper. The inline-reply test also needs
 * the local stub server: it reads the server's post log and runs the main looper until background
 * work posts back.
 */
package id.dorvezo.cirvame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {
    private CirvaMessagingService service;
    private ShadowNotificationManager nm;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // These static fields keep their values across tests in the same JVM, so each test resets
        // them here; a visible flag left set by another test would stop message notifications from
        // showing.
        MainActivity.visible = false;
        PushNotificationsPlugin.staticBridge = null;
        service = Robolectric.buildService(CirvaMessagingService.class).create().get();
        nm = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Arguments must come in key/value pairs, e.g. push("type", "call_end", "call_id", "78") adds
     * two data entries; a lone trailing key would index past the array.
     */
    private void push(String... pairs) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm");
        for (int i = 0; i < pairs.length; i += 2) b.addData(pairs[i], pairs[i + 1]);
        service.onMessageReceived(b.build());
    }

    @Test
    public void routesEachTypeToItsNotifier() {
        push("type", "call", "title", "Sari", "call_id", "77", "url", "/chat/call/77");
        assertNotNull(nm.getNotification(null, CallNotifier.NOTIFICATION_ID));
        // An end for a different call (78 while 77 rings) must leave the ringing notification;
        // only the matching call_id cancels it.
        push("type", "call_end", "call_id", "78");
        assertNotNull("another call's end keeps ringing", nm.getNotification(null, CallNotifier.NOTIFICATION_ID));
        push("type", "call_end", "call_id", "77");
        assertNull(nm.getNotification(null, CallNotifier.NOTIFICATION_ID));

        // Missed-call notifications are tagged "cb:" plus the peer id and share CallbackNotifier's
        // id, so each peer gets its own slot.
        push("type", "missed", "title", "Tak terjawab", "peer_id", "5", "url", "/cirva-messenger?with=5");
        assertNotNull(nm.getNotification("cb:5", CallbackNotifier.NOTIFY_ID));
        push("type", "air", "air_id", "a1", "name", "Sari", "title", "Air", "url", "/chat/air/a1");
        assertNotNull(nm.getNotification(null, AirNotifier.NOTIFICATION_ID));

        // A type that no notifier handles is expected to reach the push plugin as the very same
        // object, checked by identity with assertSame.
        RemoteMessage other = new RemoteMessage.Builder("sender@fcm").addData("type", "promo").build();
        service.onMessageReceived(other);
        assertSame(other, PushNotificationsPlugin.lastMessage);
    }

    @Test
    public void visibleAppOnlyGetsCallbacks() {
        // With the app in front, message and missed pushes must post nothing (size stays 0), while
        // a callback push still shows.
        MainActivity.visible = true;
        push("type", "message", "title", "Sari", "body", "hai", "url", "/cirva-messenger?with=42");
        push("type", "missed", "title", "Tak terjawab", "peer_id", "5");
        assertEquals(0, nm.size());
        push("type", "callback", "title", "Sari aktif", "peer_id", "6");
        assertNotNull(nm.getNotification("cb:6", CallbackNotifier.NOTIFY_ID));
    }

    @Test
    public void messagesStackPerThreadAndCountTotal() {
        push("type", "message", "title", "Sari", "body", "hai", "url", "/cirva-messenger?with=42");
        push("type", "message", "title", "Sari", "body", "apa kabar", "url", "/cirva-messenger?with=42");
        push("type", "message", "title", "Grup", "body", "halo", "url", "/cirva-messenger?group=7");
        // Messages are tagged "m:" plus their url and use id 7100. Two posts to one url leave one
        // notification with the latest body and number 2, and the group url gets its own, so the
        // stored unread total counts all three.
        Notification n = nm.getNotification("m:/cirva-messenger?with=42", 7100);
        assertEquals("Sari", n.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("apa kabar", n.extras.getString(NotificationCompat.EXTRA_TEXT));
        assertEquals(2, n.number);
        assertEquals("Balas", n.actions[0].title.toString());
        assertEquals(3, Ui.prefs(ctx).getInt("unread_total", 0));
        // replyPath is expected to reject a with= value that is not purely digits, such as "42a".
        assertNull("a url without thread id gives no reply action",
                MessageNotifier.replyPath("/cirva-messenger?with=42a"));
    }

    @Test
    public void inlineReplyReachesThreadSendAndClearsThread() throws Exception {
        // login starts the stub if needed; before records the log length so that await only scans
        // posts made after this point.
        Stub.login();
        int before = Stub.log().length();
        push("type", "message", "title", "Sari", "body", "hai", "url", "/cirva-messenger?with=42");
        Intent reply = new Intent(ctx, ReplyReceiver.class).setAction(MessageNotifier.ACTION_REPLY)
                .putExtra(MessageNotifier.EXTRA_TAG, "m:/cirva-messenger?with=42")
                .putExtra(MessageNotifier.EXTRA_PATH, "/chat/42/send")
                .putExtra(MessageNotifier.EXTRA_TITLE, "Sari");
        Bundle typed = new Bundle();
        typed.putCharSequence(MessageNotifier.KEY_TEXT, " oke ");
        // Attaches the typed text as a RemoteInput result, the way the system fills a reply
        // intent; the spaces around it check that the posted body is trimmed to "oke".
        RemoteInput.addResultsToIntent(new RemoteInput[]{
                new RemoteInput.Builder(MessageNotifier.KEY_TEXT).build()}, reply, typed);
        ctx.sendBroadcast(reply);
        assertEquals("{\"body\":\"oke\"}", Stub.await(before,
                e -> e.optString("path").equals("/chat/42/send")).getString("body"));
        // Sending and cancelling finish off the main thread, so the test waits for the thread's
        // notification to disappear before expecting the unread total to be reset to 0.
        Stub.until(() -> nm.getNotification("m:/cirva-messenger?with=42", 7100) == null);
        assertEquals(0, Ui.prefs(ctx).getInt("unread_total", -1));

        // A message with no url is tagged "m:" plus its title, and this reply intent carries no
        // path; the test expects the thread to be shown again with an empty message-url extra and
        // still a reply action.
        push("type", "message", "title", "Budi", "body", "hai");
        ctx.sendBroadcast(new Intent(ctx, ReplyReceiver.class).setAction(MessageNotifier.ACTION_REPLY)
                .putExtra(MessageNotifier.EXTRA_TAG, "m:Budi").putExtra(MessageNotifier.EXTRA_TITLE, "Budi"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification failed = nm.getNotification("m:Budi", 7100);
        assertEquals("", shadowOf(failed.contentIntent).getSavedIntent().getStringExtra(MessageNotifier.EXTRA_MSG_URL));
        assertEquals("a thread without url keeps its reply action", "Balas", failed.actions[0].title.toString());
    }
}
