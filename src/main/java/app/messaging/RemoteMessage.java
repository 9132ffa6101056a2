/*
 * Wraps a received Intent and reads message metadata from its extras. When parcelled it writes
 * only that Intent, as field 1, and it is rebuilt through RemoteMessageCreator.
 */
package app.messaging;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Pesan yang membungkus Intent yang diterima.
 */
public final class RemoteMessage extends AbstractSafeParcelable {
    public static final Parcelable.Creator<RemoteMessage> CREATOR = new RemoteMessageCreator();

    final Intent intent;

    public RemoteMessage(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    /**
     * Prefers the "google.message_id" extra and falls back to "message_id". It returns null if
     * neither extra is present.
     */
    public String getMessageId() {
        String messageId = intent.getStringExtra("google.message_id");
        if (messageId == null) {
            messageId = intent.getStringExtra("message_id");
        }
        return messageId;
    }

    final Integer getProductId() {
        // hasExtra is checked first, so a missing id gives null rather than the default of 0.
        if (intent.hasExtra("google.product_id")) {
            return intent.getIntExtra("google.product_id", 0);
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeParcelable(parcel, 1, intent, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
