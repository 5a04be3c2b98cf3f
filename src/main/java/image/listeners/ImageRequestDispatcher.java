package image.listeners;

import android.graphics.Rect;

import com.facebook.common.time.AwakeTimeSinceBootClock;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import w3.i_2;
import w3.k_2;

/**
 * Listeners are notified only while enabled and while the listeners list is non-null and
 * non-empty.
 */
public final class ImageRequestDispatcher implements ImageRequestNotifier {
    public final d4.a_2 clock;
    public final j4.c_2 pipeline;
    public final ImageRequestState requestState;
    public final i_2<Boolean> enabledSupplier;
    public boolean enabled;

    public m4.a_2 lifecycleListener;
    public m4.b_2 originListener;
    public m4.c_2 visibilityListener;
    public s5.c_2 impressionListener;
    public ImageListener imageListener;

    public CopyOnWriteArrayList listeners;

    public ImageRequestDispatcher(AwakeTimeSinceBootClock clock,
                                  j4.c_2 imagePipeline) {
        this.clock = clock;
        this.pipeline = imagePipeline;
        this.requestState = new ImageRequestState();
        this.enabledSupplier = k_2.a;
    }

    /**
     * Helper listeners are created once and reused, so enabling again registers the same
     * instances. Only imageListener's config is refreshed from pipeline.h.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            if (lifecycleListener == null) {
                lifecycleListener = new m4.a_2(clock, requestState, this, enabledSupplier);
            }
            if (visibilityListener == null) {
                visibilityListener = new m4.c_2(clock, requestState);
            }
            if (originListener == null) {
                originListener = new m4.b_2(requestState, this);
            }


            // Creation order matters: imageListener takes originListener, and impressionListener
            // takes both visibilityListener and imageListener.
            if (imageListener == null) {
                imageListener = new ImageListener(pipeline.h, originListener);
            } else {
                imageListener.config = pipeline.h;
            }

            if (impressionListener == null) {
                impressionListener = new s5.c_2(visibilityListener, imageListener);
            }

            if (originListener != null) {
                pipeline.B(originListener);
            }

            if (lifecycleListener != null) {
                pipeline.d(lifecycleListener);
            }

            if (impressionListener != null) {
                pipeline.C(impressionListener);
            }
        } else {
            if (originListener != null) {
                // Detach the origin listener, also from inside a forwarding listener
                synchronized (pipeline) {
                    ImageOriginListener current = pipeline.C;
                    if (current instanceof ForwardingImageOriginListener) {
                        ((ForwardingImageOriginListener) current).removeListener(originListener);
                    } else if (current == originListener) {
                        pipeline.C = null;
                    }
                }
            }

            if (lifecycleListener != null) {
                pipeline.x(lifecycleListener);
            }

            if (impressionListener != null) {
                pipeline.H(impressionListener);
            }
        }
    }

    public void dispatchStatus(ImageRequestState state, int status) {
        // The status is stored on the state even when disabled or when there are no listeners.
        state.status = status;

        if (!enabled ||
                this.listeners == null ||
                this.listeners.isEmpty()) {
            return;
        }

        if (status == 3) {
            t4.b_2 holder = this.pipeline.f;

            if (holder != null && holder.c() != null) {
                // The drawable bounds are read but not kept
                Rect bounds = holder.c().getBounds();
                bounds.width();
                bounds.height();
            }
        }

        // The CopyOnWriteArrayList iterates over a snapshot, so listeners added or removed during
        // dispatch do not disturb the loop. Every entry must implement IImageRequestListener.
        for (Object listener: this.listeners) {
            ((IImageRequestListener) listener).onStatus();
        }
    }

    /**
     * Unlike dispatchStatus, this does not store the status on the state.
     */
    public void dispatchRelease(ImageRequestState state, int status) {
        if (!enabled ||
                this.listeners == null ||
                this.listeners.isEmpty()) {
            return;
        }

        for(Iterator it = this.listeners.iterator(); it.hasNext();) {
            IImageRequestListener listener = (IImageRequestListener) it.next();
            listener.onRelease();
        }
    }
}
