package app.messaging;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import parcel.ParcelReader;

/** Rebuilds a RemoteMessage from the Intent that it wrote as field 1. */
final class RemoteMessageCreator implements Parcelable.Creator<RemoteMessage> {
    @Override
    public RemoteMessage createFromParcel(Parcel parcel) {
        int end = ParcelReader.beginObject(parcel);
        return new RemoteMessage(ParcelReader.readParcelable(parcel, end, 1, Intent.CREATOR));
    }

    @Override
    public RemoteMessage[] newArray(int size) {
        return new RemoteMessage[size];
    }
}
