/*
 * Holds int ids used as string resources. DeviceScanList passes the scan_item description ids to
 * Context.getString, and DeviceListAdapter passes the unknown-device id to TextView.setText.
 */
package app.scan;

public final class StringIds {
    public static final int abc_action_bar_home_description = 2131820544;
    public static final int abc_action_bar_up_description = 2131820545;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_action_mode_done = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    public static final int abc_activitychooserview_choose_application = 2131820549;
    public static final int abc_capital_off = 2131820550;
    public static final int abc_capital_on = 2131820551;
    public static final int abc_menu_alt_shortcut_label = 2131820552;
    public static final int abc_menu_ctrl_shortcut_label = 2131820553;
    public static final int abc_menu_delete_shortcut_label = 2131820554;
    public static final int abc_menu_enter_shortcut_label = 2131820555;
    public static final int abc_menu_function_shortcut_label = 2131820556;
    public static final int abc_menu_meta_shortcut_label = 2131820557;
    public static final int abc_menu_shift_shortcut_label = 2131820558;
    public static final int abc_menu_space_shortcut_label = 2131820559;
    public static final int abc_menu_sym_shortcut_label = 2131820560;
    public static final int abc_prepend_shortcut_label = 2131820561;
    public static final int abc_search_hint = 2131820562;
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_searchview_description_voice = 2131820567;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_shareactionprovider_share_with_application = 2131820569;
    public static final int abc_toolbar_collapse_description = 2131820570;
    public static final int scan_dualinfo_notfound = 2131821385;
    public static final int scan_item_checkbox_desc = 2131821387;
    public static final int scan_item_crankside_desc = 2131821388;
    /**
     * These four are blank finals assigned in the static block. Unlike the other fields they are
     * not constant variables, so they cannot be used as switch case labels.
     */
    public static final int scan_item_heart_monitor_desc;
    public static final int scan_item_power_meter_desc;
    public static final int scan_item_rssi_desc = 2131821391;
    public static final int scan_item_smart_trainer_desc;
    /**
     * Used both as the description for unknown device types and as the row name when a device has
     * no name.
     */
    public static final int scan_item_unknown_device_desc;
    public static final int search_menu_title = 2131821438;
    public static final int status_bar_notification_info_overflow = 2131821455;

    static {
        // Runs once when the class is initialized. Java requires each blank final to be assigned
        // exactly once here.
        scan_item_heart_monitor_desc = 2131821389;
        scan_item_power_meter_desc = 2131821390;
        scan_item_smart_trainer_desc = 2131821392;
        scan_item_unknown_device_desc = 2131821393;
    }
}
