/*
 * Parcelable creator for CastDevice. createFromParcel reads the parcel's header-prefixed fields
 * into locals chosen by field id, checks that reading stopped exactly at the object's end, and
 * passes all sixteen values to the CastDevice constructor. newArray supplies the typed array that
 * the framework asks for.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

/**
 * Rebuilds a CastDevice from a parcel of numbered fields, which may arrive in any order.
 */
public final class CastDeviceCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        // The array must be CastDevice[], not Object[], so callers can cast the result to the
        // element type.
        return new CastDevice[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The loop below reads field headers until the parcel position reaches end.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Fields absent from the parcel keep these defaults: null, 0 or false.
        String stringField2 = null;
        String stringField3 = null;
        String stringField4 = null;
        String stringField5 = null;
        String stringField6 = null;
        String stringField11 = null;
        String stringField12 = null;
        byte[] bytesField15 = null;
        String stringField14 = null;
        ArrayList listField8 = null;
        String stringField16 = null;
        int intField7 = 0;
        int intField9 = 0;
        int intField13 = 0;
        // Field 10 defaults to -1 when absent from the parcel.
        int intField10 = -1;
        boolean boolField17 = false;
        // If a field id appears twice, the later value overwrites the earlier one.
        while (parcel.dataPosition() < end) {
            // Each header holds a field id together with the size of that field's data; the id
            // chooses the reader below, and the size lets skipUnknownField step over fields it
            // does not know.
            int header = SafeParcelReader.readHeader(parcel);
            // getFieldId pulls only the id out of the header; the size stays in the header for the
            // reader that is called with it.
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    stringField2 = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    stringField3 = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    stringField4 = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    stringField5 = SafeParcelReader.createString(parcel, header);
                    break;
                case 6:
                    stringField6 = SafeParcelReader.createString(parcel, header);
                    break;
                case 7:
                    // Fields 7, 9, 10 and 13 are plain ints, each read by readInt using the same
                    // header.
                    intField7 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 8:
                    // Field 8 is a typed list built element by element with WebImage.CREATOR, so
                    // every element is a WebImage.
                    listField8 = SafeParcelReader.createTypedList(parcel, header, WebImage.CREATOR);
                    break;
                case 9:
                    intField9 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 10:
                    intField10 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 11:
                    stringField11 = SafeParcelReader.createString(parcel, header);
                    break;
                case 12:
                    stringField12 = SafeParcelReader.createString(parcel, header);
                    break;
                case 13:
                    intField13 = SafeParcelReader.readInt(parcel, header);
                    break;
                case 14:
                    stringField14 = SafeParcelReader.createString(parcel, header);
                    break;
                case 15:
                    // Field 15 is read as a raw byte array and passed on to CastDevice without
                    // being looked at here.
                    bytesField15 = SafeParcelReader.createByteArray(parcel, header);
                    break;
                case 16:
                    stringField16 = SafeParcelReader.createString(parcel, header);
                    break;
                case 17:
                    // Field 17 is the only boolean and is read as one, not as an int.
                    boolField17 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                // Any id not listed above, field 1 included, takes this branch and is not assigned
                // to any local.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Checks that the parcel position equals end and throws otherwise, so a field whose size
        // was misreported fails here instead of producing a device built from shifted data.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow field-number order 2 to 17; keep this order in step with the CastDevice
        // constructor.
        return new CastDevice(stringField2, stringField3, stringField4, stringField5, stringField6, intField7, listField8, intField9, intField10, stringField11, stringField12, intField13, stringField14, bytesField15, stringField16, boolField17);
    }
}
