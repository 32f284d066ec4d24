/*
 * Builds the request URLs for a remote HTTP service, and the identity headers sent with those
 * requests. Every URL getter starts a StringBuilder from one of two base constants, appends a path
 * and any query parameters, and ends in appendOsInfo. appendOsInfo adds the client parameters and
 * passes the string to toServer, which rewrites it onto another host only when the xiliuji.server
 * JVM property is set. addUserCookie reads the current user from UserProcessor to build the
 * headers. The join helpers are plain string utilities. Every method is static and the class keeps
 * no mutable state, so calls need no particular order.
 */
package com.zaldalix.xiliuji.processor;

import com.zaltador.android.tools.system.SystemUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * URL 管理，所有URL 在这里添加
 * 
 */
public class URLManager {

	private static final boolean IS_DEBUG = false;
	/** 测试服务器地址 */
	private static final String DEBUG_SERVER_API_USAGE = "http://192.168.31.64/api";

	/** 正式服务器地址 */
	private static final String ONLINE_SERVER_API_USAGE = "https://www.service.example/api";
    /**
     * Base for the chat, lecture, post and topic URLs and for the getUserApi group. It has no path
     * part, so each appended path starts at the host root, unlike ONLINE_SERVER_API_USAGE, whose
     * paths land under "/api".
     */
    private static final String ONLINE_API_XILIUJI_USAGE = "https://api.service.example";
    private static final String DEBUG_API_XILIUJI_USAGE = "https://api.service.example";

    //账号接口
    private static final String API_USER_LOGIN = "/user/login?_fmt=json&_t=app";
    private static final String API_USER_LOGOUT = "/user/logout?_fmt=json";
    private static final String API_USER_REGISTER = "/user/reg?_fmt=json";
    /**
     * Paths ending in "?_=" leave the _ parameter empty once appendOsInfo adds its parameters,
     * giving for example "/user/upmeta?_=&_app=android&_ver=...".
     */
    private static final String API_USER_UPMETA = "/user/upmeta?_=";
    private static final String API_USER_UPEMAIL = "/user/upemail?_=";
    private static final String API_USER_UPMOBILE = "/user/upmobile?_=";
    private static final String API_USER_RECOVER = "/user/recover?_=";
    private static final String API_USER_RENAME = "/user/rename?_=";
    private static final String API_USER_REPASS = "/user/repasswd?_=";
    private static final String API_USER_UPAVATAR = "/user/upavatar?_=";
    private static final String API_USER_SEND_CODE = "/user/code?_=";
    private static final String API_USER_GET_INFO = "/user/getinfo?_=";
    private static final String API_USER_GET_META = "/user/getmeta?_=";
    private static final String API_USER_FOLLOW = "/user/follow?_=";
    private static final String API_USER_UNFOLLOW = "/user/unfollow?_=";
    private static final String API_USER_GET_FANS = "/user/fans?_=";
    private static final String API_USER_GET_FOLLOWER = "/user/fuhrern?_=";
    private static final String API_USER_REPORT = "/user/report?_=";
    private static final String API_USER_PUSH_TO_BLACKLIST = "/user/pushToBL?_=";
    private static final String API_USER_PULL_FROM_BLACKLIST = "/user/popFromBL?_=";
    private static final String API_USER_MINI_PROFILE = "/user/profile?_=";
    private static final String API_USER_SEARCH = "/user/search?_=";

    //话题接口
    private static final String API_TOPIC_SUMMARY = "/post/topic?_=";
    private static final String API_USER_AT_ME="/user/atme?=_";

