/*
 * Wraps a banner query-info request in a Runnable so it can run on an executor; run() builds a
 * QueryInfoTask from the fields set at construction and hands its result to the listener.
 */
package app.ads.banner;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;
import com.google.android.gms.internal.ads.QueryInfoTask;

public final
class BannerLoadTask implements Runnable {
	
	public final Context context;
	public final AdFormat adFormat;
	public final AdRequest request;
	public final String adUnitId;
	public final QueryInfoGenerationCallback listener;
	
	
	public BannerLoadTask(Context context, AdRequest request, QueryInfoGenerationCallback listener) {
		this.context = context;
		this.adFormat = AdFormat.BANNER;
		this.request = request;
		// The ad unit id is always null and the format always BANNER.
		this.adUnitId = null;
		this.listener = listener;
	}
	
	@Override
	public final
	void run() {
		// A null request is passed on as a null builder, so request is never dereferenced when
		// absent.
		QueryInfoTask queryTask = new QueryInfoTask(context, adFormat, request == null? null: request.builder, adUnitId);
		
		queryTask.generate(listener);
	}
}
