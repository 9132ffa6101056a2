/*
 * When run, fails a pending task with IOException("TIMEOUT") and logs "No response" under the tag
 * "Rpc".
 */
package app.messaging;

import android.util.Log;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;

public final class TimeoutRunnable implements Runnable {
    public final TaskCompletionSource<?> task;

    public TimeoutRunnable(TaskCompletionSource<?> taskCompletionSource) {
        this.task = taskCompletionSource;
    }

    @Override
    public final void run() {
        IOException exception = new IOException("TIMEOUT");
        // The warning is logged only when trySetException returns true, so a task this call does
        // not settle produces no log.
        if (this.task.trySetException(exception)) {
            Log.w("Rpc", "No response");
        }
    }
}
