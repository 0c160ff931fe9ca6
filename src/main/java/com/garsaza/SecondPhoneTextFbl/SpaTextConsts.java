package com.garsaza.SecondPhoneTextFbl;

/**
 * Shared settings and keys. Most fields are public non-final statics, so any class can change them
 * at runtime, for example freeVersion or debugLevel.
 */
public class SpaTextConsts {
	// application behavior (primarily tied to free versus premium version)
	public static int PROMOINST = 15; 							// number of times home screen will be accessed before attempting upgrade
	public static int HOMEBTN_PRESSED = 100; 						// number of times home button pressed before showing options menu  
	public static long SPLASHTIME = 1100; 		 					// time (ms) between showing splash and login screens
	public static long DEBUG_SPLASHTIME = 200; 	 					// special time (ms) between screens used to speed testing
	public static boolean decoyLoginButton = false; 			 	// is login button visible on decoy screen
	public static boolean showInstructions = true; 			 		// allow showing instructions and interface tutorials
	public static boolean showUpgradeOption1 = true; 			 	// show upgrade option in options menu
	public static boolean showUpgradeButton = true; 			 	// show upgrade button in place of login button
	public static final String confirmSendYes = "confirmSendYes"; 	 	// do confirm for sending of msgs
	public static final String confirmSendNo = "confirmSendNo";  	 		// don't confirm for sending of msgs
	public static final String confirmDeliveryYes = "confirmDeliveryYes";	// do confirm for delivery of msgs
	public static final String confirmDeliveryNo = "confirmDeliveryNo";	// don't confirm for delivery of msgs
	public static final String warnPackage = "warn_package"; 	 			// show warning about modified packages
	public static final String warnInstall = "warn_install"; 	 			// show warning about installation errors
	public static final String licenseChecks = "num_license_chks"; 	 	// number of license checks
	public static final String scanDone = "need_scan"; 	 				// whether a scan is needed
	
	/**
	 * 0 turns off all gated logging. Callers test different thresholds: above 0 requests test ads,
	 * and above 3, 7 and 8 enable more log lines.
	 */
	public static int debugLevel = 0;

	// constants used to identify state of authentication
	public final static String PREFS_NAME = "AuthPrefFile";
	public final static String SCAN_FILE = "ScanFile";
	public final static String FLAGS_FILE = "FlagsFile";
	public final static String DB_FILE = "DBFile";
	public static String AUTH_STATUS = "AuthStatus";
	public static String SCAN_TYPE = "ScanType";
	public static String THEME_SELECT = "Theme";
	public static String MSG_ORDER = "MsgOrder";
	public static String TXT_SIZE = "TextSize";
	public static String NOTIFY_SCREEN = "NotifyScreen";
	public static String PINK_THEME = "Pink";
	public static String STANDARD_THEME = "Standard";
	public static String BLUE_THEME = "Blue";
	public static String GREEN_THEME = "Green";
	public static String DARK_THEME = "Dark";
	public static String LIGHT_THEME = "White";
	/**
	 * This copies GREEN_THEME's value when the class loads. Reassigning GREEN_THEME later does not
	 * change the default.
	 */
	public static String DEFAULT_THEME = GREEN_THEME;
	public static String MSG_DESC_ORDER = "DESC";
	public static String MSG_ASC_ORDER = "ASC";
	public static String TEXT_SM = "TxtSml";
	public static String TEXT_MED = "TxtMed";
	public static String TEXT_LRG = "TxtLrg";
	public static int txt_sml = 12;
	public static int txt_med = 14;
	public static int txt_lrg = 16;
	public static String NOTIFY_LOGIN_SCREEN = "LoginScreen";
	public static String NOTIFY_HOME_SCREEN = "HomeScreen";
	public static String NOTIFY_CONTACTS_SCREEN = "ContactsScreen";
    /**
     * When true, SpaTextConfig shows and enables its Upgrade row.
     */
    public static boolean freeVersion = true;
    public static boolean licenseVerified = false;
    public static boolean femaleApp = false;  						// application show female icons
    public static boolean maleApp = true;  							// application show male icons

    // constants used to key preferences
	public static final String passwordKey = "passwordTxt";
	public static final String wipeKey = "wipeTxt";
	public static final String logKey = "logEntry";

