package listeners;

import android.app.Activity;
import android.view.View;

/**
 * The toolbar's up arrow on a screen opened from the main one: it closes that screen.
 */
public final class NavigationClickListener implements View.OnClickListener {
    public final Activity activity;

    public NavigationClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