    /**
     * One enum serves two builders. getUserApi handles ten of its 23 values on the API host, and
     * getAccountApi handles the other thirteen on the server host under "/api". Adding a value
     * means adding a case to exactly one of those switches.
     */
    public enum UserApiNum
    {
        API_NUM_LOGIN,
        API_NUM_LOGOUT,
        API_NUM_UPMETA,
        API_NUM_UPEMAIL,
        API_NUM_UPMOBILE,
        API_NUM_REGISTER,
        API_NUM_RENAME,
        API_NUM_RECOVER,
        API_NUM_REPASS,
        API_NUM_UPAVATAR,
        API_NUM_SEND_CODE,
        API_NUM_GETMETA,
        API_NUM_GETINFO,
        API_NUM_FOLLOW,
        API_NUM_UNFOLLOW,
        API_NUM_FANS,
        API_NUM_FUHRERN,
        API_NUM_REPORT,
        API_NUM_PUSH_TO_BL,
        API_NUM_POP_FROM_BL,
        API_NUM_MINI_PROFILE,
        API_NUM_SEARCH,
        API_NUM_ATME
    };

    public static String getUserApi(UserApiNum apinum){
        StringBuilder sb = new StringBuilder(ONLINE_API_XILIUJI_USAGE);
        switch (apinum){
            case API_NUM_FOLLOW:
                sb.append(API_USER_FOLLOW);
                break;
            case API_NUM_UNFOLLOW:
                sb.append(API_USER_UNFOLLOW);
                break;
            case API_NUM_FANS:
                sb.append(API_USER_GET_FANS);
                break;
            case API_NUM_FUHRERN:
                sb.append(API_USER_GET_FOLLOWER);
                break;
            case API_NUM_POP_FROM_BL:
                sb.append(API_USER_PULL_FROM_BLACKLIST);
                break;
            case API_NUM_PUSH_TO_BL:
                sb.append(API_USER_PUSH_TO_BLACKLIST);
                break;
            case API_NUM_REPORT:
                sb.append(API_USER_REPORT);
                break;
            case API_NUM_MINI_PROFILE:
                sb.append(API_USER_MINI_PROFILE);
                break;
            case API_NUM_SEARCH:
                sb.append(API_USER_SEARCH);
                break;
            case API_NUM_ATME:
                sb.append(API_USER_AT_ME);
                break;
        }
        return appendOsInfo(sb);
    }

    /**
     * Same switch pattern as getUserApi, but for the account operations on
     * ONLINE_SERVER_API_USAGE. An unhandled value likewise yields the bare "/api" base with the
     * client parameters. Login and logout paths carry their own _fmt query values, to which
     * appendOsInfo then adds "&_app=...".
     */
    public static String getAccountApi(UserApiNum apiNum){
        StringBuilder sb = new StringBuilder(ONLINE_SERVER_API_USAGE);
        switch (apiNum) {
            case API_NUM_LOGIN:
                sb.append(API_USER_LOGIN);
                break;
            case API_NUM_LOGOUT:
                sb.append(API_USER_LOGOUT);
                break;
            case API_NUM_REGISTER:
                sb.append(API_USER_REGISTER);
                break;
            case API_NUM_RENAME:
                sb.append(API_USER_RENAME);
                break;
            case API_NUM_RECOVER:
                sb.append(API_USER_RECOVER);
                break;
            case API_NUM_REPASS:
                sb.append(API_USER_REPASS);
                break;
            case API_NUM_UPAVATAR:
                sb.append(API_USER_UPAVATAR);
                break;
            case API_NUM_UPEMAIL:
                sb.append(API_USER_UPEMAIL);
                break;
            case API_NUM_UPMOBILE:
                sb.append(API_USER_UPMOBILE);
                break;
            case API_NUM_UPMETA:
                sb.append(API_USER_UPMETA);
                break;
            case API_NUM_SEND_CODE:
                sb.append(API_USER_SEND_CODE);
                break;
            case API_NUM_GETMETA:
                sb.append(API_USER_GET_META);
                break;
            case API_NUM_GETINFO:
                sb.append(API_USER_GET_INFO);
                break;
        }
        return appendOsInfo(sb);
    }
    /**
     * Topic summary URL, built as "/post/topic?_=" on the API host. It takes no parameters.
     */
    public static String getApiTopicSummary(){
        StringBuilder sb=new StringBuilder(ONLINE_API_XILIUJI_USAGE);
        sb.append(API_TOPIC_SUMMARY);
        return appendOsInfo(sb);
    }

