/*
 * Wraps ImageLoader.displayImage with four prebuilt option sets, so every call shares the same
 * placeholders and caching. ImageLoader must already be set up, since each method goes straight to
 * getInstance().
 */
package cn.mivevex.doctor.utils;

import android.widget.ImageView;

import cn.mivevex.doctor.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Universal Image Loader shortcuts. The uri goes to the loader as given (http, "file://",
 * "drawable://"), except for displayNormalImgLocation, which takes a plain local path.
 */
public class ImageUtil {

	/**
	 * The logo is shown while loading, for a null or empty uri and on failure; loaded images are
	 * kept both in memory and on disk.
	 */
	private static final DisplayImageOptions DEFAULT_OPTIONS = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.logo)
			.showImageForEmptyUri(R.drawable.logo)
			.showImageOnFail(R.drawable.logo)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();

	/**
	 * Same caching as DEFAULT_OPTIONS, but no placeholder image is set for loading, empty or
	 * failed uris.
	 */
	private static final DisplayImageOptions NO_DEFAULT_OPTIONS = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();

	/**
	 * Copies every default setting and only swaps the displayer for one that rounds the corners
	 * with a radius of 10 pixels.
	 */
	private static final DisplayImageOptions ROUND_OPTIONS = new DisplayImageOptions.Builder()
			.cloneFrom(DEFAULT_OPTIONS)
			.displayer(new RoundedBitmapDisplayer(10))
			.build();

	/**
	 * Only the memory cache is used here, and no empty-uri image is set.
	 */
	private static final DisplayImageOptions LOCATION_OPTIONS = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.logo)
			.showImageOnFail(R.drawable.logo)
			.cacheInMemory(true)
			.build();

	public static void displayNormalImg(String uri, ImageView imageView) {
		ImageLoader.getInstance().displayImage(uri, imageView, DEFAULT_OPTIONS);
	}

	/**
	 * The doctor, customer and service variants use the same DEFAULT_OPTIONS as displayNormalImg,
	 * so they look the same.
	 */
	public static void displayNormalImgDoctor(String uri, ImageView imageView) {
		ImageLoader.getInstance().displayImage(uri, imageView, DEFAULT_OPTIONS);
	}

	public static void displayNormalImgCustomer(String uri, ImageView imageView) {
		ImageLoader.getInstance().displayImage(uri, imageView, DEFAULT_OPTIONS);
	}

	public static void displayNormalImgService(String uri, ImageView imageView) {
		ImageLoader.getInstance().displayImage(uri, imageView, DEFAULT_OPTIONS);
	}

	public static void displayNormalImgNoDefault(String uri, ImageView imageView) {
		ImageLoader.getInstance().displayImage(uri, imageView, NO_DEFAULT_OPTIONS);
	}

	public static void displayImageRoundImg(String uri, ImageView imageView) {
		ImageLoader.getInstance().displayImage(uri, imageView, ROUND_OPTIONS);
	}

	/**
	 * path is a local file path; "file://" is put in front when missing.
	 */
	public static void displayNormalImgLocation(String path, ImageView imageView) {
		if (path != null && !path.startsWith("file://")) {
			path = "file://" + path;
		}
		ImageLoader.getInstance().displayImage(path, imageView, LOCATION_OPTIONS);
	}
}
