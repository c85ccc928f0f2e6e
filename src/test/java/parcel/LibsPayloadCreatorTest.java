/*
 * Checks that PayloadCreator reads a parcel written by WebImage into a WebImageData carrying its
 * version, URL, width and height.
 */
package parcel;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;
import android.os.Parcel;

import com.google.android.gms.common.images.WebImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibsPayloadCreatorTest {

    @Test
    public void readsWebImageParcel() {
        Parcel p = Parcel.obtain();
        new WebImage(Uri.parse("https://example.com/cover.jpg"), 320, 240).writeToParcel(p, 0);
        p.setDataPosition(0);

        WebImageData image = (WebImageData) new PayloadCreator().createFromParcel(p);
        assertEquals(1, image.version);
        assertEquals(Uri.parse("https://example.com/cover.jpg"), image.url);
        assertEquals(320, image.width);
        assertEquals(240, image.height);
        // Position equal to size shows that every field of the written object was consumed.
        assertEquals(p.dataSize(), p.dataPosition());
    }
}
