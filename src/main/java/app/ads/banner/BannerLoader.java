package app.ads.banner;

import android.content.Context;

import androidx.activity.result.c_2;
import androidx.fragment.app.f0;

import com.google.android.gms.internal.ads.ak;
import com.google.android.gms.internal.ads.b20;
import com.google.android.gms.internal.ads.jl;
import com.google.android.gms.internal.ads.ww;

import m6.b_2;
import m6.e_2;

import t6.r_2;


public final
class BannerLoader {
	
	public final f0 fragment;
	
	public
	BannerLoader(f0 fragment) {
		this.fragment = fragment;
	}
	
	public static
	void load(Context context, final e_2 request, c_2 listener) {
		b_2 adSize = b_2.BANNER;
		
		// Called on both paths before the flags are read.
		ak.a(context);
		// when both flags are on, the work runs on the background executor
		if((Boolean) jl.j.d() && (Boolean) r_2.d.c.a(ak.x9)){
			// The task gets the same BANNER size and listener, and a null ad unit id.
			b20.b.execute(new BannerLoadTask(context, request, listener));
		}
		else {
			// Runs on the calling thread; request must not be null on this path.
			ww openerTask = new ww(context, adSize, request.a, null);
			
			
			openerTask.a(listener);
		}
	}
}
