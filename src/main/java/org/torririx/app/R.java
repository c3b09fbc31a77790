package org.torririx.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int white = 0x7f0502e8;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_account_action = 0x7f07007a;
        public static int bg_account_logout = 0x7f07007b;
        public static int bg_account_summary = 0x7f07007c;
        public static int bg_announcement_bar = 0x7f07007d;
        public static int bg_badge_dot = 0x7f07007e;
        public static int bg_course_dock_panel = 0x7f07007f;
        public static int bg_course_dock_toggle = 0x7f070080;
        public static int bg_course_initial = 0x7f070081;
        public static int bg_course_learning_button = 0x7f070082;
        public static int bg_course_primary_action = 0x7f070083;
        public static int bg_course_row = 0x7f070084;
        public static int bg_course_secondary_action = 0x7f070085;
        public static int bg_courses_search = 0x7f070086;
        public static int bg_exit_dialog = 0x7f070087;
        public static int bg_exit_primary = 0x7f070088;
        public static int bg_exit_secondary = 0x7f070089;
        public static int bg_eye_option = 0x7f07008a;
        public static int bg_eye_option_selected = 0x7f07008b;
        public static int bg_floating_pill = 0x7f07008c;
        public static int bg_header_action = 0x7f07008d;
        public static int bg_icon_soft = 0x7f07008e;
        public static int bg_loading_card = 0x7f07008f;
        public static int bg_notification_dialog = 0x7f070090;
        public static int bg_notification_icon = 0x7f070091;
        public static int bg_notification_item = 0x7f070092;
        public static int bg_status_pill = 0x7f070093;
        public static int bg_study_tools_sheet = 0x7f070094;
        public static int bg_tool_card = 0x7f070095;
        public static int bg_transition_circle = 0x7f070096;
        public static int torririx_logo = 0x7f0700a4;
        public static int ic_awake = 0x7f0700a6;
        public static int ic_bell = 0x7f0700a7;
        public static int ic_torririx_crest = 0x7f0700b0;
        public static int ic_eye = 0x7f0700b1;
        public static int ic_launcher_background = 0x7f0700b3;
        public static int ic_launcher_foreground = 0x7f0700b4;
        public static int ic_logout = 0x7f0700b5;
        public static int ic_nav_courses = 0x7f0700bd;
        public static int ic_nav_exams = 0x7f0700be;
        public static int ic_nav_home = 0x7f0700bf;
        public static int ic_nav_notes = 0x7f0700c0;
        public static int ic_nav_profile = 0x7f0700c1;
        public static int ic_nav_tools = 0x7f0700c2;
        public static int ic_refresh = 0x7f0700c3;
        public static int ic_share = 0x7f0700c5;
        public static int ic_shield_lock = 0x7f0700c6;
        public static int ic_sliders = 0x7f0700c7;
        public static int ic_stat_notification = 0x7f0700c8;
        public static int ic_sync = 0x7f0700c9;
        public static int ic_whatsapp = 0x7f0700ca;
        public static int ic_wifi_off = 0x7f0700cb;

        private drawable() {
        }
    }

    public static final class id {
        public static int accountContentColumn = 0x7f080030;
        public static int announcementBanner = 0x7f08004f;
        public static int bottomNavBar = 0x7f080060;
        public static int brandContainer = 0x7f080065;
        public static int btnAccountEnrolledCourses = 0x7f080066;
        public static int btnAccountLogoutMain = 0x7f080067;
        public static int btnAccountOpenTools = 0x7f080068;
        public static int btnAccountOpenWebDashboard = 0x7f080069;
        public static int btnAccountResumeStudy = 0x7f08006a;
        public static int btnCancelNativeLogin = 0x7f08006b;
        public static int btnCancelTransitionLogin = 0x7f08006c;
        public static int btnCloseAnnouncement = 0x7f08006d;
        public static int btnCloseNotificationCenter = 0x7f08006e;
        public static int btnCloseTools = 0x7f08006f;
        public static int btnCloseToolsOverlay = 0x7f080070;
        public static int btnCoursesDockClear = 0x7f080071;
        public static int btnCoursesDockRefresh = 0x7f080072;
        public static int btnCoursesDockViewAll = 0x7f080073;
        public static int btnEnableNotificationPermission = 0x7f080074;
        public static int btnErrorCourses = 0x7f080075;
        public static int btnErrorHome = 0x7f080076;
        public static int btnExitConfirm = 0x7f080077;
        public static int btnExitStay = 0x7f080078;
        public static int btnFloatingWhatsApp = 0x7f080079;
        public static int btnHeaderNotifications = 0x7f08007a;
        public static int btnLogoutNo = 0x7f08007b;
        public static int btnLogoutYes = 0x7f08007c;
        public static int btnMaintenanceAction = 0x7f08007d;
        public static int btnMarkNotificationsRead = 0x7f08007e;
        public static int btnNativeForgotPass = 0x7f08007f;
        public static int btnOfflineOpenBrowser = 0x7f080080;
        public static int btnRefreshNotifications = 0x7f080081;
        public static int btnResumeTop = 0x7f080082;
        public static int btnRetry = 0x7f080083;
        public static int btnSubmitNativeLogin = 0x7f080084;
        public static int btnSwitchToWebLogin = 0x7f080085;
        public static int btnToggleCoursesDock = 0x7f080086;
        public static int btnTogglePasswordVis = 0x7f080087;
        public static int centerIconSpinner = 0x7f08008f;
        public static int chkCourseAlerts = 0x7f080098;
        public static int chkExamAlerts = 0x7f080099;
        public static int chkGeneralAlerts = 0x7f08009a;
        public static int coursesDockPanel = 0x7f0800ae;
        public static int etCoursesDockSearch = 0x7f0800dd;
        public static int etNativePassword = 0x7f0800de;
        public static int etNativeUsername = 0x7f0800df;
        public static int eyeComfortOverlay = 0x7f0800e3;
        public static int indNavCourses = 0x7f08010b;
        public static int indNavExams = 0x7f08010c;
        public static int indNavHome = 0x7f08010d;
        public static int indNavNotes = 0x7f08010e;
        public static int indNavProfile = 0x7f08010f;
        public static int ivActionLogout = 0x7f080116;
        public static int ivNavCourses = 0x7f080117;
        public static int ivNavExams = 0x7f080118;
        public static int ivNavHome = 0x7f080119;
        public static int ivNavNotes = 0x7f08011a;
        public static int ivNavProfile = 0x7f08011b;
        public static int ivSecurityIcon = 0x7f08011c;
        public static int ivSplashLogo = 0x7f08011d;
        public static int ivTopLogo = 0x7f08011e;
        public static int ivTransitionIcon = 0x7f08011f;
        public static int llSubscribedCoursesList = 0x7f08012c;
        public static int loginContentColumn = 0x7f08012d;
        public static int logoutConfirmCard = 0x7f08012e;
        public static int logoutConfirmOverlay = 0x7f08012f;
        public static int main = 0x7f080131;
        public static int maintenanceLayout = 0x7f080132;
        public static int nativeAccountOverlay = 0x7f08016e;
        public static int nativeLoginOverlay = 0x7f08016f;
        public static int navCourses = 0x7f080170;
        public static int navExams = 0x7f080171;
        public static int navHome = 0x7f080172;
        public static int navNotes = 0x7f080173;
        public static int navProfile = 0x7f080174;
        public static int notificationUnreadDot = 0x7f080184;
        public static int notificationsList = 0x7f080188;
        public static int notificationsScroll = 0x7f080189;
        public static int offlineLayout = 0x7f08018b;
        public static int optionEyeOff = 0x7f08019c;
        public static int optionEyeSoft = 0x7f08019d;
        public static int optionEyeWarm = 0x7f08019e;
        public static int pillActionAccount = 0x7f0801ad;
        public static int pillActionAlerts = 0x7f0801ae;
        public static int pillActionReload = 0x7f0801af;
        public static int pillEyeOff = 0x7f0801b0;
        public static int pillEyeSoft = 0x7f0801b1;
        public static int pillEyeWarm = 0x7f0801b2;
        public static int pillTextLarger = 0x7f0801b3;
        public static int pillTextSmaller = 0x7f0801b4;
        public static int pillToggleAutoResume = 0x7f0801b5;
        public static int pillToggleKeepAwake = 0x7f0801b6;
        public static int pillToolBrowser = 0x7f0801b7;
        public static int pillToolDashboard = 0x7f0801b8;
        public static int pillToolMyCourses = 0x7f0801b9;
        public static int pillToolResume = 0x7f0801ba;
        public static int pillToolShare = 0x7f0801bb;
        public static int rowClearCache = 0x7f0801cc;
        public static int rowRefreshSync = 0x7f0801cd;
        public static int rowShareCurrent = 0x7f0801ce;
        public static int securityBadgeContainer = 0x7f0801e4;
        public static int securityPrivacyShield = 0x7f0801e5;
        public static int splashOverlay = 0x7f0801fa;
        public static int splashTextBrand = 0x7f0801fb;
        public static int subscribedCoursesDock = 0x7f080210;
        public static int svSubscribedCourses = 0x7f080212;
        public static int switchKeepAwake = 0x7f080213;
        public static int toolsCard = 0x7f080237;
        public static int toolsOverlay = 0x7f080238;
        public static int toolsSheetScroll = 0x7f080239;
        public static int topAppBar = 0x7f08023b;
        public static int transitionCard = 0x7f08023e;
        public static int transitionOverlay = 0x7f08023f;
        public static int tvAccountCourseCount = 0x7f080248;
        public static int tvAccountStudentName = 0x7f080249;
        public static int tvActionLogout = 0x7f08024a;
        public static int tvAnnouncementText = 0x7f08024b;
        public static int tvAppTitle = 0x7f08024c;
        public static int tvAppTitleBros = 0x7f08024d;
        public static int tvCoursesDockEmpty = 0x7f08024e;
        public static int tvCoursesDockStatus = 0x7f08024f;
        public static int tvCoursesDockTitle = 0x7f080250;
        public static int tvEyeDescription = 0x7f080251;
        public static int tvMaintenanceMessage = 0x7f080252;
        public static int tvMaintenanceTitle = 0x7f080253;
        public static int tvNativeLoginError = 0x7f080254;
        public static int tvNavCourses = 0x7f080255;
        public static int tvNavExams = 0x7f080256;
        public static int tvNavHome = 0x7f080257;
        public static int tvNavNotes = 0x7f080258;
        public static int tvNavProfile = 0x7f080259;
        public static int tvNotificationPermissionDescription = 0x7f08025a;
        public static int tvNotificationPermissionStatus = 0x7f08025b;
        public static int tvNotificationsEmpty = 0x7f08025c;
        public static int tvOfflineDescription = 0x7f08025d;
        public static int tvOfflineTitle = 0x7f08025e;
        public static int tvResumeTop = 0x7f08025f;
        public static int tvSecurityBadge = 0x7f080260;
        public static int tvSecurityShieldReason = 0x7f080261;
        public static int tvSubmitNativeLogin = 0x7f080262;
        public static int tvToolTextScale = 0x7f080263;
        public static int tvToolsSubtitle = 0x7f080264;
        public static int tvTopFallbackBrand = 0x7f080265;
        public static int tvTransitionTitle = 0x7f080266;
        public static int webProgressBar = 0x7f080275;
        public static int webView = 0x7f080276;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int dialog_exit_torririx = 0x7f0b002d;
        public static int dialog_notifications = 0x7f0b002e;
        public static int sheet_study_tools = 0x7f0b006b;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Torririx = 0x7f100059;
        public static int Theme_Torririx = 0x7f100228;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;

        private xml() {
        }
    }
}
