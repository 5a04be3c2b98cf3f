package images;

import android.content.Context;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import java.io.File;

/**
 * Fresco's image pipeline for the headline images (SimpleDraweeView), with its disk cache under the
 * app's cache folder. Fresco's native code is left off: it keeps decoded images on the Java heap
 * and transcodes them in Java, so it runs where its .so files are not loaded.
 */
public final class ImageCache {
    private static final ImageCache instance = new ImageCache();

    public static void initialize(Context context, File cacheDir) {
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(context)
                .setMainDiskCacheConfig(DiskCacheConfig.newBuilder(context).setBaseDirectoryPath(cacheDir).build())
                .experiment().setNativeCodeDisabled(true)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .build();
        Fresco.initialize(context, config, null, false);
    }

    public static ImageCache getInstance() {
        return instance;
    }

    /** Frees the decoded and encoded images held in memory; the disk cache stays. */
    public void clear() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }
}
