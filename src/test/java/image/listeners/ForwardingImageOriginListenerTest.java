/*
 * Checks that the forwarding listener passes each image report to its listeners in list order,
 * skips null entries and goes on past one that throws.
 */
package image.listeners;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForwardingImageOriginListenerTest {

    @Test
    public void forwardsInOrderSkippingNullsAndPastAThrowingListener() {
        List<String> heard = new ArrayList<>();
        ImageOriginListener first = (id, origin, uri, viaSmallCache) -> heard.add("first " + id + " " + origin);
        ImageOriginListener broken = (id, origin, uri, viaSmallCache) -> {
            throw new IllegalStateException("broken");
        };
        ImageOriginListener last = (id, origin, uri, viaSmallCache) -> heard.add("last " + uri + " " + viaSmallCache);
        // The list is first, null, broken, last; only first and last record anything.
        ForwardingImageOriginListener forwarding = new ForwardingImageOriginListener(first, null, broken, last);

        forwarding.onImageLoaded("controller", 2, "http://127.0.0.1:9/a.png", true);
        assertEquals(List.of("first controller 2", "last http://127.0.0.1:9/a.png true"), heard);

        // Removing takes out the first equal entry only.
        forwarding.addListener(first);
        // addListener appended a second first, so removing one leaves null, broken, last, first,
        // and last now reports ahead of first.
        forwarding.removeListener(first);
        heard.clear();
        forwarding.onImageLoaded("controller", 4, "http://127.0.0.1:9/b.png", false);
        assertEquals(List.of("last http://127.0.0.1:9/b.png false", "first controller 4"), heard);
    }
}
