package org.chromium.customtabs;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Named in each custom tab's KEEP_ALIVE extra: the browser binds to it while the tab shows, which
 * keeps the app's process alive behind the tab. It does nothing else.
 */
public final class KeepAliveService extends Service {
    public static final Binder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
