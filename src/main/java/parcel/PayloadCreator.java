package parcel;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

public final class PayloadCreator implements Parcelable.Creator {

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int objectEnd = ParcelReader.readObjectEnd(parcel);
        int firstInt = 0;
        int fourthInt = 0;
        int thirdInt = 0;
        Uri uri = null;
        while (parcel.dataPosition() < objectEnd) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.readFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            ParcelReader.skipField(parcel, header);
                        } else {
                            fourthInt = ParcelReader.readInt(parcel, header);
                        }
                    } else {
                        thirdInt = ParcelReader.readInt(parcel, header);
                    }
                } else {
                    uri = ParcelReader.readParcelable(parcel, header, Uri.CREATOR);
                }
            } else {
                firstInt = ParcelReader.readInt(parcel, header);
            }
        }
        ParcelReader.finishObject(parcel, objectEnd);
        return new PayloadResult(firstInt, uri, thirdInt, fourthInt);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new PayloadResult[size];
    }
}
