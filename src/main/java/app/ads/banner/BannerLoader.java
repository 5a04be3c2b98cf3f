package app.ads.banner;

import android.content.Context;

import androidx.fragment.app.f0;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;
import com.google.android.gms.internal.ads.AdExecutors;
import com.google.android.gms.internal.ads.AdFlagStore;
import com.google.android.gms.internal.ads.AdFlags;
import com.google.android.gms.internal.ads.AdSwitch;
import com.google.android.gms.internal.ads.QueryInfoTask;


public final
class BannerLoader {
	
	public final f0 fragment;
	
	public
	BannerLoader(f0 fragment) {
		this.fragment = fragment;
	}
	
	public static
	void load(Context context, final AdRequest request, QueryInfoGenerationCallback listener) {
		AdFormat adFormat = AdFormat.BANNER;
		
		// Called on both paths before the flags are read.
		AdFlags.load(context);
		// when both flags are on, the work runs on the background executor
		if(AdSwitch.QUERY_ON_POOLED_EXECUTOR.get() && AdFlagStore.instance.flags.get(AdFlags.QUERY_ON_BACKGROUND_THREAD)){
			// The task gets the same BANNER format and listener, and a null ad unit id.
			AdExecutors.POOLED.execute(new BannerLoadTask(context, request, listener));
		}
		else {
			// Runs on the calling thread; request must not be null on this path.
			QueryInfoTask queryTask = new QueryInfoTask(context, adFormat, request.builder, null);
			
			
			queryTask.generate(listener);
		}
	}
}
