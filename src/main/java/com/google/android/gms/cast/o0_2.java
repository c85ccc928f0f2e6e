package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Rebuilds a CastDevice from a parcel of numbered fields, which may arrive in any order.
 */
public final class o0_2 implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        // The array must be CastDevice[], not Object[], so callers can cast the result to the
        // element type.
        return new CastDevice[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The loop below reads field headers until the parcel position reaches end.
        int end = i5.b_2.A(parcel);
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
            int header = i5.b_2.s(parcel);
            switch (i5.b_2.l(header)) {
                case 2:
                    stringField2 = i5.b_2.f(parcel, header);
                    break;
                case 3:
                    stringField3 = i5.b_2.f(parcel, header);
                    break;
                case 4:
                    stringField4 = i5.b_2.f(parcel, header);
                    break;
                case 5:
                    stringField5 = i5.b_2.f(parcel, header);
                    break;
                case 6:
                    stringField6 = i5.b_2.f(parcel, header);
                    break;
                case 7:
                    intField7 = i5.b_2.u(parcel, header);
                    break;
                case 8:
                    listField8 = i5.b_2.j(parcel, header, g5.a_2.CREATOR);
                    break;
                case 9:
                    intField9 = i5.b_2.u(parcel, header);
                    break;
                case 10:
                    intField10 = i5.b_2.u(parcel, header);
                    break;
                case 11:
                    stringField11 = i5.b_2.f(parcel, header);
                    break;
                case 12:
                    stringField12 = i5.b_2.f(parcel, header);
                    break;
                case 13:
                    intField13 = i5.b_2.u(parcel, header);
                    break;
                case 14:
                    stringField14 = i5.b_2.f(parcel, header);
                    break;
                case 15:
                    bytesField15 = i5.b_2.b(parcel, header);
                    break;
                case 16:
                    stringField16 = i5.b_2.f(parcel, header);
                    break;
                case 17:
                    boolField17 = i5.b_2.m(parcel, header);
                    break;
                // Any id not listed above, field 1 included, takes this branch and is not assigned
                // to any local.
                default:
                    i5.b_2.z(parcel, header);
                    break;
            }
        }
        i5.b_2.k(parcel, end);
        // Arguments follow field-number order 2 to 17; keep this order in step with the CastDevice
        // constructor.
        return new CastDevice(stringField2, stringField3, stringField4, stringField5, stringField6, intField7, listField8, intField9, intField10, stringField11, stringField12, intField13, stringField14, bytesField15, stringField16, boolField17);
    }
}