    // 获取推荐的学校信息
	public static String getRecommendSchoolUrl() {
		StringBuilder url = new StringBuilder(ONLINE_SERVER_API_USAGE)
				.append("/recommendation/undergraduate?");
		return appendOsInfo(url);
	}

	// 获取自己的收藏学校列表
	public static String getFavoriteSchoolUrl() {
		StringBuilder url = new StringBuilder(ONLINE_SERVER_API_USAGE)
				.append("/favorite/fetch?");
		return appendOsInfo(url);
	}

	// 获取所有的学校列表
	public static String getSearchSchoolUrl() {
		StringBuilder url = new StringBuilder(ONLINE_SERVER_API_USAGE)
				.append("/search/school?");
		return appendOsInfo(url);
	}

	// 获取学校的详细信息
	public static String getSchoolDetailUrl(int id) {
		StringBuilder url = new StringBuilder(ONLINE_SERVER_API_USAGE)
				.append("/school/data?");
		// The int is written in decimal, so id 42 gives "/school/data?id=42&_app=android...".
		url.append("id=").append(id);
		return appendOsInfo(url);
	}

	// 获取自动补全的学校列表
	public static String getAutoSchoolUrl(String word) {
		StringBuilder url = new StringBuilder(ONLINE_SERVER_API_USAGE)
				.append("/search/autoschool?");
		// The word is appended verbatim with no URL encoding. Callers must escape any characters
		// such as '&', '#' or spaces before passing it, or they will split the query.
		url.append("query=").append(word);
		return appendOsInfo(url);
	}

	// 获取"收藏"
	public static String getFavoriteListUrl() {
		StringBuilder url = new StringBuilder(ONLINE_SERVER_API_USAGE)
				.append("/favorite/summary?");
		return appendOsInfo(url);
	}

	// 添加“收藏”
	public static String getAddFavoriteSchoolUrl() {
		StringBuilder url = new StringBuilder(ONLINE_SERVER_API_USAGE)
				.append("/favorite/add?");
		return appendOsInfo(url);
	}

	// 删除“收藏”
	public static String getDeleteFavoriteSchoolUrl() {
		StringBuilder url = new StringBuilder(ONLINE_SERVER_API_USAGE)
				.append("/favorite/del?");
		return appendOsInfo(url);
	}

	// 检查应用升级信息
	public static String getCheckUpdateUrl(String version) {
		StringBuilder url = new StringBuilder(ONLINE_SERVER_API_USAGE)
				.append("/app/boot?");
		// The path carries its own os=android ahead of the version, and appendOsInfo then adds
		// _app=android and _ver as well. The version string is appended unencoded, in the same way
		// as other text parameters.
		url.append("os=").append("android");
		url.append("&version=").append(version);
		return appendOsInfo(url);
	}

	/**
	 * Builds the identity headers for an authenticated request from the current user held by
	 * UserProcessor. With no user it returns an empty array rather than null. Otherwise it returns
	 * the uid header, followed by the ukey header when the ukey is non-null, so the array has zero
	 * to two entries.
	 */
	public static Header[] addUserCookie() {
		List<Header> headerLists = new ArrayList<Header>();
		if (UserProcessor.getInstance().getUserInfo() != null) {
            // The "" concatenation turns xlj_uid into its string form, whatever its declared type.
            String xlj_uid = ""+UserProcessor.getInstance().getUserInfo().xlj_uid;
			if (xlj_uid != null)
				headerLists.add(new BasicHeader("x-xlj-uid", xlj_uid));
			String xlj_ukey = UserProcessor.getInstance().getUserInfo().xlj_ukey;
			if (xlj_ukey != null)
				headerLists.add(new BasicHeader("x-xlj-ukey", xlj_ukey));
		}
		// Converts to a Header array sized to the list, which is the form HttpClient-style header
		// APIs accept.
		return headerLists.toArray(new Header[headerLists.size()]);
	}

