package app.ads.source;

import l8.g_2;

/**
 * Offers the value both directly and through getValueTask.
 */
public
interface ValueSource {
	
	String getValue();
	
	g_2<String> getValueTask();
	
	void reset();
}
