/*
 * Passes each bottom-navigation tap to MainActivity.switchTab() with the tapped item's id.
 * Returning true marks the tapped item as selected.
 */
package app.permissions;

import android.view.MenuItem;

import com.galmetix.app.gearconfig.main.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class NavigationItemListener implements BottomNavigationView.OnNavigationItemSelectedListener {

    public final MainActivity activity;

    public  NavigationItemListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * A tapped tab switches the content to that tab.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        activity.switchTab(item.getItemId());
        return true;
    }

}