    // constants used to specify homescreen and related functionality
	public static final Class homeClass = SpaTextDecoyHome.class;
	public static final String homescreenClass = "com.garsaza.SecondPhoneTextFbl.SpaTextDecoyHome";
	public final static String logEntry = "log_entry";
	public final static String confirmSendKey = "confirmSend";
	public final static String confirmDeliveryKey = "confirmDelivery";
	public final static String contactInstFlg = "dispContactInst";
	/**
	 * There are two limits, 5 and 500. Which one applies is left to the caller.
	 */
	public static int freeVersionContacts = 5; 					// number of contacts available in free version
	public static int licensedVerContacts = 500; 				// number of contacts available in licensed version

	// constants used to specify login activities
	public static int AUTHENTICATE = 0;
	public static int CONFIG = 1;
	public static int PASSWORD = 2;
	public static int LOGENTRY = 3;
	public static int SPLASHSCREEN = 4;
	public static int INITPWD = 5;
	public static int LOGLIST = 6;
	public static int ABOUTUS = 7;
	public static int TEXTTHREAD = 10;
	public static int SECRETMSGSETUP = 11;
	public static int CONTACTSETUP = 12;
	public static int CONTACTSELECT = 13;
	public static int UPGRADE = 14;
	public static int SHORTCUT = 15;
	public static int CONTACTLIST = 16;
	public static int DEF_TEXTMSGS = 17;
	public static int FAKE_MESSAGES = 18;
	public static int CONTACTCALL = 19;
	public static int CONTACTLOGSELECT = 20;
	public static int SCAN = 21;
	public static int WIPE = 22;
	public static int SETTINGS = 23;

	// logging strings
	public static String homeLogDescr = "Home Page Access";
	public static String authLogDescr = "Login Attempt";
	public static String homeButtonLogDescr = "Play/About/Settings Button Pressed";

	// database path
	public static final String dbPathName = "/data/data/com.garsaza.SecondPhoneTextFbl/databases/";

	// google tracker event categories
	public static String gat_Button = "Button";
	public static String gat_Error = "Error";
	public static String gat_MenuItem = "Menu";
	public static String gat_Message = "Message";
	public static String gat_Info = "Info";
	public static String gat_Click = "Click";
	public static String gat_License = "License";
	public static String gat_Warning = "Warning";
	public static String gat_Update = "Update";
	public static String gat_Ads = "Ads";
	public static String gat_PageInfo = "PageInfo";
	
	// google tracker event buttons/items
	public static String gatAdAveRequestTime = "AdAveRequestTime";
	public static String gatAdRequests = "AdRequests";
	public static String gatAdImpressions = "AdImpressions";
	public static String gatPageTime = "PageTime";
	public static String gatPageView = "PageView";
	public static String gatPageAveTime = "AvePageTime";

	// further tracker events
	public static String gatContactCallBlocked = "CallBlocked";
	public static String gatContactTextBlocked = "TextBlocked";
	public static String gatContactHideLogs = "HideCallLogs";
	public static String gatContactForbidden = "Forbidden";
	public static String gatContactSPA = "SPAChecked";
	public static String gatContactGingerbread = "GingerbreadCallBlockMsg";
	public static String gatModeStealth = "Mode-Stealth";
	public static String gatModeQuiet = "Mode-Quiet";
	public static String gatModeNormal = "Mode-Normal";
	public static String gatContactListWarn = "SMS-Warn";
	public static String gatContactListLongHold = "ContactList-LongHold";
	public static String gatContactListHelp = "ContactList-Help";
	public static String gatThemePink = "Theme-Pink";
	public static String gatThemeStandard = "Theme-Standard";
	public static String gatThemeBlue = "Theme-Blue";
	public static String gatThemeGreen = "Theme-Green";
	public static String gatThemeDark = "Theme-Dark";
	public static String gatThemeLight = "Theme-White";
	public static String gatTextListHelp = "TextList-Help";
	public static String gatTextListCall = "TextList-Call";
	public static String gatMsgOrderDesc = "MsgDesc";
	public static String gatMsgOrderAsc = "MsgAsc";
	public static String gatTxtSizeSml = "TextSmall";
	public static String gatTxtSizeMed = "TextMed";
	public static String gatTxtSizeLrg = "TextLrg";
	public static String gatTextListLongHold = "TextList-LongHold";
	public static String gatInitPassword = "Password-NewInstall";
	
	// call blocking options and special phone numbers
	public static String blockUnknownCalls 		= "blockUnknown";
	public static String blockUnknownCallsNoVM 	= "blockUnknownNoVM";
	public static String blockPrivateCalls 		= "blockPrivate";
	public static String blockPrivateCallsNoVM 	= "blockPrivateNoVM";
	/**
	 * A leading minus sign keeps these markers apart from any all-digit phone number.
	 */
	public static String unknownNumber = "-1";
	public static String privateNumber = "-2";
}
