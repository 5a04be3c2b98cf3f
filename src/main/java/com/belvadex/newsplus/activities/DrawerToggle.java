/*
 * Ties the drawer to the toolbar's button and rebuilds the drawer's main menu at the moment the
 * drawer starts to open.
 */
package com.belvadex.newsplus.activities;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.belvadex.newsplus.ru.R;

/**
 * The toolbar's drawer button, with the texts that describe it to accessibility services.
 */
public final class DrawerToggle extends ActionBarDrawerToggle {
    public final MainActivity activity;

    public DrawerToggle(MainActivity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
        super(activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        this.activity = activity;
    }

    /**
     * As the closed drawer starts to open, its main menu is built again, so it lists what the
     * database holds now (an article saved, a feed viewed since it was last built).
     */
    @Override
    public void onDrawerStateChanged(int newState) {
        // Any state other than idle (dragging or settling) while the drawer is not open means it
        // is opening. Rebuilding only at menuState 1 leaves a group's feed list, which the user is
        // browsing, in place.
        if (newState != DrawerLayout.STATE_IDLE && activity.navigationView.menuState == 1
                && !activity.drawerLayout.isDrawerOpen(GravityCompat.START))
            activity.navigationView.showMainMenu();
    }
}
