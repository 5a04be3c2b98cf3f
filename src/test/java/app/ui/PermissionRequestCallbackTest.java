/*
 * Checks that PermissionRequestCallback.execute takes a map from log source to dropped-event count
 * and records each entry on the ClientHealthMetricsStore of the given Uploader, with reason
 * INVALID_PAYLOD, in map order, returning null.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestCallbackTest {

    @Test
    public void executeRecordsEachDroppedCountOnTheUploadersStoreAsInvalidPayload() {
        List<String> recorded = new ArrayList<>();
        // A recording store: each drop becomes a "source count reason" string, and the other two
        // methods do nothing.
        ClientHealthMetricsStore store = new ClientHealthMetricsStore() {
            @Override
            public void recordLogEventDropped(long count, LogEventDropped.Reason reason, String logSource) {
                recorded.add(logSource + " " + count + " " + reason);
            }

            @Override
            public ClientMetrics loadClientMetrics() {
                return null;
            }

            @Override
            public void resetClientMetrics() {
            }
        };
        // Only the context and the store are supplied, so the test passes only if execute reaches
        // nothing but the store.
        Uploader uploader = new Uploader(RuntimeEnvironment.getApplication(), null, null, null, null, null, null, null, store);
        // LinkedHashMap keeps insertion order, which fixes the expected order: log_a, then log_b.
        Map<String, Integer> dropped = new LinkedHashMap<>();
        dropped.put("log_a", 2);
        dropped.put("log_b", 5);

        assertNull(new PermissionRequestCallback(uploader, dropped).execute());
        assertEquals(List.of("log_a 2 INVALID_PAYLOD", "log_b 5 INVALID_PAYLOD"), recorded);
    }
}
