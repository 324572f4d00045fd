package app.account.ui;

/**
 *  Interface for objects that override Fragment view lifecycle
 *
 */

public interface PageListener {

    /**
     * Implementations drop their fragment and view references here.
     */
    void onViewDestroyed();

    void onPause();

    void onResume();
}