	/**
	 * Joins the elements with the delimiter placed only between neighbours, so {"a","b","c"} with
	 * "," gives "a,b,c". A null element is written as "null" by String.valueOf, and an empty array
	 * gives "".
	 */
	public static String join(Object[] s, String delimiter) {
		StringBuffer str_buff = new StringBuffer();
		int len = s.length;
		for (int i = 0; i < len; i++) {
			str_buff.append(String.valueOf(s[i]));
			if (i < (len - 1))
				str_buff.append(delimiter);
		}
		return str_buff.toString();
	}

	/**
	 * List counterpart of the array join, with the same rules: the delimiter goes between elements
	 * only, null entries print as "null", and an empty list yields "".
	 */
	public static String join(List<String> s, String delimiter) {
		StringBuffer str_buff = new StringBuffer();
		int len = s.size();
		for (int i = 0; i < len; i++) {
			str_buff.append(String.valueOf(s.get(i)));
			if (i < (len - 1))
				str_buff.append(delimiter);
		}
		return str_buff.toString();
	}

	// 获取学校的排行
	public static String getSchoolListUrl(int type, int page) {
		StringBuilder url = new StringBuilder(ONLINE_SERVER_API_USAGE)
				.append("/search/school?");
		url.append("order=");
		// Maps the caller's type onto the server's order code by shifting it up by one: type 1 →
		// "2", 2 → "3", 3 → "4". Any other type, including 0 or a negative number, falls back to
		// "1". Example: type 2, page 3 gives "/search/school?order=3&p=3&_app=...".
		if (type == 1) {
			url.append("2");
		} else if (type == 2) {
			url.append("3");
		} else if (type == 3) {
			url.append("4");
		} else {
			url.append("1");
		}
		// A page of zero or below leaves the p parameter out entirely.
		if (page > 0)
			url.append("&p=").append(page);
		return appendOsInfo(url);
	}
	/**
	 * 判断是否有新聊天信息
	 */
	public static String checkHasNewLettersUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/chat/have?");
		return appendOsInfo(url);
	}

	/**
	 * 增量同步与某个用户的聊天消息
	 *
	 * @param userId 对方用户id
	 * @param pre 是否只取未读
	 * @param lastId 最后一条消息id
	 * @param limit 条数
	 */
	public static String syncUserLetterUrl(String userId, String pre, String lastId, long limit) {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/chat/messages?");
		url.append("targetUserId=").append(userId);
		url.append("&unread=").append(pre);
		url.append("&lastMessageId=").append(lastId);
		url.append("&limit=").append(limit);
		return appendOsInfo(url);
	}
	/**
	 * 获取会话列表
	 *
	 * @param lastUpdate 起始位置
	 * @param limit 条数
	 */
	public static String syncUserSessionUrl(long lastUpdate, long limit,
											long timestamp, boolean init) {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/chat/sessions?");
		url.append("start=").append(lastUpdate);
		url.append("&limit=").append(limit);
		url.append("&timestamp=").append(timestamp);
		// The initial flag is sent only when init is true. A false value omits the parameter
		// rather than sending 0.
		if (init) {
			url.append("&initial=").append("1");
		}
		return appendOsInfo(url);
	}

	/**
	 * 发送一条聊天信息
	 */
	public static String sendChatMessageUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/chat/send?");
		return appendOsInfo(url);
	}

	// 获取讲座列表
	public static String getLectureListUrl(int start, int limit) {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/lecture/list?");
		url.append("start=").append(start);
		url.append("&limit=").append(limit);
		return appendOsInfo(url);
	}

	// 退出讲座
	public static String getLectureExitUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/lecture/user/leave?");
		return appendOsInfo(url);
	}

	// 解除讲座成员禁言
	public static String getLectureFreeUserUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/lecture/user/free?");
		return appendOsInfo(url);
	}

	// 禁言讲座成员
	public static String getLectureFreezeUserUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/lecture/user/freeze?");
		return appendOsInfo(url);
	}

	// 获取讲座消息
	public static String getLectureMessagesUrl(String lectureId, String lastMessageId, int limit, String showUids) {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/lecture/message/list?");
		url.append("lectureId=").append(lectureId);
		url.append("&lastMessageId=").append(lastMessageId);
		url.append("&limit=").append(limit);
		// showUids is passed through as one unencoded string. Any list format, for example one
		// joined with join, has to be prepared by the caller.
		url.append("&userIds=").append(showUids);
		return appendOsInfo(url);
	}

	// 加入讲座
	public static String getJoinLectureUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/lecture/user/join?");
		return appendOsInfo(url);
	}

	// 获取讲座成员
	public static String getLectureMembersUrl(String lectureId) {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/lecture/user/members?");
		url.append("lectureId=").append(lectureId);
		return appendOsInfo(url);
	}

	// 删除讲座消息
	public static String removeLectureMessageUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/lecture/message/rm?");
		return appendOsInfo(url);
	}

	// 举报讲座消息
	public static String reportLectureMessageUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/lecture/message/report?");
		return appendOsInfo(url);
	}

	// 发送讲座消息
	public static String sendLectureMessageUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/lecture/message/send?");
		return appendOsInfo(url);
	}

	// 搜索用户
	public static String searchLinkedUserUrl(String keyword, int start, int limit) {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/user/search?");
		url.append("keyword=").append(keyword);
		url.append("&start=").append(start);
		url.append("&limit=").append(limit);
		return appendOsInfo(url);
	}

	// 发布动态
	public static String sendTimeLineUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/post/send?");
		return appendOsInfo(url);
	}

	// 赞动态
	public static String sendLikeTimeLineUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/post/like?");
		return appendOsInfo(url);
	}

	// 取消赞
	public static String cancelLikeTimeLineUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/post/like/undo?");
		return appendOsInfo(url);
	}

	// 评论动态
	public static String sendTimeLineCommentUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/post/comment?");
		return appendOsInfo(url);
	}

	// 获取用户关注的话题
	public static String getUserTopicUrl(String userId) {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/user/topic/list?");
		url.append("userId=").append(userId);
		return appendOsInfo(url);
	}

	// 获取话题下的动态
	public static String getTopicTimeLineUrl(String text, int last, int limit) {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/post/timeline?");
		// Shares the "/post/timeline" path with getTimeLineUrl. The topic text is appended raw and
		// needs encoding by the caller.
		url.append("topic=").append(text);
		url.append("&last=").append(last);
		url.append("&limit=").append(limit);
		return appendOsInfo(url);
	}

	// 获取@我的动态
	public static String getAtMeTimeLineUrl(int last, int limit) {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/user/atme?");
		url.append("last=").append(last);
		url.append("&limit=").append(limit);
		return appendOsInfo(url);
	}

	// 获取动态的评论列表
	public static String getTimeLineCommentUrl(String postId, String type, int last, int limit) {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/post/comment/list?");
		url.append("postId=").append(postId);
		url.append("&type=").append(type);
		url.append("&last=").append(last);
		url.append("&limit=").append(limit);
		return appendOsInfo(url);
	}

	// 转发动态
	public static String forwardTimeLineUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/post/forward?");
		return appendOsInfo(url);
	}

	// 获取动态的转发列表
	public static String getTimeLineForwardUrl(String postId, int last, int limit) {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/post/forward/list?");
		url.append("postId=").append(postId);
		url.append("&last=").append(last);
		url.append("&limit=").append(limit);
		return appendOsInfo(url);
	}

	// 获取动态列表
	public static String getTimeLineUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/post/timeline?");
		return appendOsInfo(url);
	}

	// 删除动态
	public static String deleteTimeLineUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/post/del?");
		return appendOsInfo(url);
	}

	// 举报动态
	public static String reportTimeLineUrl() {
		// Post reports go to the same "/user/report" path that reportCommentUrl and
		// reportChatMessageUrl use. Which object is being reported must therefore be told apart by
		// the request body.
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/user/report?");
		return appendOsInfo(url);
	}

	// 删除评论
	public static String deleteCommentUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/post/comment/del?");
		return appendOsInfo(url);
	}

	// 举报评论
	public static String reportCommentUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/user/report?");
		return appendOsInfo(url);
	}

	// 删除聊天消息
	public static String deleteChatMessageUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/chat/rm?");
		return appendOsInfo(url);
	}

	// 举报聊天消息
	public static String reportChatMessageUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/user/report?");
		return appendOsInfo(url);
	}

	// 判断是否有新的@我
	public static String hasNewNotifyURL() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/user/atme/hasNew?");
		return appendOsInfo(url);
	}

	// 关注话题
	public static String followTopicUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/user/topic/follow?");
		return appendOsInfo(url);
	}

	// 取消关注话题
	public static String unfollowTopicUrl() {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/user/topic/unfollow?");
		return appendOsInfo(url);
	}

	// 是否已关注话题
	public static String isfollowTopicUrl(String name) {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/user/topic/isfollow?");
		url.append("name=").append(name);
		return appendOsInfo(url);
	}

	// 获取 banner 数据
	public static String getBannerDataUrl() {
		// The base already contains "?id=1", so the "&_app=..." added by appendOsInfo continues
		// that query correctly.
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/banner?id=1");
		return appendOsInfo(url);
	}

	// 获取动态详情
	public static String getTimeLineDetailUrl(String mid) {
		StringBuilder url = new StringBuilder(ONLINE_API_XILIUJI_USAGE).append("/post/detail?");
		url.append("postId=").append(mid);
		return appendOsInfo(url);
	}

    /**
     * Every getter ends here. It appends "&_app=android&_ver=<version>&_imei=<value>", taking the
     * last two values from SystemUtil, and then routes the result through toServer. The leading
     * '&' relies on each base already ending in '?' or in an existing parameter, which is why the
     * getters end their paths with '?' or "?_=".
     */
    private static String appendOsInfo(StringBuilder url) {
        return toServer(url.append("&_app=android")
                .append("&_ver=")
                .append(SystemUtil.getVersionName())
                .append("&_imei=")
                .append(SystemUtil.getIMEI())
                .toString());
    }

    /**
     * With the JVM setting xiliuji.server (e.g. "http://127.0.0.1:38080") a URL on host H,
     * "scheme://H[:port]/path", becomes "<xiliuji.server>/H/path"; unset, the URL stays as given.
     */
    public static String toServer(String url) {
        // The property is read on every call, so changing it at runtime affects the URLs built
        // afterwards. An empty or unset property, or a null url, returns the input unchanged.
        String server = System.getProperty("xiliuji.server");
        if (server == null || server.length() == 0 || url == null) {
            return url;
        }
        // Without "://" the whole url is treated as starting at the host.
        int scheme = url.indexOf("://");
        String rest = scheme < 0 ? url : url.substring(scheme + 3);
        int end = rest.length();
        // The host ends at whichever of '/', '?' or '#' comes first. If none is present, the host
        // runs to the end of the string.
        for (char c : new char[]{'/', '?', '#'}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end) end = i;
        }
        String host = rest.substring(0, end);
        // Any port is dropped from the host, so "h:8080" becomes "h" in the rewritten path.
        if (host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        return server + "/" + host + rest.substring(end);
    }

}
