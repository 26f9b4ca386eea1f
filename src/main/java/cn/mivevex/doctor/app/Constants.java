/*
 * Holds the app's shared constants: string keys and type tags, integer status, request and result
 * codes, and storage paths. The paths are built from the external storage directory when the class
 * is first initialized. Several integer groups reuse the same small numbers for unrelated
 * meanings. For example, CHECKING, WITHDRAWING, STATE_DEFAULT and STATE_SENDING are all 0. A value
 * therefore only has meaning next to the group it is compared with.
 */
package cn.mivevex.doctor.app;

import android.os.Environment;

public class Constants {
    public static final String ACTION_MSG = "cn.mivevex.customer.ACTION_CHAT";
    /**
     * 首页也的后退标志
     */
    public final static String CLOSE_HOME = "closeHome";
    public static final String YB_ALIAS = "alias_";// 环信别名前缀
    public static final String ISLOGIN = "islogin";// 是否登陆
    public static final String USERNAME = "username";// 用户名
    public static final String PASSWORD = "password"; // 密码
    public static final String JGREGISTRATIONID = "jgregistrationid";// 极光推送唯一标识
    public static final String AVATAR_IMAGE = "avatar_image";
    public static final String CHECK_IMAGE = "check_image";//资格证书
    public static final String CASE_IMAGE = "case_image";// 病案图片
    public static final String SERVICE_IMAGE = "service_image";// 服务活动图片
    public static final String DICTIONARY_IMAGE = "dictionary_image";// 字典图片
    public static final String REFUND_IMAGE = "refund_image";// 退款图片
    /**
     * Evaluated once at class initialization; concatenating the File calls its toString, so this
     * becomes that directory's path plus "/idongridoctor". IMG_PATH, IMG_LOAD_CACHE_PATH and
     * VOICE_PATH all extend it, e.g. IMG_LOAD_CACHE_PATH ends in "/idongridoctor/img/cache", so
     * changing this root moves all three.
     */
    public static final String MIVEVEX_PATH = Environment
            .getExternalStorageDirectory() + "/idongridoctor";
    public static final String IMG_PATH = MIVEVEX_PATH + "/img";
    public static final String IMG_LOAD_CACHE_PATH = IMG_PATH + "/cache";
    public static final String VOICE_PATH = MIVEVEX_PATH + "/voice";
    public static final int UNKNOW = 0;// 未知类型
    /**
     * DOCTOR_MSG and DOCTOR_SEND are both 1, so code comparing an int against either cannot tell
     * which one was meant.
     */
    public static final int DOCTOR_MSG = 1;// 普通文本消息
    public static final int DOCTOR_SEND = 1;// 医生发送的消息
    public static final int CUSTOMER_SEND = 2; // 签发 病患发送
    /**
     * Milliseconds held as a long; 2000 ms is 2 seconds.
     */
    public static final long SPLASH_DELAY_TIME = 2000; // 启去图停留时间
                                                       // 2秒
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_UNKNOWN = "unknown";
    public static final String TYPE_JPG = "jpg";
    public static final String TYPE_PNG = "png";
    public static final String TYPE_GIF = "gif";
    public static final String ISAUTOLOGIN = "isautologin";
    public static final String TYPE_SOUND = "amr";
    public static final String DOCTORID = "doctorid";// 医生ID
    public static final String DOCTORAVATAR = "doctoravatar";
    public static final String DOCTORNAME = "doctorname";
    public static final String FIRSTSHOWDATA = "firstShowData"; // 要显示的日期
    public static final String REMARKNAME = "remarkName";// 备注
    public static final String SYSTEMNOTIFYID = "SYSTEMNOTIFYID"; // 系统通知最后一条的ID
    public static final String RECEIVEMESSAGETIME_DOCTOR = "receiveMessageTime_doctor"; // 接收到新消息的时间
    public static final String SERVICE_HELP = "serviceHelp";// 判断是否显示活动帮助图片
    public static final String SEND_LANGUAGE = "send_language";// 医生给患者发消息是否返回用户配置语言
    public static final String SEND_LANGUAGE_FIRST = "send_language_first";// 医生给患者发消息是否返回用户配置语言
                                                                           // 第一次显示是提示
    public static final int DOCTOR_HOSPITAL = 2; // 2：医院 (公共医院 1 兼职 2 专职 3)
    public static final int GENRE = 1;// 1：个人(个人1 公司2) // 是否结算配置
    public static final int TERMINAL = 2;// 来源终端(1:编辑网页平台，2：页Android手机4：Iphone端）
    public static final int ADDCASETRACE = 2; // 添加病情跟踪
    public static final int UPDATECASETRACE = 1; // 修改病情跟踪
    public static final String DOCTORINFO = "doctorinfo"; // 医生信息
    public static final String DOCTORSERVICEDETAILINFO = "doctorservicedetailinfo"; // 医生服务详细信息
    public static final String SOLUTION = "solution"; // 处方单
    public static final String BANK = "BANK"; // 银行卡
    public static final String DRUG_TYPE = "DRUG_TYPE";
    public static final String DRUG_PROVIDE = "DRUG_PROVIDE";
    public static final String NORDER = "norder";// 订单号
    public static final String SETTYPE = "settype";
    public static final String TYPE_MY_CASE = "icase";
    public static final int REMARK_NAME = 5566;// 备注 修改姓名的
    // 状态 0审核中 1审核 2未通过审核
    public static final int CHECKING = 0;// 审核中
    public static final int CHECK_SUCCESS = 1;
    public static final int CHECK_FAIL = 2;
    /**
     * 提现状态
     */
    public static final int WITHDRAWING = 0;// 提现中
    public static final int WITHDRAW_SUCCESS = 1;
    public static final int WITHDRAW_FAIL = 2;
    public static final int HOME_FRAGMENT_JOIN_ACTIVITY_CODE = 8877;// 加入活动
    public static final int FINISH_HOME_ACTIVITY = 1119;// 结束首页Activity
    public static final int RESULTCODEDELETESERVICE = 1003;// 删除服务
    public static final int RESULTCODECANCELACTIVITY = 1110;// 去掉活动
    public static final int UPDATECOPYCHATMESSAGE = 4;
    public static final int COPYCHATMESSAGE = 3;
    public static final int DOCTOR_AVATAR_PATH_REQUEST = 1001;
    public static final int DOCTOR_AVATAR_PATH_RESULT = 1002;
    public static final int BANK_PLACE = 4;// 开户行
    public static final int BANK_NUMBER = 3;// 银行卡号
    /**
     * Anchored with ^ and $, so the whole string must be exactly 16 or exactly 19 digits. In
     * Java's default mode \d means ASCII 0-9. A 17-digit string, or one with spaces or dashes,
     * does not match.
     */
    public static final String BANKCARD = "^(\\d{16}|\\d{19})$";// 银行卡号 格式正则
    public final static int FEED_BACK = 5;// 系统文本环信发送的消息类别
    // 处方单状态
    public final static int STATE_DEFAULT = 0;
    public final static int STATE_NO_PAY = 1;// 待支付
    public final static int STATE_SERVICEING = 2; // 服务中
    public final static int STATE_SERVICE_CONFIRM = 3;// 服务结束待确认
    public final static int STATE_SERVICE_FINISH = 4;// 服务结束
    public final static int STATE_REFUNDING = 5;// 退款中
    /**
     * Message send status; these values overlap STATE_DEFAULT, STATE_NO_PAY and STATE_SERVICEING
     * numerically.
     */
    public final static int STATE_SENDING = 0; // 发送中
    public final static int STATE_SEND_SUCCESS = 1;
    public final static int STATE_SEND_FAIL = 2;
    public final static int STATE_DOCTOR_AGREE_REFUND = 6;
    public final static int STATE_MANAGER_AGREE_REFUND = 7;
    public final static int STATE_DOCTOR_DISAGREE_REFUND = 8;
    public final static int STATE_MANAGER_DISAGREE_REFUND = 9;
    public static final String CASE = "case";
    public static final String SERVICE_ICON = "SERVICE_ICON";
    public static final String SERVICE_LABEL = "SERVICE_LABEL";
    public static final String TRACE = "trace";
    public static final String TYPE_SOLUTION = "solution";
    public static final String TYPE_SERVICE = "service";
    public static final int SERVICE_ACTIVITY_NO_START = 0;// 活动未开始
    public static final int SERVICE_ACTIVITY_NORMAL = 1;// 活动进行中
    public static final int SERVICE_ACTIVITY_OVERDUE = 2;// 活动已过期
    public final static int UPDATE_FREE_CASES_DATA = 8989;// 更新免费病例数据
    public final static String UPDATASERVICEPHOTOURL = "updataservicephotourl";// 修改活动图片之后的访问地址
    public final static int SERVICE_SHOW_HELP = 6677;// 是否需要显示插入活动帮助
    public final static String IM_IMAGE = "im_image";// IM 图片上传
    public final static String IM_AUDIO = "im_audio";// IM 语音上传
    public final static String IM_VIDEO = "im_video";// IM 视频上传

