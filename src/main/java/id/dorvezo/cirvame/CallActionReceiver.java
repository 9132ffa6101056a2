/*
 * A matching "later" action only cancels the air notification. Every other action counts as a
 * decline: the receiver goes async, cancels the call notification, and hands pending.finish to the
 * rejecter as its completion callback.
 */
package id.dorvezo.cirvame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles the air notification's "later" action and the call notification's decline action. */
public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("id.dorvezo.cirvame.AIR_LATER".equals(intent.getAction())) {
            AirNotifier.cancel(context);
            return;
        }
        PendingResult pending = goAsync();
        String call = intent.getStringExtra(CallNotifier.EXTRA_CALL_ID);
        CallNotifier.cancel(context);
        CallRejecter.reject(context, call, pending::finish);
    }
}
