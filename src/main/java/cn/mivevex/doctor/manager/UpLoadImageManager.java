/*
 * Sends a File with its suffix and type to the upload endpoint through NetworkService, using
 * either postWithLoading or post, and forwards downloads straight to NetworkService.downloadFile.
 * The Context stored at construction goes along with every call, and the listener receives each
 * outcome.
 */
package cn.mivevex.doctor.manager;

import android.content.Context;

import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.net.NetworkService;

import com.lidroid.xutils.http.RequestParams;

import java.io.File;

public class UpLoadImageManager {
    private Context mContext;

    public UpLoadImageManager(Context context) {
        mContext = context;
    }

    public void uploadFile(String suffix, String type, File file,
            IRequestListener listener) {

        RequestParams params = new RequestParams();
        params.addBodyParameter("suffix", suffix);
        params.addBodyParameter("type", type);
        // Passing a File to addBodyParameter adds it as a file part, so this body is sent as a
        // multipart request instead of plain form fields.
        params.addBodyParameter("file", file);
        NetworkService.postWithLoading(mContext,
                "http://api.example:80/api/open/uploadFile", params, listener);
    }
    /**
     * Uses the same three keys and URL as uploadFile; only the call changes, to post instead of
     * postWithLoading.
     */
    public void uploadFileNoDialog(String suffix, String type, File file,
            IRequestListener listener) {

        RequestParams params = new RequestParams();
        params.addBodyParameter("suffix", suffix);
        params.addBodyParameter("type", type);
        params.addBodyParameter("file", file);
        NetworkService.post(mContext, "http://api.example:80/api/open/uploadFile", params, listener);
    }

    public void downloadFileNoDialog(String path, String target,
            IRequestListener listener) {
        // No RequestParams is built: path, target and the listener go to
        // NetworkService.downloadFile unchanged.
        NetworkService.downloadFile(mContext, path, target, listener);
    }
}