    /**
     * Upper bound of 4 on saved services.
     */
    public final static int SERVICE_MAX_COUNT = 4;// 保存的最大服务个数

    public final static String TYPE_REQUEST_REFUND = "request_refund";

    public final static String TYPE_INITIATIVE_REFUND = "initiative_refund";
    public final static String TYPE_CONFIRM_REFUND = "confirm_refund";
    public final static String TYPE_REFUSE_REFUND = "refuse_refund";

    public final static String TYPE_REQUEST_CASE = "request_case";


    /**
     * This limit of 6 is repeated as literal text in GOOD_AT_ERROR_MESSAGE, so changing it means
     * editing that message too.
     */
    public final static int GOOD_AT = 6;// 最多擅长个数的


    /**
     * The product is computed in int arithmetic: 7×24×60×60×1000 = 604,800,000, which is below
     * Integer.MAX_VALUE (2,147,483,647), and is then widened to long. A 30-day span written the
     * same way would give 2,592,000,000 and overflow int before the widening.
     */
    public final static long DEADTIME = 7 * 24 * 60 * 60 * 1000;// 一周过期时间;

    public final static String UPDATE_DRUG = "updateDrugList3";// 更新处方限制数据
    /**
     * The text states at most 6 items of at most 5 characters each. The 6 must match GOOD_AT. The
     * 5-character limit appears only in this string.
     */
    public final static String GOOD_AT_ERROR_MESSAGE = "擅长项最多为6个，每项不超过5个字";
}
