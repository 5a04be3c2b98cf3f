package image.listeners;

import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.backends.pipeline.info.ImageOriginUtils;
import com.facebook.imagepipeline.listener.BaseRequestListener;

/**
 * Tells the origin listener where a request's image came from, under the controller id in config:
 * a request whose last producer is "NetworkFetchProducer" reports ImageOrigin.NETWORK.
 */
public final class ImageListener extends BaseRequestListener {
    public String config;
    public final ImageOriginListener originListener;

    public ImageListener(String config, ImageOriginListener originListener) {
        this.config = config;
        this.originListener = originListener;
    }

    @Override
    public void onUltimateProducerReached(String requestId, String producerName, boolean successful) {
        originListener.onImageLoaded(config, ImageOriginUtils.mapProducerNameToImageOrigin(producerName), successful, producerName);
    }
}
