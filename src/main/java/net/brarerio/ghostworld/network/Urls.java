/*
 * Holds the endpoint addresses the app calls, each a static final String made by joining a base
 * address and a path. Constants built on SERVER use REST-style paths, while those built on api_url
 * pass the route in an index.php query string. Constants containing %d or %s are templates to fill
 * with String.format, and GET_GROUP_WITH_ACCOUNT takes two ints, group id first, then listener id.
 * VERSION_URL reads APK_URL, which is declared after it, through a qualified name; because both
 * are compile-time constants the value is folded in, but if APK_URL stopped being constant,
 * VERSION_URL would be built while it is still null and end in "nullRELEASE".
 */
package net.brarerio.ghostworld.network;

public class Urls {

    /**
     * SERVER and APK_URL both build on this host, so changing it moves every REST endpoint and the
     * APK download path together.
     */
    public static final String HOST = "https://app3.storyhub.example";

    /**
     * Version-prefixed root for the REST paths: GET_ALBUM_BY_ID formatted with 42 gives this
     * prefix followed by "/contents/album/42".
     */
    public static final String SERVER = HOST + "/api/v3";

    /**
     * A separate base that no constant in this class builds on; unlike the other bases, it uses
     * plain http.
     */
    public static final String api_img = "http://api.storyhub.example/";

    /**
     * Ends in a slash, so each route appended to it starts directly with "index.php".
     */
    public static final String api_url = "https://api.storyhub.example/";
    // 获取验证码
    public static final String PhoneCode = api_url+"index.php?s=/Api/App/messageSend";
    //获取会员信息
    public static final String VIP_TIME = api_url+"index.php?s=/Api/App/getVipInfo";

    /**
     * As with the other api_url entries, the route goes in the "s" query parameter, not in the
     * path.
     */
    public static final String userInfoCheck = api_url+"index.php?s=/Api/App/userInfoCheck";
    // 获取请求码
    public static final String GET_CODE = SERVER + "/listeners/request_sms";

    // 注册
    public static final String REGISTER = SERVER + "/listeners/sys_register";

    // 登陆
    public static final String LOGIN = SERVER + "/listeners/sys_login";

    //忘记密码
    public static final String forgetPassword = api_url+"index.php?s=/Api/App/forgetPassword";

    // 应用登出
    public static final String LOGOUT = SERVER + "/listeners/logout";

    // 首页推荐数据
    public static final String GET_HOME_RECOMMENDS = SERVER + "/contents/home_recommendations";

    /**
     * Same query-string form as above; neither of these two takes format placeholders.
     */
    public static final String getNewAlbums = api_url+"index.php?s=/Api/App/getNewAlbums";

    public static final String getReadersAlbums = api_url+"index.php?s=/Api/App/getReadersAlbums";

    // 首页分类数据
    public static final String GET_HOME_CATEGORIES = SERVER + "/contents/category";

    // 根据group获取听单列表
    public static final String GET_ALBUMS_BY_GROUP = SERVER + "/contents/group/%d/albums";

    // 根据ID获取听单详情
    public static final String GET_ALBUM_BY_ID = SERVER + "/contents/album/%d";

    // 根据group和用户获取听单信息
    public static final String GET_GROUP_WITH_ACCOUNT = SERVER + "/contents/group/%d/albums/listener/%d";

    //获取主播信息
    public static final String GET_READERS = SERVER + "/contents/readers";

    //获取专辑
    public static final String GET_SEASONS = SERVER + "/contents/seasons";

    //听单搜索
    public static final String SEARCH = SERVER + "/contents/search/%s";

    // 检查线上版本
    public static final String VERSION_URL = Urls.APK_URL + "RELEASE";

    // 下载apk
    public static final String APK_URL = HOST + "/system/apk/";

    /*******************支付相关********************/

    // 获取所有的金币
    public static final String GET_COINS = SERVER + "/coins/all";

    // 金币历史记录
    public static final String GET_COIN_HISTORY = SERVER + "/coins/history";

    // 兑换记录
    public static final String GET_EXCHANGE_HISTORY = SERVER + "/contents/exchanges";

    // 获取用户某个专辑的购买情况
    public static final String GET_ALBUM_PURCHASE_STATE = SERVER + "/listeners/album/%d/purchase_status";

    // 兑换
    public static final String EXCHANGE = SERVER + "/coins/exchange";

    // 购买
    public static final String PAY = SERVER + "/coins/%d/purchase";

    // 优惠码购买
    public static final String PAY_BY_CODE = SERVER + "/codes/consume";

    // 获取支付宝订单字符串
    public static final String GET_PAY_STRING = SERVER + "/coins/%d/alipay_order";

    // 获取充值信息
    public static final String COIN_FLOW = SERVER + "/information/android_recharge";

    // 获取协议
    public static final String COIN_AGREEMENT = SERVER + "/information/agreement";

    /*******************喜欢和历史相关*****************/
    // 获取声音评分
    public static final String GET_AUDIO_RATE = SERVER + "/audios/%d/rate";

    // 设置声音评分
    public static final String SET_AUDIO_RATE = SERVER + "/listeners/audios/%d/rate";

    /*********************成员信息************************/
    // 所有成员
    public static final String GET_MEMBER_ALL = SERVER + "/members/all";

    // 成员根据category获取
    public static final String GET_MEMBER_CATEGORY = SERVER + "/members/category";

    // 获取最新成员
    public static final String GET_MEMBER_LATEST = SERVER + "/members/latest";

    /****************签到相关******************/

    // 检查是否已签到今日
    public static final String IS_CHECK_IN = SERVER + "/listeners/is_checked_in_today";
    /**
     * Unlike the other listener-scoped entries, these three have no placeholders and are used as
     * they stand.
     */
    public static final String CHECK_IN = SERVER + "/listeners/check_in";
    public static final String GET_CHECK_IN = SERVER + "/listeners/total_check_in_time";
    public static final String GET_PLAYED_TIME = SERVER + "/listeners/total_play_time";
    // 声音单独播放时长统计
    public static final String UPLOAD_AUDIO_PLAYED_TIME = SERVER + "/listeners/audios/%d/play_time";

    //===================================帮助手册======================================

    // 获取所有帮助手册标题
    public static final String GET_ALL_HELPS = SERVER + "/helps/all_titles";

    // 获取一篇帮助手册的内容
    public static final String GET_HELP_DETAIL = SERVER + "/helps/%d/detail";
}
