/*
 * Shared constants: the default account id, logout extras, storage key names, download broadcast
 * extra keys and an HTML page template. AlbumLoader compares against DEFAULT_ACCOUNT_ID to skip
 * the purchase lookup.
 */
package net.brarerio.ghostworld.utils;

public interface Constants
{
	/** 默认的用户id */
	int DEFAULT_ACCOUNT_ID = -1;
	/** 默认头像文件名 */
	String DEFAULT_AVATAR_FILE_NAME = "square";

	/**
	 * Extra key whose value is a logout reason such as LOGOUT_REASON_KICK.
	 */
	String EXTRA_LOGOUT_REASON = "reason";

	/** 被踢下线 */
	int LOGOUT_REASON_KICK = 1;

	/** 系统设置 */
	String SYSTEM_SP = "sys";

	/** 当前账号的id */
	String  SP_ID        		= "id";
	/** 当前账号的登录token */
	String  SP_TOKEN     		= "token";
	/** 当前账号的昵称 */
	String  SP_NAME      		= "name";
	/** 当前账号的性别 */
	String  SP_GENDER    		= "gender";
	/** 当前账号的邮箱 */
	String  SP_EMAIL     		= "email";
	/** 当前账号的手机号 */
	String  SP_PHONE     		= "phone";
	/** 当前账号的会员有效日期 */
	String  SP_EXPIRED   		= "expired";
	/** 当前账号的会员有效日期 */
	String  SP_EXPIRED2  		= "expired2";
	/** 当前账号的会员有效日期 */
	String  SP_EXPIRED3  		= "expired3";
	/** 当前账号是否包月 */
	String  SP_PREMIUM   		= "premium";
	/** 当前账号的头像图片文件名，如果没有为default_avatar_file_name */
	String  SP_AVATAR    		= "avatar";
	/** 当前账号的头像网络路径，如果为空，则使用default_avatar_file_name */
	String  SP_IMGURL   		= "imgUrl";

	/** 正在播放的album的id */
	String  SP_PLAYING_ALBUM    = "playing_album";
	/** 正在播放的合集的id */
	String  SP_PLAYING_COLLECTION    = "playing_colleciton";
	/** 正在播放的audio的id */
	String  SP_PLAYING_AUDIO    = "playing_audio";
	/** 正在播放列表 */
	String  SP_PLAYLIST    = "playlist";

	/**
	 * AUDIO, PROGRESS and SIZE are the extra keys on Downloader's broadcasts, carrying the audio
	 * id, bytes received and total size.
	 */
	String AUDIO = "audio";

	/*
	 * 此字段表示下载开关当前是否是wifi模式
	 */
	String isWifi = "isWifi";

	String PROGRESS = "progress";

	String SIZE = "size";

	/**
	 * A String.format pattern: %s takes the body HTML and %% yields a literal percent, so the raw
	 * string is not valid CSS until it is formatted.
	 */
	String HTML_TEMPLATE = "<html>\n<head>\n" +
			"    <style>\n" +
			"        body { font-family: HelveticaNeue; color: #ccc; padding-top: 1cm; padding-bottom: 1cm}\n" +
			"        img {margin-left: auto; margin-right: auto; display: block; border-radius: 10px; width: 100%%; }\n" +
			"        hr { border: solid 0.5px !important; color: #999; height: 0.5px; }\n" +
			"        table, th, td { border-collapse: collapse; border: solid 1px !important; color: #999; }\n" +
			"        a { color: #F7DA64; text-decoration: none; }\n" +
			"    </style>\n" +
			"</head>\n" +
			"<body>\n%s\n</body>\n</html>";

	int MAX_AVATAR_SIZE = 1024;
}
