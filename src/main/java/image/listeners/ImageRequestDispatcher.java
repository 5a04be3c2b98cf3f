/*
 * Connects Fresco's image-perf helper listeners on a PipelineDraweeController to a list of
 * IImageRequestListener objects. setEnabled(true) builds the helpers and registers them with the
 * controller. The helpers update the shared ImageRequestState and report back through
 * notifyStatusUpdated and notifyListenersOfVisibilityStateUpdate, which forward to dispatchStatus
 * and dispatchVisibility. Those two call the listeners only while enabled is true and listeners is
 * non-null and non-empty.
 */
package image.listeners;

import android.graphics.Rect;

import com.facebook.common.time.MonotonicClock;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.info.ImageLoadStatus;
import com.facebook.drawee.backends.pipeline.info.ImageOriginRequestListener;
import com.facebook.drawee.backends.pipeline.info.ImagePerfMonitor;
import com.facebook.drawee.backends.pipeline.info.ImagePerfState;
import com.facebook.drawee.backends.pipeline.info.internal.ImagePerfControllerListener2;
import com.facebook.drawee.backends.pipeline.info.internal.ImagePerfImageOriginListener;
import com.facebook.drawee.backends.pipeline.info.internal.ImagePerfRequestListener;
import com.facebook.drawee.interfaces.DraweeHierarchy;
import com.facebook.imagepipeline.listener.ForwardingRequestListener;

import com.facebook.common.time.AwakeTimeSinceBootClock;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import com.facebook.common.internal.Supplier;
import com.facebook.common.internal.Suppliers;

public final class ImageRequestDispatcher extends ImagePerfMonitor implements ImageRequestNotifier {
    public final MonotonicClock clock;
    public final PipelineDraweeController controller;
    /**
     * Single state object handed to the helper listeners, which pass it back with each
     * notification.
     */
    public final ImageRequestState requestState;
    /**
     * Set to BOOLEAN_FALSE, the same supplier given to the superclass.
     */
    public final Supplier<Boolean> asyncLogging;
    public boolean enabled;

    public ImagePerfControllerListener2 lifecycleListener;
    public ImagePerfImageOriginListener originListener;
    public ImagePerfRequestListener visibilityListener;
    public ForwardingRequestListener impressionListener;
    public ImageOriginRequestListener imageListener;

    /**
     * Raw list whose entries are cast to IImageRequestListener, so any other type throws
     * ClassCastException during dispatch. Iteration runs over a snapshot, so adding or removing
     * entries during dispatch does not disturb the loop.
     */
    public CopyOnWriteArrayList listeners;

    public ImageRequestDispatcher(AwakeTimeSinceBootClock clock,
                                  PipelineDraweeController controller) {
        super(clock, controller, Suppliers.BOOLEAN_FALSE);
        this.clock = clock;
        this.controller = controller;
        this.requestState = new ImageRequestState();
        this.asyncLogging = Suppliers.BOOLEAN_FALSE;
    }

    /**
     * Helper listeners are created once and reused, so enabling again registers the same
     * instances. Only imageListener is re-initialised with the controller id.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Registration order is origin listener, then lifecycle listener, then request listener.
        // The request listener is a forwarding listener, so a single registration reaches both
        // visibilityListener and imageListener.
        if (enabled) {
            if (lifecycleListener == null) {
                lifecycleListener = new ImagePerfControllerListener2(clock, requestState, this, asyncLogging, Suppliers.BOOLEAN_FALSE);
            }
            if (visibilityListener == null) {
                visibilityListener = new ImagePerfRequestListener(clock, requestState);
            }
            if (originListener == null) {
                originListener = new ImagePerfImageOriginListener(requestState, this);
            }


            if (imageListener == null) {
                // imageListener wraps originListener and so must be built after it; on a later
                // enable, init gives it the controller's current id.
                imageListener = new ImageOriginRequestListener(controller.getId(), originListener);
            } else {
                imageListener.init(controller.getId());
            }

            if (impressionListener == null) {
                // Built once around the first imageListener, which stays the same object because
                // later enables only call init on it.
                impressionListener = new ForwardingRequestListener(visibilityListener, imageListener);
            }

            // Each helper was created above if it was missing, so these null checks pass on every
            // enable.
            if (originListener != null) {
                controller.addImageOriginListener(originListener);
            }

            if (lifecycleListener != null) {
                controller.addControllerListener2(lifecycleListener);
            }

            if (impressionListener != null) {
                controller.addRequestListener(impressionListener);
            }
        } else {
            // Disabling unregisters the helpers but keeps the instances, so a later enable
            // registers the same objects again. enabled is cleared before removal, so dispatch
            // stops even while the helpers are still attached.
            if (originListener != null) {
                // Detach the origin listener, also from inside a forwarding listener
                synchronized (controller) {
                    controller.removeImageOriginListener(originListener);
                }
            }

            if (lifecycleListener != null) {
                controller.removeControllerListener2(lifecycleListener);
            }

            if (impressionListener != null) {
                controller.removeRequestListener(impressionListener);
            }
        }
    }

    // Fresco's perf listeners report through these two calls.
    @Override
    public void notifyStatusUpdated(ImagePerfState state, int status) {
        // The cast assumes the state is the ImageRequestState created in the constructor, the one
        // given to the helper listeners.
        dispatchStatus((ImageRequestState) state, status);
    }

    @Override
    public void notifyListenersOfVisibilityStateUpdate(ImagePerfState state, int visibility) {
        dispatchVisibility((ImageRequestState) state, visibility);
    }

    public void dispatchStatus(ImageRequestState state, int status) {
        // The status is stored before the enabled check, so the state keeps the latest status even
        // while disabled or when no listeners are set.
        state.status = status;

        if (!enabled ||
                this.listeners == null ||
                this.listeners.isEmpty()) {
            return;
        }

        if (status == ImageLoadStatus.SUCCESS) {
            DraweeHierarchy hierarchy = this.controller.getHierarchy();

            if (hierarchy != null && hierarchy.getTopLevelDrawable() != null) {
                // The drawable bounds are read but not kept
                Rect bounds = hierarchy.getTopLevelDrawable().getBounds();
                bounds.width();
                bounds.height();
            }
        }

        // Listeners receive no arguments; the status is available only through the state updated
        // above.
        for (Object listener: this.listeners) {
            ((IImageRequestListener) listener).onStatus();
        }
    }

    /**
     * Unlike dispatchStatus, nothing is written to the state; the visibility value is not passed
     * on.
     */
    public void dispatchVisibility(ImageRequestState state, int visibility) {
        if (!enabled ||
                this.listeners == null ||
                this.listeners.isEmpty()) {
            return;
        }

        for(Iterator it = this.listeners.iterator(); it.hasNext();) {
            IImageRequestListener listener = (IImageRequestListener) it.next();
            listener.onVisibilityUpdated();
        }
    }
}
