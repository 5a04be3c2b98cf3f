package app.ads.bridge;

import android.os.Bundle;

import ha.b_2;

/**
 * Sessions, events and cancellation are all addressed by the same name string.
 */
public
interface EventBridge {
	
	BridgeSession getSession(String name, b_2 options);
	
	void sendEvent(String name, String eventName, Bundle params);
	
	void cancel(String name);
	
	interface Marker{}
}
