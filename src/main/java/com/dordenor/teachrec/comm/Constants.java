/*
 * Holds app-wide constants grouped into nested interfaces for socket tags, preference keys,
 * handler message codes, resource types and server endpoints. Every value is a compile-time
 * constant except those in BARCODE_PREFIX and URL, which are computed when their interface is
 * first initialized.
 */
package com.dordenor.teachrec.comm;

public class Constants {
    /**
     * 要求的服务端版本号
     */
    public final static int REQUIRE_SERVER_VERSION = 2;
    /**
     * 字符集
     */
    public final static String CHARSET = "utf-8";
    /**
     * 端口号
     */
    public final static int PORT = 18567;
    /**
     * 客户端类型
     */
    public final static int CLIENT_TYPE = 1981;
    /**
     * 应用下载地址
     */
    public final static String DOWNLOAD_PAGE = "http://download.app.example/student.apk";
    /**
     * 忘记密码地址
     */
    public final static String FORGOT_PWD_PAGE = "http://mobile.app.example/forgot.html";

    /**
     * Socket消息的tag值
     */
    static public interface SocketMsgTag {
        /**
         * Tags are single bytes numbered consecutively from 0x01 to 0x15; TAG_MAX_VALUE is larger
         * than every other tag here.
         */
        byte TAG_LOGIN = 0x01;
        byte TAG_CHECK_STATE = 0x02;
        byte TAG_START_CLASS = 0x03;
        byte TAG_END_CLASS = 0x04;
        byte TAG_OPEN_PPT = 0x05;
        byte TAG_SEND_META_KEY = 0x06;
        byte TAG_PPT_NEXT_PAGE = 0x07;
        byte TAG_PPT_PREV_PAGE = 0x08;
        byte TAG_START_ANNOTATION = 0x09;
        byte TAG_ANNOTATION_DRAWING = 0x0A;
        byte TAG_END_ANNOTATION = 0x0B;
        byte TAG_OPEN_WHITEBOARD = 0x0C;
        byte TAG_CLOSE_WHITEBOARD = 0x0D;
        byte TAG_WHITEBOARD_DRAWING = 0x0E;
        byte TAG_WHITEBOARD_UNDO = 0x0F;
        byte TAG_WHITEBOARD_REDO = 0x10;
        byte TAG_WHITEBOARD_CLEAR = 0x11;
        byte TAG_START_RECORD = 0x12;
        byte TAG_STOP_RECORD = 0x13;
        byte TAG_SHOW_BARCODE = 0x14;
        byte TAG_CLOSE_BARCODE = 0x15;
        byte TAG_MAX_VALUE = 0x2F;
    }

    /**
     * SharedPreference的key
     */
    static public interface SharedPreference {
        /**
         * These strings are the stored keys, so changing one makes values saved under the old key
         * unreachable.
         */
        String PREF_RECENT_HOST = "recentHost";
        String PREF_TOKEN = "token";
        String PREF_USER_ID = "userId";
        String PREF_NICKNAME = "nickName";
        String PREF_HEAD_IMG = "headImg";

        String PREF_REMOTE_WIDTH = "remoteWidth";
        String PREF_REMOTE_HEIGHT = "remoteHeight";

        /**
         * Flag names for user settings, read and written under these exact keys.
         */
        String PREF_ONLY_PEN = "onlyPen";
        String PREF_DISCONNECT_AFTER_WEAR_EXIT = "disconnectAfterWearExit";

        String PREF_DEVICE_ID = "deviceId";
    }

    /**
     * 自定义Handler消息类型
     */
    static public interface HandlerMsgType {
        /**
         * Each code is distinct, 101 to 109, so a handler switching on them can tell every message
         * apart.
         */
        int MSG_WHITEBOARD_SELECT_COLOR = 101;
        int MSG_WHITEBOARD_SELECT_PEN = 102;
        int MSG_WHITEBOARD_SELECT_SHAPE = 103;
        int MSG_SOCKET_SENDING_FILE = 104;
        int MSG_SOCKET_START_SEND_FILE = 105;
        int MSG_SOCKET_END_SEND_FILE = 106;
        int MSG_UPLOAD_FILE = 107;
        int MSG_DOWNLOAD_FILE = 108;
        int MSG_QUESTION_PLAY_DONE = 109;
    }

    /**
     * 条形码字符串的前缀
     */
    static public interface BARCODE_PREFIX {
        /**
         * Computed by MD5Utils.encode from a fixed string when this interface is initialized, so
         * reading it runs that call and it cannot be used where a compile-time constant is
         * required.
         */
        String PREFIX_JOIN_GROUP = MD5Utils.encode("app:joinGroup");
    }

    /**
     * 资源类型
     */
    static public interface ResType {
        /**
         * RES_TYPE_OTHER is 10, outside the 100 to 103 range of the other types, so code must not
         * treat the types as one contiguous range.
         */
        int RES_TYPE_VIDEO = 100;
        int RES_TYPE_SURVEY = 101;
        int RES_TYPE_QUESTION = 102;
        int RES_TYPE_IMAGE = 103;
        int RES_TYPE_OTHER = 10;
    }

    /**
     * URL地址
     */
    static public interface URL {
        /**
         * Read once from the system property teachrec.api.prefix when URL is first initialized,
         * falling back to the built-in default; setting the property later changes neither PREFIX
         * nor any endpoint.
         */
        String PREFIX = System.getProperty("teachrec.api.prefix", "https://mobile.app.example/api");
        /**
         * Every endpoint below is PREFIX plus a fixed path, so the property redirects all of them
         * together.
         */
        String VALID_PWD = PREFIX + "/valid/pwd";
        String LOGIN = PREFIX + "/login";
        String REGISTER = PREFIX + "/register";
        String UPLOAD_FILE = PREFIX + "/upload/file";
        String UPLOAD_IMAGE = PREFIX + "/upload/image";
        String UPLOAD_VIDEO = PREFIX + "/upload/video";
        String UPLOAD_QUESTION = PREFIX + "/upload/question";
        String GET_VIDEO_URL = PREFIX + "/video/get/url";
        String NEW_REPLY = PREFIX + "/new/reply";
        String NEW_VOTE = PREFIX + "/new/vote";
        String GET_SURVEY = PREFIX + "/get/survey";
        String NEW_SURVEY = PREFIX + "/new/survey";
        String NEW_ADVISE = PREFIX + "/new/advise";
        String NEW_SUBJECT = PREFIX + "/new/subject";
        String GET_ANSWER = PREFIX + "/get/answer";
        String GET_GROUP = PREFIX + "/get/group";
        String NEW_GROUP = PREFIX + "/new/group";
        String DEL_GROUP = PREFIX + "/del/group";
        String QUIT_GROUP = PREFIX + "/quit/group";
        String VIDEOS = PREFIX + "/videos";
        String GET_SUBJECT = PREFIX + "/subjects";
        String GET_GROUPS = PREFIX + "/groups";
        String JOIN_GROUP = PREFIX + "/join/group";
        String MOD_GROUP = PREFIX + "/mod/group";
        String MOD_USER = PREFIX + "/mod/user";
        String GET_USER = PREFIX + "/user";
        String DEL_VIDEO = PREFIX + "/del/video";
    }
}
