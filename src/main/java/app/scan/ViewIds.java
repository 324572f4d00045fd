/*
 * Holds int ids for views and layouts used by this package. DeviceListAdapter looks up the six
 * children of each new row through the device_*, crank_side_image and item_checkbox_image ids.
 * DeviceScanList passes applib_scan_general_listitem_layout to the adapter's constructor. Seven
 * fields are blank finals given their values in a static block; the rest are set where they are
 * declared.
 */
package app.scan;

public final class ViewIds {
    public static final int action_bar = 2131361842;
    public static final int action_bar_activity_content = 2131361843;
    public static final int action_bar_container = 2131361844;
    public static final int action_bar_root = 2131361845;
    public static final int action_bar_spinner = 2131361846;
    public static final int action_bar_subtitle = 2131361847;
    public static final int action_bar_title = 2131361848;
    public static final int action_container = 2131361850;
    public static final int action_context_bar = 2131361851;
    public static final int action_divider = 2131361852;
    public static final int action_image = 2131361853;
    public static final int action_menu_divider = 2131361854;
    public static final int action_menu_presenter = 2131361855;
    public static final int action_mode_bar = 2131361856;
    public static final int action_mode_bar_stub = 2131361857;
    public static final int action_mode_close_button = 2131361858;
    public static final int action_text = 2131361860;
    public static final int actions = 2131361861;
    public static final int activity_chooser_view_content = 2131361862;
    public static final int add = 2131361865;
    public static final int alertTitle = 2131361873;
    /**
     * Passed as the resource argument of the ArrayAdapter constructor. DeviceListAdapter overrides
     * both getView and getDropDownView and inflates its rows from another layout reference, so
     * ArrayAdapter's own row building from this id is not used for either.
     */
    public static final int applib_scan_general_listitem_layout;
    public static final int applib_scan_listitem_layout = 2131361889;
    public static final int applib_scandual_listitem_layout = 2131361890;
    public static final int async = 2131361891;
    public static final int blocking = 2131361900;
    public static final int bottom = 2131361901;
    public static final int buttonPanel = 2131361925;
    public static final int checkbox = 2131361941;
    public static final int chronometer = 2131361945;
    public static final int content = 2131361966;
    public static final int contentPanel = 2131361967;
    /**
     * Looked up on each newly inflated row. It is the image that shows a crank side, a heart-rate
     * or trainer icon, or nothing.
     */
    public static final int crank_side_image;
    public static final int custom = 2131361973;
    public static final int customPanel = 2131361974;
    public static final int decor_content_parent = 2131361991;
    public static final int default_activity_button = 2131361992;
    public static final int dev_leftbox = 2131362000;
    public static final int dev_leftmac = 2131362001;
    public static final int dev_leftname = 2131362002;
    public static final int dev_rightmac = 2131362003;
    public static final int dev_rightname = 2131362004;
    public static final int dev_spacer = 2131362005;
    public static final int dev_type_layout = 2131362006;
    /**
     * device_name, device_pair, device_rssi_image and device_type are found once for each inflated
     * row and kept in ViewHolder. The inflated layout must contain each of them, because
     * findViewById returns null otherwise and the adapter calls methods on every one.
     */
    public static final int device_name;
    public static final int device_pair;
    public static final int device_rssi_image;
    public static final int device_type;
    public static final int devmac = 2131362033;
    public static final int devname = 2131362034;
    public static final int devrssi = 2131362035;
    public static final int devrssiimage = 2131362036;
    public static final int edit_query = 2131362056;
    public static final int end = 2131362057;
    public static final int expand_activities_button = 2131362080;
    public static final int expanded_menu = 2131362081;
    public static final int forever = 2131362137;
    public static final int group_divider = 2131362151;
    public static final int home = 2131362154;
    public static final int icon = 2131362157;
    public static final int icon_group = 2131362158;
    public static final int image = 2131362161;
    public static final int info = 2131362166;
    public static final int italic = 2131362169;
    /**
     * The check-mark image, made visible only for items whose checked flag is set.
     */
    public static final int item_checkbox_image;
    public static final int left = 2131362189;
    public static final int line1 = 2131362195;
    public static final int line3 = 2131362196;
    public static final int listMode = 2131362198;
    public static final int list_item = 2131362199;
    public static final int message = 2131362208;
    public static final int multiply = 2131362244;
    public static final int none = 2131362261;
    public static final int normal = 2131362262;
    public static final int notification_background = 2131362263;
    public static final int notification_main_column = 2131362264;
    public static final int notification_main_column_container = 2131362265;
    public static final int parentPanel = 2131362276;
    public static final int progress_circular = 2131362311;
    public static final int progress_horizontal = 2131362312;
    public static final int radio = 2131362313;
    public static final int right = 2131362326;
    public static final int right_icon = 2131362329;
    public static final int right_side = 2131362331;
    public static final int screen = 2131362340;
    public static final int scrollIndicatorDown = 2131362342;
    public static final int scrollIndicatorUp = 2131362343;
    public static final int scrollView = 2131362344;
    public static final int search_badge = 2131362347;
    public static final int search_bar = 2131362348;
    public static final int search_button = 2131362349;
    public static final int search_close_btn = 2131362350;
    public static final int search_edit_frame = 2131362351;
    public static final int search_go_btn = 2131362352;
    public static final int search_mag_icon = 2131362353;
    public static final int search_plate = 2131362354;
    public static final int search_src_text = 2131362355;
    public static final int search_voice_btn = 2131362356;
    public static final int select_dialog_listview = 2131362358;
    public static final int shortcut = 2131362368;
    public static final int spacer = 2131362400;
    public static final int split_action_bar = 2131362409;
    public static final int src_atop = 2131362419;
    public static final int src_in = 2131362420;
    public static final int src_over = 2131362421;
    public static final int start = 2131362423;
    public static final int submenuarrow = 2131362429;
    public static final int submit_area = 2131362430;
    public static final int tabMode = 2131362436;
    public static final int tag_transition_group = 2131362442;
    public static final int tag_unhandled_key_event_manager = 2131362443;
    public static final int tag_unhandled_key_listeners = 2131362444;
    public static final int text = 2131362448;
    public static final int text2 = 2131362449;
    public static final int textSpacerNoButtons = 2131362451;
    public static final int textSpacerNoTitle = 2131362452;
    public static final int time = 2131362462;
    public static final int title = 2131362463;
    public static final int titleDividerNoCustom = 2131362464;
    public static final int title_template = 2131362465;
    public static final int top = 2131362480;
    public static final int topPanel = 2131362481;
    public static final int uniform = 2131362494;
    public static final int up = 2131362500;
    public static final int wrap_content = 2131362549;

    static {
        // Assigned once at class initialization. Being blank finals, these seven are not constant
        // variables, so unlike the fields set at declaration they cannot be switch case labels.
        applib_scan_general_listitem_layout = 2131361888;
        crank_side_image = 2131361972;
        device_name = 2131362018;
        device_pair = 2131362020;
        device_rssi_image = 2131362026;
        device_type = 2131362030;
        item_checkbox_image = 2131362170;
    }
}
