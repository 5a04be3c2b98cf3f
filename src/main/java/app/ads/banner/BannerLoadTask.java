package app.ads.banner;

import android.content.Context;

import androidx.activity.result.c_2;

import com.google.android.gms.internal.ads.ww;

import m6.b_2;
import m6.e_2;

public final
class BannerLoadTask implements Runnable {
	
	public final Context context;
	public final b_2 adSize;
	public final e_2 request;
	public final String adUnitId;
	public final c_2 listener;
	
	
	public BannerLoadTask(Context context, e_2 request, c_2 listener) {
		this.context = context;
		this.adSize = b_2.BANNER;
		this.request = request;
		// The ad unit id is always null and the size always BANNER.
		this.adUnitId = null;
		this.listener = listener;
	}
	
	@Override
	public final
	void run() {
		// A null request is tolerated here and passes null instead of its field.
		ww openerTask = new ww(context, adSize, request == null? null: request.a, adUnitId);
		
		openerTask.a(listener);
	}
}
