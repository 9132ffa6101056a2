package parcel;

import android.os.Parcelable;

/** Base of parcelables written with ParcelWriter. */
public abstract class ParcelableBase implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
