package app.account.ui;

/**
 *  Interface for making instructions about acceptable user action via navigation icons
 *
 */

public interface NavigationListener  {

    /**
     * Reports the back action; onDone reports the completing action.
     */
    void onBack();

    void onDone();
}
