/*
 * Client calls for login, profile, password, feedback, dictionary, push-id and customer endpoints.
 * Each method builds a RequestParams body from its arguments and posts it to a fixed URL through
 * NetworkService.post or postWithLoading, and the listener or callback receives the outcome. The
 * login requests add a fixed terminal value, the version fields from IDRApplication, and the
 * device name, system version and IMEI from AppUtils. The Context given to the constructor is the
 * only shared state; it is passed to every request and to the IMEI lookup.
 */
package cn.mivevex.doctor.manager;

import android.content.Context;

import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.mode.DoctorInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.net.NetworkService;
import cn.mivevex.doctor.utils.AppUtils;

import com.lidroid.xutils.http.RequestParams;

public class UserManager {
    /**
     * Passed to every NetworkService call, and also to AppUtils.getDeviceImei when a login body is
     * built.
     */
    private Context mContext;

    public UserManager(Context context) {
        mContext = context;
    }

    // 更新药品文件
    public void updateDrugFile(int order, IRequestListener listener) {
        RequestParams params = new RequestParams();
        // The int order goes as decimal text, so 5 becomes "5", and the request is sent with plain
        // post.
        params.addBodyParameter("order", order + "");
        NetworkService.post(mContext, "http://api.example:80/api/open/updateDrugFile", params, listener);
    }

    public void login(String userName, String password, boolean hasDialog,
            IRequestListener listener) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("phoneNumber", userName);
        params.addBodyParameter("password", password);
        // terminal is the fixed text "2" here and in findPassword, whereas addFeedback takes
        // terminal from its caller.
        params.addBodyParameter("terminal", "2");
        // The int version code is concatenated into text, so 12 becomes "12"; versionName is sent
        // exactly as IDRApplication holds it.
        params.addBodyParameter("versionCode", IDRApplication.APP_VERSION_CODE
                + "");
        params.addBodyParameter("versionName", IDRApplication.APP_VERSION_NAME);
        // 移动类型
        params.addBodyParameter("mobileType", AppUtils.getDeviceName());
        // 系统类型
        params.addBodyParameter("systemType", AppUtils.getDeviceVersion());
        // IMEI 码
        params.addBodyParameter("imeiCode", AppUtils.getDeviceImei(mContext));

