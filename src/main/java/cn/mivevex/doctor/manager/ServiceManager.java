/*
 * Wraps the doctor-side service endpoints. Each method packs its arguments into an xUtils
 * RequestParams body, posts it to a fixed URL through NetworkService, and passes the caller's
 * listener along to receive the outcome. Numbers are sent as decimal text. The only state is the
 * Context given to the constructor, which every request passes on. Several methods come in pairs
 * that build the same request and differ only in calling postWithLoading or post, and no method
 * depends on another having run first.
 */
package cn.mivevex.doctor.manager;

import android.content.Context;

import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.net.NetworkService;

import com.lidroid.xutils.http.RequestParams;

public class ServiceManager {
    /**
     * Set once by the constructor and handed to NetworkService on every request; it stays
     * reachable for as long as this manager is.
     */
    private Context mContext;

    public ServiceManager(Context context) {
        mContext = context;
    }

    // 获取服务列表
    public void getServiceList(IRequestListener listener) {
        // The list request carries no body, so it uses the NetworkService overload that takes only
        // the URL and the listener.
        NetworkService.postWithLoading(mContext,
                "http://api.example:80/api/doctor/getServiceList", listener);
    }

    // 获取服务列表下拉刷新
    public void getServiceListRefresh(IRequestListener listener) {
        // Sends the same empty request to the same URL as getServiceList; the only change is
        // NetworkService.post in place of postWithLoading.
        NetworkService.post(mContext,
                "http://api.example:80/api/doctor/getServiceList", listener);
    }

    // 服务详情 id：id
    public void getServiceDetail(int id, IRequestListener listener) {
        RequestParams params = new RequestParams();
        // The int id goes out as its decimal text through string concatenation: id 17 becomes
        // "17", and a negative id keeps its minus sign.
        params.addBodyParameter("id", id + "");
        NetworkService.postWithLoading(mContext,
                "http://api.example:80/api/doctor/getServiceDetail", params, listener);
    }

    // 服务详情下拉刷新 id：id
    public void getServiceDetailRefresh(int id, IRequestListener listener) {
        // Builds the same one-key body and targets the same URL as getServiceDetail, but sends it
        // with post instead of postWithLoading.
        RequestParams params = new RequestParams();
        params.addBodyParameter("id", id + "");
        NetworkService.post(mContext,
                "http://api.example:80/api/doctor/getServiceDetail", params, listener);
    }

    // 更新服务
    public void updateService(int id, String serviceTime, String price,
            String name, String label, String introduction, String icon,
            IRequestListener listener) {
        RequestParams params = new RequestParams();
        // Every call sends all seven keys: the id plus six text fields. The String values are
        // posted as passed, with no trimming or checks here.
        params.addBodyParameter("id", id + "");
        params.addBodyParameter("serviceTime", serviceTime);
        params.addBodyParameter("price", price);
        params.addBodyParameter("name", name);
        params.addBodyParameter("label", label);
        params.addBodyParameter("introduction", introduction);
        params.addBodyParameter("icon", icon);
        NetworkService.postWithLoading(mContext,
                "http://api.example:80/api/doctor/updateService", params, listener);
    }

    // 更新服务，一切参数
    public void updateServiceActivity(int id, String serviceTime, String price,
            String name, String label, String introduction, String icon,
            int promotionConfigId, int num, Long beginTime, Long endTime,
            IRequestListener listener) {
        // Builds the same seven keys as updateService and appends four promotion keys, then posts
        // to the same updateService URL, so the two requests differ only in those extra keys.
        RequestParams params = new RequestParams();
        params.addBodyParameter("id", id + "");
        params.addBodyParameter("serviceTime", serviceTime);
        params.addBodyParameter("price", price);
        params.addBodyParameter("name", name);
        params.addBodyParameter("label", label);
        params.addBodyParameter("introduction", introduction);
        params.addBodyParameter("icon", icon);
        params.addBodyParameter("promotionConfigId", promotionConfigId + "");
        params.addBodyParameter("num", num + "");
        // beginTime and endTime are boxed Long, and string concatenation turns a null into the
        // text "null" instead of throwing. A value of 1500 becomes "1500".
        params.addBodyParameter("beginTime", beginTime + "");
        params.addBodyParameter("endTime", endTime + "");
        NetworkService.postWithLoading(mContext,
                "http://api.example:80/api/doctor/updateService", params, listener);
    }

    // 上架服务
    public void resellService(int id, IRequestListener listener) {
        // resellService, soldoutService and deleteService each build the same single id key and
        // differ only in the endpoint path they post to.
        RequestParams params = new RequestParams();
        params.addBodyParameter("id", id + "");
        NetworkService.postWithLoading(mContext,
                "http://api.example:80/api/doctor/resellService", params, listener);
    }

    // 下架服务
    public void soldoutService(int id, IRequestListener listener) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("id", id + "");
        NetworkService.postWithLoading(mContext,
                "http://api.example:80/api/doctor/soldoutService", params, listener);
    }

    // 删除服务
    public void deleteService(int id, IRequestListener listener) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("id", id + "");
        NetworkService.postWithLoading(mContext,
                "http://api.example:80/api/doctor/deleteService", params, listener);
    }

    // 添加服务
    public void addService(String serviceTime, String price, String name,
            String lable, String introduction, String icon,
            IRequestListener listener) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("serviceTime", serviceTime);
        params.addBodyParameter("price", price);
        params.addBodyParameter("name", name);
        // The parameter is spelled lable but is posted under the key label, which is the same key
        // updateService uses.
        params.addBodyParameter("label", lable);
        params.addBodyParameter("introduction", introduction);
        params.addBodyParameter("icon", icon);
        NetworkService.postWithLoading(mContext,
                "http://api.example:80/api/doctor/addService", params, listener);
    }

    // 添加活动服务
    public void addServiceActivity(String serviceTime, String price,
            String name, String lable, String introduction, String icon,
            int promotionConfigId, int num, Long beginTime, Long endTime,
            IRequestListener listener) {
        RequestParams params = new RequestParams();
        // Sends the same six text keys as addService plus the four promotion keys, to the same
        // addService URL; unlike updateServiceActivity, no id key is sent.
        params.addBodyParameter("serviceTime", serviceTime);
        params.addBodyParameter("price", price);
        params.addBodyParameter("name", name);
        params.addBodyParameter("label", lable);
        params.addBodyParameter("introduction", introduction);
        params.addBodyParameter("icon", icon);
        // promotionConfigId and num go out as decimal text, so num 3 becomes "3"; the Long times
        // follow the same null-to-"null" rule as in updateServiceActivity.
        params.addBodyParameter("promotionConfigId", promotionConfigId + "");
        params.addBodyParameter("num", num + "");
        params.addBodyParameter("beginTime", beginTime + "");
        params.addBodyParameter("endTime", endTime + "");
        NetworkService.postWithLoading(mContext,
                "http://api.example:80/api/doctor/addService", params, listener);
    }
}
