package zenvilor.com.skymdm;

/**
 * View IDs for layout lookups. Each value must equal the ID the resource table assigns to that
 * name. Changing a number here makes its view lookups resolve to the wrong view or none.
 */
public final class R$id {
    public static final int butto_network = 2131230855;
    public static final int button_purge_work = 2131230857;
    public static final int button_queue = 2131230858;
    public static final int button_tirgger = 2131230859;
    public static final int companyId = 2131230889;
    public static final int companyLogo = 2131230890;
    public static final int drawer_layout = 2131230950;
    public static final int icon_button = 2131231003;
    public static final int icon_end = 2131231004;
    public static final int icon_profile = 2131231008;
    public static final int login_progress = 2131231042;
    public static final int nav_view = 2131231129;
    public static final int progressTextView = 2131231192;
    public static final int sign_in_button = 2131231256;
    public static final int title = 2131231356;
    public static final int toolbar = 2131231361;
    public static final int txt_primary = 2131231378;
    public static final int userId = 2131231385;
}