        // hasDialog only picks the NetworkService call; the body is built the same way whichever
        // branch runs.
        if (hasDialog) {
            NetworkService.postWithLoading(mContext,
                    "http://api.example:80/api/open/doctorLogin", params, listener);
        } else {
            NetworkService.post(mContext, "http://api.example:80/api/open/doctorLogin", params, listener);
        }
    }

    public void loginNoDailog(String userName, String password,
            IRequestListener listener) {
        // Builds a body key for key the same as login's and always sends it with post, so it
        // behaves like login with hasDialog false.
        RequestParams params = new RequestParams();
        params.addBodyParameter("phoneNumber", userName);
        params.addBodyParameter("password", password);
        params.addBodyParameter("terminal", "2");
        params.addBodyParameter("versionCode", IDRApplication.APP_VERSION_CODE
                + "");
        params.addBodyParameter("versionName", IDRApplication.APP_VERSION_NAME);
        // 移动类型
        params.addBodyParameter("mobileType", AppUtils.getDeviceName());
        // 系统类型
        params.addBodyParameter("systemType", AppUtils.getDeviceVersion());
        // IMEI 码
        params.addBodyParameter("imeiCode", AppUtils.getDeviceImei(mContext));

        NetworkService.post(mContext, "http://api.example:80/api/open/doctorLogin", params, listener);
    }

    public void getDoctorInfo(IRequestListener listener) {
        // No body is sent; the request carries only the URL and the listener.
        NetworkService.post(mContext, "http://api.example:80/api/doctor/getDoctorInfo", listener);
    }

    public void setDoctorInfo(DoctorInfo.Doctor doctorMsg, IRequestListener listener) {
        // doctorMsg must be non-null, because its getters are called directly. Each getter's value
        // is posted under the matching key, and sex is turned into text by concatenation.
        RequestParams params = new RequestParams();
        params.addBodyParameter("avatar", doctorMsg.getAvatar());
        params.addBodyParameter("name", doctorMsg.getName());
        params.addBodyParameter("sex", doctorMsg.getSex() + "");
        params.addBodyParameter("title", doctorMsg.getTitle());
        params.addBodyParameter("introduction", doctorMsg.getIntroduction());
        params.addBodyParameter("hospital", doctorMsg.getHospital());
        params.addBodyParameter("bankCard", doctorMsg.getBankCard());
        params.addBodyParameter("openingBank", doctorMsg.getOpeningBank());
        params.addBodyParameter("expertiseArea", doctorMsg.getExpertiseArea());
        NetworkService.postWithLoading(mContext, "http://api.example:80/api/doctor/updateDoctorInfo",
                params, listener);
    }

    public void setDoctorInfoNoDialog(DoctorInfo.Doctor doctorMsg,
            IRequestListener listener) {
        // Posts to the same updateDoctorInfo URL as setDoctorInfo but sends it with post instead
        // of postWithLoading.
        RequestParams params = new RequestParams();
        params.addBodyParameter("avatar", doctorMsg.getAvatar());
        params.addBodyParameter("name", doctorMsg.getName());
        params.addBodyParameter("sex", doctorMsg.getSex() + "");
        params.addBodyParameter("title", doctorMsg.getTitle());
        params.addBodyParameter("introduction", doctorMsg.getIntroduction());
        params.addBodyParameter("hospital", doctorMsg.getHospital());
        params.addBodyParameter("bankCard", doctorMsg.getBankCard());
        params.addBodyParameter("openingBank", doctorMsg.getOpeningBank());
        NetworkService.post(mContext, "http://api.example:80/api/doctor/updateDoctorInfo", params,
                listener);
    }

    public void uploadPushId(String pushId, IRequestListener listener) {
        RequestParams params = new RequestParams();
        // The pushId is posted as given, with plain post.
        params.addBodyParameter("pushId", pushId);
        NetworkService.post(mContext, "http://api.example:80/api/doctor/uploadPushId", params, listener);
    }

    public void addFeedback(int terminal, int versionCode, String content,
            String imei, IRequestListener listener) {
        RequestParams params = new RequestParams();
        // Unlike login, terminal and versionCode come from the caller here and are turned into
        // decimal text; imei is sent as passed.
        params.addBodyParameter("terminal", terminal + "");
        params.addBodyParameter("versionCode", versionCode + "");
        params.addBodyParameter("content", content);
        params.addBodyParameter("imei", imei);
        NetworkService.postWithLoading(mContext, "http://api.example:80/api/doctor/addFeedback", params,
                listener);
    }

    public void getDictionary(String pcode, IRequestListener listener) {
        RequestParams params = new RequestParams();
        // pcode is the only key and is sent unchanged.
        params.addBodyParameter("pcode", pcode);
        NetworkService.postWithLoading(mContext, "http://api.example:80/api/open/getDictionary", params,
                listener);
    }

    public void getTokenFromNet(IRequestListener callback) {
        // The token request has no body and returns its result through the callback.
        NetworkService.post(mContext, "http://api.example:80/api/open/getToken", callback);
    }

    public void changePassword(String oldPwd, String newPwd,
            IRequestListener callback) {
        RequestParams params = new RequestParams();
        // The current password goes under oldPassword and the new one under password.
        params.addBodyParameter("oldPassword", oldPwd);
        params.addBodyParameter("password", newPwd);
        NetworkService.postWithLoading(mContext, "http://api.example:80/api/doctor/updatePassword",
                params, callback);
    }

    public void logout(IRequestListener callback) {
        NetworkService.postWithLoading(mContext, "http://api.example:80/api/doctor/logout", callback);
    }

    public void getRegistCode(String phoneNumber, IRequestListener callback) {
        // Only the phone number is sent, using plain post.
        RequestParams params = new RequestParams();
        params.addBodyParameter("phoneNumber", phoneNumber);
        NetworkService.post(mContext, "http://api.example:80/api/open/getSMSCode", params, callback);
    }

    public void findPassword(String phomeNumber, String newPwd, String code,
            IRequestListener callback) {
        RequestParams params = new RequestParams();
        // The phone number, passed in as phomeNumber, is posted under phoneNumber. The body also
        // carries the app version code twice, under versionCode and version, together with the
        // fixed texts "2" for terminal and "1" for type.
        params.addBodyParameter("phoneNumber", phomeNumber);
        params.addBodyParameter("password", newPwd);
        params.addBodyParameter("code", code);

        params.addBodyParameter("terminal", "2");
        params.addBodyParameter("versionCode", IDRApplication.APP_VERSION_CODE
                + "");
        params.addBodyParameter("version", IDRApplication.APP_VERSION_CODE
                + "");
        params.addBodyParameter("type", "1");

        NetworkService.postWithLoading(mContext, "http://api.example:80/api/open/forgetPassword", params,
                callback);
    }

    public void getFirst(int terminalType, int versionNO, int genre,
            IRequestListener callback) {
        RequestParams params = new RequestParams();
        // All three ints are sent as decimal text; terminalType 2 becomes "2".
        params.addBodyParameter("terminalType", terminalType + "");
        params.addBodyParameter("versionNO", versionNO + "");
        params.addBodyParameter("genre", genre + "");
        NetworkService.post(mContext, "http://api.example:80/api/open/getFirst", params, callback);
    }

    public void getCustomerInfo(int customerId, IRequestListener listener) {
        RequestParams params = new RequestParams();
        // customerId goes as its decimal text through concatenation.
        params.addBodyParameter("customerId", customerId + "");
        NetworkService.postWithLoading(mContext, "http://api.example:80/api/doctor/getCustomerInfo",
                params, listener);
    }

    public void remarkCustomerName(int customerId, String remarkName,
            IRequestListener listener) {
        RequestParams params = new RequestParams();
        // Sends the customer id as text and remarkName unchanged, with postWithLoading.
        params.addBodyParameter("customerId", customerId + "");
        params.addBodyParameter("remarkName", remarkName);
        NetworkService.postWithLoading(mContext, "http://api.example:80/api/doctor/remarkCustomerName",
                params, listener);
    }
}
