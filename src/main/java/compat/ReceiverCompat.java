package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/** Registers receivers with the export flag where the platform has it (API 33+). */
public final class ReceiverCompat {
    private ReceiverCompat() {}

    public static Intent registerReceiver(Context ctx, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= 33) return ctx.registerReceiver(receiver, filter, flags);
        return ctx.registerReceiver(receiver, filter);
    }
}
