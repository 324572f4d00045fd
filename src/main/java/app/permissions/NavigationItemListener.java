package app.permissions;

import com.galmetix.app.gearconfig.main.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Keeps the MainActivity it was built with; the reference never changes.
 */
public class NavigationItemListener implements BottomNavigationView.c_2 {

    public final MainActivity activity;

    public  NavigationItemListener(MainActivity activity) {
        this.activity = activity;
    }

}
