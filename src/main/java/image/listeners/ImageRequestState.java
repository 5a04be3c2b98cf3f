/*
 * Per-request image perf state extending Fresco's ImagePerfState; its status starts at
 * ImageLoadStatus.UNKNOWN.
 */
package image.listeners;

import com.facebook.drawee.backends.pipeline.info.ImageLoadStatus;
import com.facebook.drawee.backends.pipeline.info.ImagePerfState;
import com.facebook.imagepipeline.image.ImageInfo;

public final class ImageRequestState extends ImagePerfState {
    public ImageInfo imageInfo;
    public Object image;
    public int status = ImageLoadStatus.UNKNOWN;

    /**
     * Clears only these three fields, leaving the superclass fields untouched.
     */
    public final void reset() {
        this.image = null;
        this.imageInfo = null;
        this.status = ImageLoadStatus.UNKNOWN;
    }

}
