package app.ui.more;

import app.permissions.RequestCallbacks;

/**
 * menuItems is both the list content and the set of titles onItemClick compares against. Each
 * array index has its own branch there, so entries can only be reordered or added together with
 * those branches.
 */
public interface MoreView extends RequestCallbacks
{
    // Menu items
    static String [] menuItems = {"Profile", "Saved Workouts", "Workout Unit", "Find", "FAQ", "Privacy policy"};

    /**
     * Called if an item in the menu list at specified index visible to the user has been clicked.
     * @param index - index of an item in the menu list
     */
    public void onItemClick(int index);

    /**
     * Called if a unit has been selected from the picker displayed.
     * @param newUnitSelected - new unit selected from the picker
     */
    public void onUnitSelected(int newUnitSelected);

    /**
     * Called if user confirmed sign out in the dialog pop up.
     */
    public void onSignOut();
}
