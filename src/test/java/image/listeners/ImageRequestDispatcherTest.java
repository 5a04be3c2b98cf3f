/*
 * One test wires a real controller aimed at a local socket that never answers, a dispatcher on
 * that controller, and a listener that logs each call by name. Enabled, the dispatcher is checked
 * after the attach and after a producer report. Then, disabled, the same report, a release and a
 * direct dispatchStatus must all leave the log empty.
 */
package image.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.common.time.AwakeTimeSinceBootClock;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.info.ImageLoadStatus;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The dispatcher on a real Fresco controller (Fresco as the app initialises it): enabled, the
 * controller's reports reach its listeners; disabled, its listeners are off the controller.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageRequestDispatcherTest {

    @Test
    public void enabledItTellsItsListenersWhatTheControllerReportsAndDisabledItLetsGo() throws Exception {
        // Accepts but never answers: the fetch stays in flight, so no report of the pipeline's own
        // threads races the ones below.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setUri("http://127.0.0.1:" + silent.getLocalPort() + "/headline.png").build();
        // onAttach needs a hierarchy set; Fresco's controller rejects an attach without one.
        controller.setHierarchy(new GenericDraweeHierarchyBuilder(RuntimeEnvironment.getApplication().getResources()).build());
        ImageRequestDispatcher dispatcher = new ImageRequestDispatcher(AwakeTimeSinceBootClock.get(), controller);
        List<String> heard = new ArrayList<>();
        dispatcher.listeners = new CopyOnWriteArrayList<>(List.of(new IImageRequestListener() {
            @Override
            public void onStatus() {
                heard.add("status");
            }

            @Override
            public void onVisibilityUpdated() {
                heard.add("visibility");
            }
        }));

        // Enabled before attaching, so the reports of the attach reach the listener.
        dispatcher.setEnabled(true);
        // Attaching submits the request: its status is REQUESTED and the view counts as visible.
        controller.onAttach();
        assertEquals(ImageLoadStatus.REQUESTED, dispatcher.requestState.status);
        assertEquals(List.of("status", "visibility"), heard);
        // The request's last producer tells where the image comes from.
        controller.getRequestListener().onUltimateProducerReached("request", "NetworkFetchProducer", true);
        assertEquals(ImageLoadStatus.ORIGIN_AVAILABLE, dispatcher.requestState.status);

        dispatcher.setEnabled(false);
        heard.clear();
        // The status is ORIGIN_AVAILABLE either way, so only the empty log at the end shows that
        // this report reached no listener.
        controller.getRequestListener().onUltimateProducerReached("request", "NetworkFetchProducer", true);
        controller.release();
        assertEquals(ImageLoadStatus.ORIGIN_AVAILABLE, dispatcher.requestState.status);
        // Disabled, a status is still stored but no listener is told.
        dispatcher.dispatchStatus(dispatcher.requestState, ImageLoadStatus.ERROR);
        assertEquals(ImageLoadStatus.ERROR, dispatcher.requestState.status);
        assertTrue(heard.isEmpty());
        // Closed only after release, so the request stays pending throughout.
        silent.close();
    }
}
