// Stand-in for WebImage of Google Play services (base), whose constructor taking the parcel's
// version is not public: holds the four values PayloadCreator reads.
package parcel;

import android.net.Uri;

public final class WebImageData {
    public final int version;
    public final Uri url;
    public final int width;
    public final int height;

    public WebImageData(int version, Uri url, int width, int height) {
        this.version = version;
        this.url = url;
        this.width = width;
        this.height = height;
    }
}
