/*
 * Runs once per process at start-up. It stores itself in a static field for getInstance and caches
 * the version code, version name and device id in public statics. It then creates the image, voice
 * and image-cache folders, points the image loader's disk cache at the last of these, and starts
 * the YunBa push client. The login flags, doctor and token are plain fields in memory, so they
 * start empty each time the process starts.
 */
package cn.mivevex.doctor.app;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.mivevex.doctor.mode.DoctorInfo;
import cn.mivevex.doctor.utils.AppUtils;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.yunba.android.manager.YunBaManager;

import java.io.File;

/**
 * Holds the process-wide state: login flags, the current doctor and token, and the app and device
 * info read once in onCreate.
 */
public class IDRApplication extends Application {

	/**
	 * Assigned in onCreate, so getInstance returns null if it is called before the Application is
	 * created.
	 */
	private static IDRApplication instance;

	public static int APP_VERSION_CODE;
	public static String APP_VERSION_NAME = "";
	public static String DEVICE_IMEI = "";

	private boolean isLogin;
	private boolean isAutoLogin;
	private DoctorInfo doctor;
	private String token;

	public static IDRApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// If the package lookup fails, the version code stays 0 and the name stays empty.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			APP_VERSION_CODE = info.versionCode;
			APP_VERSION_NAME = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		DEVICE_IMEI = AppUtils.getDeviceImei(this);

		// The folders are made before the image loader is configured, so the cache directory
		// exists; mkdirs returns false without throwing when a folder is already there.
		new File(Constants.IMG_PATH).mkdirs();
		new File(Constants.VOICE_PATH).mkdirs();
		new File(Constants.IMG_LOAD_CACHE_PATH).mkdirs();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(new File(Constants.IMG_LOAD_CACHE_PATH)))
				.build();
		ImageLoader.getInstance().init(config);

		YunBaManager.start(this);
	}

	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public boolean isAutoLogin() {
		return isAutoLogin;
	}

	public void setAutoLogin(boolean isAutoLogin) {
		this.isAutoLogin = isAutoLogin;
	}

	public DoctorInfo getDoctor() {
		return doctor;
	}

	public void setDoctor(DoctorInfo doctor) {
		this.doctor = doctor;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
