// Stand-in for the ads SDK's executors (the SDK is not served in the version the app calls).
package com.google.android.gms.internal.ads;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class AdExecutors {

    public static final Executor SERIAL = Executors.newSingleThreadExecutor();
    public static final Executor POOLED = Executors.newCachedThreadPool();
}
