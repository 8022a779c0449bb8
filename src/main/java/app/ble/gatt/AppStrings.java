/*
 * Holds int constants that name text entries of the app. CloudDevice passes no_internet,
 * communication_timout and communication_error to Context.getString when it builds disconnect
 * messages. Most constants get their value in the declaration, and four get it in the static
 * initializer instead.
 */
package app.ble.gatt;

public final class AppStrings {
    /**
     * Each value here and in the static block is distinct, so no two names lead to the same entry.
     */
    public static final int abc_action_bar_home_description = 2131820544;
    public static final int abc_action_bar_up_description = 2131820545;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_action_mode_done = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    public static final int abc_activitychooserview_choose_application = 2131820549;
    public static final int abc_capital_off = 2131820550;
    public static final int abc_capital_on = 2131820551;
    public static final int abc_search_hint = 2131820562;
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_searchview_description_voice = 2131820567;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_shareactionprovider_share_with_application = 2131820569;
    public static final int abc_toolbar_collapse_description = 2131820570;
    public static final int app_name = 2131820580;
    public static final int bluetooth_not_available = 2131820613;
    /**
     * This field is final and has no initializer, so it must be assigned exactly once in the
     * static block below; the compiler rejects a missing or second assignment.
     */
    public static final int communication_error;
    public static final int communication_timout;
    public static final int could_not_connect_to_device = 2131820644;
    public static final int device_incompatible =  2131820664;
    public static final int device_not_compatible;
    public static final int error_bluetooth_not_supported = 2131820669;
    public static final int failed_to_get_bluetooth = 2131820674;
    public static final int no_internet;
    public static final int no_le = 2131820741;
    public static final int saved_id = 2131820756;
    public static final int scan_failed_already_scanning = 2131820757;
    public static final int scan_failed_service_not_connected =  2131820758;
    public static final int search_menu_title = 2131820760;
    public static final int status_bar_notification_info_overflow = 2131820779;

    static {
        // Values assigned here are not compile-time constants, so other classes read them from
        // this class at run time. The inline-initialized constants are instead copied into the
        // classes that refer to them when those classes are compiled.
        communication_error =  2131820640;
        communication_timout =  2131820641;
        device_not_compatible =  2131820665;
        no_internet =  2131820740;
    }
}
