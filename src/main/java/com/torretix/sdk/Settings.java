/*
 * Holds the portal's settings as statics. Each URL field is SERVER plus a fixed path, built once
 * when the class loads, so the torretix.server property must be set before anything first touches
 * Settings; setting it later changes none of them. The URL fields are public and not final, so
 * code may also overwrite a single one.
 */
package com.torretix.sdk;

/**
 * Server addresses and keys of the game portal. The base address comes from the system property
 * "torretix.server" (for example http://127.0.0.1:18758 for the server stand-in in stubs/); without it
 * the production host is used.
 */
public class Settings {
	/**
	 * The default is used only when the property is unset. Every path below starts with "/", so a
	 * base ending in "/" gives a doubled slash such as "//api/Member/Login".
	 */
	public static final String SERVER = System.getProperty("torretix.server", "https://sdk.gameportal.example");

	/**
	 * These ids and keys are mutable public statics; nothing in this class reads them.
	 */
	public static String CoFacId = "7001";
	public static String CoFacKey = "co-fac-key";
	public static String MEMBER_BOARD_KEY = "board-key";
	public static String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA";
	public static boolean IsFloatMenuOpen = true;

	public static String MEMBER_LOGIN_URL = SERVER + "/api/Member/Login";
	public static String MEMBER_RE_LOGIN_URL = SERVER + "/api/Member/ReLogin";
	public static String GET_1758_ACCOUNT_URL = SERVER + "/api/Member/GetAccount";
	public static String JOIN_1758_URL = SERVER + "/api/Member/Join";
	public static String JOIN_1758_URL_D = SERVER + "/api/Member/JoinFast";
	public static String CHECK_GAME_MAINTAIN_URL = SERVER + "/api/Game/CheckMaintain";
	public static String GET_ANN_URL = SERVER + "/api/Game/Ann";
	public static String GET_AD_URL = SERVER + "/api/Game/Ads";
	public static String CASINO_GET_GAMES_URL = SERVER + "/api/Casino/Games";
	/**
	 * This URL and the two image URLs under /img end in "/", so a name appended directly lands
	 * below that folder.
	 */
	public static String FAC_INFO_URL = SERVER + "/facinfo/";

	public static String GET_PRODUCT_LIST_URL = SERVER + "/api/Billing/Products";
	/**
	 * Ends in "?price=", so the price is appended as text: 150 gives
	 * "/api/Billing/Services?price=150" after SERVER. The HK form and the graph URL ending in
	 * "access_token=" work the same way.
	 */
	public static String GET_SERVICE_LIST_URL = SERVER + "/api/Billing/Services?price=";
	public static String GET_SERVICE_LIST_URL_HK = SERVER + "/api/Billing/ServicesHK?price=";
	public static String TO_BILLING_PURCHASE = SERVER + "/pay/Billing";
	public static String TO_BILLING_PURCHASE_HK = SERVER + "/pay/BillingHK";
	public static String GET_INGAME_URL = SERVER + "/api/Pay/InGame";
	public static String GET_INGAME_URL_HK = SERVER + "/api/Pay/InGameHK";
	public static String MOL_SERVICE_URL = SERVER + "/api/Pay/Mol";
	public static String GET_G_PRODUCT_LIST_URL = SERVER + "/api/Google/Products";
	public static String GOOGLE_TradeInitial_URL = SERVER + "/api/Google/TradeInitial";
	public static String GOOGLE_CONFIRM_URL = SERVER + "/api/Google/TradeConfirm";

	public static String MEMBER_ARTICLE_LIST_URL = SERVER + "/api/Board/Articles";
	public static String MEMBER_ARTICLE_DETAIL_LIST_URL = SERVER + "/api/Board/Replies";
	public static String MEMBER_ARTICLE_MAKE_COMMENT_URL = SERVER + "/api/Board/Comment";

	public static String MEMBER_INVITE_LIST_URL = SERVER + "/api/Invite/Prizes";
	public static String MEMBER_INVITE_USER_POINT_URL = SERVER + "/api/Invite/Point";
	public static String MEMBER_INVITE_REDEEM_PRIZE_URL = SERVER + "/api/Invite/Redeem";
	public static String MEMBER_INVITE_URL = SERVER + "/api/Invite/Invite";
	public static String MEMBER_IS_INVITED_URL = SERVER + "/api/Invite/IsInvited";
	public static String MEMBER_INVITE_LOG_URL = SERVER + "/api/Invite/Log";
	public static String MEMBER_INVITE_PRIZE_LOG_URL = SERVER + "/api/Invite/PrizeLog";

	public static String MEMBER_FB_INVITE_URL = SERVER + "/api/Fb/Invite";
	public static String MEMBER_FB_SHARE_URL = SERVER + "/fb/share";
	public static String MEMBER_FB_SHARE_IMG_URL = SERVER + "/img/share/";
	public static String MEMBER_FB_INVITE_IMG_URL = SERVER + "/img/invite/";
	public static String MEMBER_FB_SHARE_PRIZE_URL = SERVER + "/api/Fb/SharePrize";
	public static String MEMBER_FB_CHECK_LIKES_URL = SERVER + "/api/Fb/CheckLikes";
	public static String MEMBER_FB_FANS_PAGE_GRAPH_URL = SERVER + "/graph/me/likes?access_token=";
}
