/*
 * Host stand-in for the device's bitmap memory layout: Android keeps ARGB_8888 pixels in R, G, B, A
 * byte order, while the host's Skia under Robolectric may keep B, G, R, A. Bytes of an ARGB_8888
 * bitmap copied into a ByteBuffer are put in Android's order; everything else is Robolectric's
 * native bitmap.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@Implements(value = Bitmap.class, minSdk = Build.VERSION_CODES.O, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowHostBitmap extends ShadowNativeBitmap {

    private static Boolean sHostKeepsBgra;

    @RealObject
    private Bitmap realBitmap;

    private static boolean hostKeepsBgra() {
        if (sHostKeepsBgra == null) {
            Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            probe.eraseColor(Color.RED);
            ByteBuffer bytes = ByteBuffer.allocate(4);
            reflector(BitmapReflector.class, probe).copyPixelsToBuffer(bytes);
            sHostKeepsBgra = bytes.get(0) == 0;
        }
        return sHostKeepsBgra;
    }

    @Implementation
    protected void copyPixelsToBuffer(Buffer dst) {
        int start = dst.position();
        reflector(BitmapReflector.class, realBitmap).copyPixelsToBuffer(dst);
        if (dst instanceof ByteBuffer && realBitmap.getConfig() == Bitmap.Config.ARGB_8888 && hostKeepsBgra()) {
            ByteBuffer bytes = (ByteBuffer) dst;
            for (int i = start; i + 3 < dst.position(); i += 4) {
                byte blue = bytes.get(i);
                bytes.put(i, bytes.get(i + 2));
                bytes.put(i + 2, blue);
            }
        }
    }

    @ForType(Bitmap.class)
    interface BitmapReflector {
        @Direct
        void copyPixelsToBuffer(Buffer dst);
    }
}
