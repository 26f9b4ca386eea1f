/*
 * Collects the server endpoints as public string constants, each built by appending a path to the
 * single base address held in URL, so the class does no work at run time and only supplies
 * addresses. The paths fall into three groups: a few under /api/open, most under /api/doctor, and
 * one under /share. The Javadoc notes give each endpoint's purpose, and the constant names mostly
 * echo the last path segment in capitals. These values are the kind of address that
 * NetworkService's post, postWithLoading and downloadFile methods take as their URL argument.
 */
package cn.mivevex.doctor.net;

/**
 * Api<br>
 */
public class NetApi {
    /**
     * Base for every other constant here: each is the plain concatenation URL + path, and every
     * path starts with a slash, so no separator has to be added between them. Changing this one
     * value re-points every endpoint at once, the share path included. Because these are static
     * final Strings built only from literals, they are compile-time constants that Java copies
     * into each class that uses them, so a change to the base or to a path needs those classes
     * recompiled, not just this one.
     */
    public static final String URL = "http://service.example:80";

	/** 医生登录 POST */
	public static final String LOGIN_URL = URL + "/api/open/doctorLogin";

	/** 忘记密码 */
	public static final String FIND_PASSWORD = URL + "/api/open/forgetPassword";

	/** 注册时 验证码 */
	public static final String GET_REGIST_CODE = URL + "/api/open/getSMSCode";

	/** 取得推送用身份令牌 */
	public static final String GET_TOKEN = URL + "/api/open/getToken";

	/** 退出登录 */
	public static final String LOGOUT = URL + "/api/doctor/logout";

	/** 取得字典表数据 */
	public static final String GETDICTIONARY = URL + "/api/open/getDictionary";

	/** 查询医生信息 */
	public static final String GETDOCTORINFO = URL + "/api/doctor/getDoctorInfo";

	/** getFirst */
	public static final String GETFIRST = URL + "/api/open/getFirst";

	/** 修改医生信息 */
	public static final String SETDOCTORINFO = URL + "/api/doctor/updateDoctorInfo";

	/** 查询医生在线时间 */
	public static final String GETONLINETIMES = URL + "/api/doctor/getOnlineTimes";

	/** 增加医生在线时间 */
	public static final String ADDONLINETIMES = URL + "/api/doctor/addOnlineTime";

	/** 删除医生在线时间 */
	public static final String DELETEONLINETIME = URL + "/api/doctor/deleteOnlineTime";

	/** 修改密码 */
	public static final String CHANGE_PWD = URL + "/api/doctor/updatePassword";

	/** 推荐奖励 */
	public static final String GETPROMOTIONCONFIGLIST = URL + "/api/doctor/getPromotionConfigList";

	/** 病案列表查询 */
	public static final String GETCASELIST = URL + "/api/doctor/getCaseList";

	/** 请求病案 */
	public static final String REQUESTCASE = URL + "/api/doctor/requestCase";

	/** 接诊病案 */
	public static final String ADMISSIONSCASE = URL + "/api/doctor/admissionsCase";

	/** 查询患者信息列表 */
	public static final String GETCUSTOMERINFOLIST = URL + "/api/doctor/getCustomerInfoList";

	/** 查询患者信息 */
	public static final String GETCUSTOMERINFO = URL + "/api/doctor/getCustomerInfo";

	/** 服务管理列表查询 */
	public static final String GETSERVICELIST = URL + "/api/doctor/getServiceList";

	/** 查询服务评价 */
	public static final String GETSERVICECOMMENT = URL + "/api/doctor/getServiceComment";
	
	/** 查询全部评价 */
	public static final String GETALLCOMMENT = URL + "/api/doctor/getAllComment";
	
	/** 查询服务详情 */
	public static final String GETSERVICEDETAIL = URL + "/api/doctor/getServiceDetail";
	
	/** 服务下架 */
	public static final String SOLDOUTSERVICE = URL + "/api/doctor/soldoutService";
	
	/** 服务上架 */
	public static final String RESELLSERVICE = URL + "/api/doctor/resellService";

	/** 增加服务 */
	public static final String ADDSERVICE = URL + "/api/doctor/addService";
	
	/** 更新服务 */
	public static final String UPDATESERVICE = URL + "/api/doctor/updateService";
	
	/** 删除服务 */
	public static final String DELETESERVICE = URL + "/api/doctor/deleteService";

	/** 增加反馈信息 */
	public static final String ADDFEEDBACK = URL + "/api/doctor/addFeedback";

	/** 文件上传 */
	public static final String UPLOADFILE = URL + "/api/open/uploadFile";

	/** 上传推送id */
	public static final String UPLOADPUSHID = URL + "/api/doctor/uploadPushId";
	
	/** 分享医生 */
	public static final String SHARE_DOCTOR = URL + "/share/doctorInfo";

	/** 获取服务次数 */
	public static final String GETSERVICETIMES = URL + "/api/doctor/getServiceTimes";

	/** 提现 */
	public static final String WITHDRAW = URL + "/api/doctor/withdraw";
	
	/** 备注客户名字 */
	public static final String REMARK_CUSTOMER_NAME = URL + "/api/doctor/remarkCustomerName";

	/** 退款 */
	public static final String REFUND = URL + "/api/doctor/refund";
	
	/** 提交解决方案 */
	public static final String ADDSOLUTION = URL + "/api/doctor/addSolution";
	
	/** 取得服务解决方案列表 */
	public static final String GETSOLUTIONLIST = URL + "/api/doctor/getSolutionList";
	
	/** 发送解决方案 */
	public static final String SENDSOLUTION = URL + "/api/doctor/sendSolution";
	
	/** 查询收益 */
	public static final String GETFINANCEINFO = URL + "/api/doctor/getFinanceInfo";
	
	/** 查询收益列表 */
	public static final String GETFINANCELIST = URL + "/api/doctor/getFinanceList";
	
	/** 查询提现申请记录 */
	public static final String GETFINANCEWITHDRAWLIST = URL + "/api/doctor/getFinanceWithdrawList";
	
	/** 添加补充主诉 */
	public static final String ADDITIONALCOMMENT = URL + "/api/doctor/additionalComment";
	
	/** 取得在线咨询服务列表 */
	public static final String GETMESSAGELIST = URL + "/api/doctor/getMessageList";
	
	/** 查询免费咨询病例 */
	public static final String QUERYFREEINQUIRYCASES = URL + "/api/doctor/queryFreeInquiryCases";
	
	/** 登记病案跟进 */
	public static final String ADDCASETRACE = URL + "/api/doctor/addCaseTrace";
	
	/** 查询病案跟进 */
	public static final String GETTIMELINEINFOS = URL + "/api/doctor/getTimelineInfos";
	
	/** 更新 病案跟进 */
	public static final String UPDATECASETRACE = URL + "/api/doctor/updateCaseTrace";
	
	/** 取得服务对应聊天记录 */
	public static final String GETMESSAGERECORDS = URL + "/api/doctor/getMessageRecords";
	
	/** 发送消息 */
	public static final String SENDMESSAGE = URL + "/api/doctor/sendMessage";
	
	/** 取得患者列表(医生端) */
	public static final String GETCUSTOMERLIST = URL + "/api/doctor/getCustomerList";
	
	/** 修改图片信息 */
	public static final String UPDATEDRUGFILE = URL + "/api/open/updateDrugFile";
}
