package d3;

import com.google.android.gms.cast.h_2;

import x2.y0_2;

public interface r_2 {

    h_2 a(y0_2 options);

}
