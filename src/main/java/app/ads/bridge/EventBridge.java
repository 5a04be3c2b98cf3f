/*
 * Declares session lookup, event sending and cancellation, each keyed by a name.
 */
package app.ads.bridge;

import android.os.Bundle;

public
interface EventBridge {
	
	BridgeSession getSession(String name, SessionOptions options);
	
	void sendEvent(String name, String eventName, Bundle params);
	
	void cancel(String name);
	
	interface Marker{}
}
