/*
 * Rebuilds a WebImageData from a SafeParcelable-format parcel by matching fields on their id (1
 * version, 2 Uri, 3 width, 4 height) in any order. Unknown ids are skipped, and fields that are
 * absent keep 0 or null.
 */
package parcel;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class PayloadCreator implements Parcelable.Creator {

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int objectEnd = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        int height = 0;
        int width = 0;
        Uri uri = null;
        // objectEnd from the header bounds the loop, so reading stops at the end of this object
        // rather than the end of the parcel.
        while (parcel.dataPosition() < objectEnd) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            SafeParcelReader.skipUnknownField(parcel, header);
                        } else {
                            height = SafeParcelReader.readInt(parcel, header);
                        }
                    } else {
                        width = SafeParcelReader.readInt(parcel, header);
                    }
                } else {
                    uri = SafeParcelReader.createParcelable(parcel, header, Uri.CREATOR);
                }
            } else {
                version = SafeParcelReader.readInt(parcel, header);
            }
        }
        // Fails if the field reads did not end exactly at objectEnd.
        SafeParcelReader.ensureAtEnd(parcel, objectEnd);
        return new WebImageData(version, uri, width, height);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new WebImageData[size];
    }
}
