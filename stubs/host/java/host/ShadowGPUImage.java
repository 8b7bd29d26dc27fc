/*
 * Host stand-in for GPUImage: it draws through OpenGL ES, which Robolectric lacks. The filter is
 * not applied; the photo comes back as an unchanged copy, so the code around it runs.
 */
package host;

import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

@Implements(GPUImage.class)
public class ShadowGPUImage {

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void setFilter(GPUImageFilter filter) {
    }

    @Implementation
    protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap.copy(bitmap.getConfig(), true);
    }
}
