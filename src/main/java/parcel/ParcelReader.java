package parcel;

import android.os.Parcel;
import android.os.Parcelable;

/** Reads what ParcelWriter wrote; unknown fields are skipped by their length. */
public final class ParcelReader {
    private ParcelReader() {}

    /** Returns the end position of the object that starts here. */
    public static int beginObject(Parcel parcel) {
        int length = parcel.readInt();
        return parcel.dataPosition() + length;
    }

    /** Reads field `field` of the object ending at `end` as a parcelable, or null. */
    public static <T extends Parcelable> T readParcelable(Parcel parcel, int end, int field,
                                                          Parcelable.Creator<T> creator) {
        T value = null;
        while (parcel.dataPosition() < end) {
            int number = parcel.readInt();
            int length = parcel.readInt();
            int next = parcel.dataPosition() + length;
            if (number == field && length > 0) value = creator.createFromParcel(parcel);
            parcel.setDataPosition(next);
        }
        return value;
    }
}
