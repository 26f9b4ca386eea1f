/*
 * Shows a grid of local images and lets the doctor pick one as an avatar or take a new photo.
 * initView starts a background scan that fills imgList from Constants.IMG_PATH and then the
 * MediaStore, and posts SCAN_OK to mhandle, which builds the adapter on the UI thread. Tapping a
 * cell uploads that file through UpLoadImageManager and sets the returned URL as the avatar. It
 * then saves the profile without a dialog, caches the result and finishes. The camera path writes
 * a timestamped PNG into IMG_PATH and puts it at the top of the grid when the capture succeeds.
 */
package cn.mivevex.doctor.view;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.adapter.PictureGridViewAdapter;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.app.IDRApplication;
import cn.mivevex.doctor.manager.UpLoadImageManager;
import cn.mivevex.doctor.manager.UserManager;
import cn.mivevex.doctor.mode.DoctorInfo;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserPhotoActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Message code the scan thread posts once the image list is filled.
	 */
	private static final int SCAN_OK = 1;
	/**
	 * Request code for the camera intent; also used as the result code when finishing after an
	 * avatar is saved.
	 */
	private static final int TAKE_PICTURE_REQUEST_CODE = 1002;
	private PictureGridViewAdapter adapter;
	@ViewInject(R.id.activity_photo_gridview)
	private GridView mGridView;
	@ViewInject(R.id.activity_photo_header_takepicture)
	private Button takePicture;
	@ViewInject(R.id.activity_photo_header_back)
	private Button back;

	private List<String> imgList;
	private String fileName;

	private UpLoadImageManager manager;
	private UserManager userManager;
	private DoctorInfo doctorInfo;
	/**
	 * Kept across taps: it starts as "png" and is replaced by the extension of each picked path
	 * that contains a dot.
	 */
	private String suffix = "png";
	/**
	 * Upload category string sent along with every picked file.
	 */
	private String type = "avatar_image";
	private String url;

	/**
	 * Created during field setup on the UI thread, so the handler binds to its looper and
	 * handleMessage may touch views.
	 */
	private Handler mhandle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SCAN_OK:
				adapter = new PictureGridViewAdapter(
						UpdateUserPhotoActivity.this, mGridView, imgList);
				mGridView.setAdapter(adapter);
				mGridView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(
									AdapterView<?> parent,
									View view, int position, long id) {
								String path = imgList.get(position);
								final File file = new File(path);
								// Example: "/DCIM/a.jpg" has its last dot before "jpg", so the
								// substring after it gives suffix "jpg"; a path without a dot
								// keeps the previous suffix.
								int lastLenght = path.lastIndexOf(".");
								if (lastLenght != -1) {
									suffix = path.substring(lastLenght + 1,
											path.length());
								}
								manager.uploadFile(suffix, type, file,
										new IRequestListener() {

											@Override
											public void onSuccess(String result) {
												try {
													JSONObject object = new JSONObject(
															result);
													// Expects the upload reply to hold data.url; a
													// missing key throws JSONException, which is caught
													// below, so the avatar is unchanged and the screen
													// stays open.
													url = object
															.getJSONObject(
																	"data")
															.getString("url");
													doctorInfo.data.doctor
															.setAvatar(url);
													// The profile is saved only after the upload, so the
													// avatar field holds the server URL, not a local
													// path.
													userManager
															.setDoctorInfoNoDialog(
																	doctorInfo.data.doctor,
																	new IRequestListener() {

																		@Override
																		public void onSuccess(
																				String result) {
																			IDRApplication
																					.getInstance()
																					.setDoctor(
																							doctorInfo);
																			// The URL is also kept under "doctoravatar" in
																			// preferences, next to the application-wide doctor
																			// cache.
																			SpUtils.putString(
																					UpdateUserPhotoActivity.this,
																					"doctoravatar",
																					url);

																			Intent intent = new Intent();

																			// The result code is TAKE_PICTURE_REQUEST_CODE
																			// rather than RESULT_OK; UserCenterActivity repaints
																			// whatever code comes back.
																			setResult(
																					TAKE_PICTURE_REQUEST_CODE,
																					intent);
																			finish();
																		}

																		@Override
																		public boolean onError(
																				String error) {
																			return false;
																		}
																	});

												} catch (JSONException e) {
													e.printStackTrace();
												}

											}

											@Override
											public boolean onError(
													String error) {
												return false;
											}
										});
							}
						});

				break;
			}

		}
	};

	@Override
	protected int initLayout() {
		return R.layout.activity_photo;
	}

	@Override
	protected void initView() {
		// The list must exist before the scan thread starts, since that thread appends to it.
		imgList = new ArrayList<String>();
		getImages();

		takePicture.setOnClickListener(this);
		back.setOnClickListener(this);

	}

	@Override
	protected void initData() {
		manager = new UpLoadImageManager(UpdateUserPhotoActivity.this);
		userManager = new UserManager(UpdateUserPhotoActivity.this);
		doctorInfo = (DoctorInfo) getIntent().getExtras().getSerializable(
				"doctorinfo");
	}

	/**
	 * 利用ContentProvider扫描手机中的图片，此方法在运行在子线程中
	 */
	public void getImages() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The folder is created if absent so camera output has a place to go and listFiles
				// has a directory to read.
				File file = new File(Constants.IMG_PATH);
				if (!file.exists()) {
					file.mkdirs();
				}

				// Files from IMG_PATH are added first, so the app's own photos come before gallery
				// images; subfolders are skipped.
				File[] files = file.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if (!files[i].isDirectory()) {
							imgList.add(files[i].getPath());
						}
					}
				}
				// 扫描图片
				Uri mImgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = UpdateUserPhotoActivity.this
						.getContentResolver();
				// Only the DATA column is read; each row's file path is appended in cursor order.
				Cursor mCursor = mContentResolver.query(mImgUri, new String[] {
						MediaStore.Images.Media._ID,
						MediaStore.Images.Media.DATA }, null, null, null);
				if (mCursor != null) {
					while (mCursor.moveToNext()) {
						// 获取图片的路径
						String path = mCursor.getString(mCursor
								.getColumnIndex(MediaStore.Images.Media.DATA));
						imgList.add(path);
					}

					// SCAN_OK is posted only when the query returned a cursor.
					mhandle.sendEmptyMessage(SCAN_OK);
					mCursor.close();
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_photo_header_back:
			finish();
			break;
		case R.id.activity_photo_header_takepicture:
			// The camera starts only when external storage is mounted; otherwise the click does
			// nothing.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// Names the file with the current millisecond time so each capture gets a new
				// name.
				fileName = Constants.IMG_PATH + "/"
						+ System.currentTimeMillis() + ".png";
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(fileName)));
				// EXTRA_OUTPUT makes the camera write the full image to fileName rather than
				// return a thumbnail.
				startActivityForResult(intent, TAKE_PICTURE_REQUEST_CODE);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful capture is added; inserting at index 0 shows the newest photo first.
		if (requestCode == TAKE_PICTURE_REQUEST_CODE && resultCode == RESULT_OK) {
			if (fileName != null && !"".equals(fileName)) {
				imgList.add(0, fileName);
				adapter.notifyDataSetChanged();
			}
		}
	}

}
