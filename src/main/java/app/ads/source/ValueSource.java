/*
 * Exposes a string value directly or as a Task, plus a reset.
 */
package app.ads.source;

import com.google.android.gms.tasks.Task;

public
interface ValueSource {
	
	String getValue();
	
	Task<String> getValueTask();
	
	void reset();
}
