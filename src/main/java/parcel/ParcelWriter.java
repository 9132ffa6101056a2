package parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes an object as a length-prefixed run of fields: beginObject leaves room for the length,
 * each field is its number and its own length before its value, and finishObject fills in the
 * length. ParcelReader reads it back.
 */
public final class ParcelWriter {
    private ParcelWriter() {}

    public static int beginObject(Parcel parcel) {
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static void finishObject(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static void writeParcelable(Parcel parcel, int field, Parcelable value, int flags,
                                       boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                parcel.writeInt(field);
                parcel.writeInt(0);
            }
            return;
        }
        parcel.writeInt(field);
        int start = beginObject(parcel);
        value.writeToParcel(parcel, flags);
        finishObject(parcel, start);
    }
}
