/*
 * Previews a local image whose file path comes in the "img" extra, with zoom through
 * PhotoViewAttacher, and returns a path to send in the "url" extra with RESULT_OK. The checkbox
 * sets isNormal. When it is unchecked, the send button writes a compressed PNG copy under the
 * cache folder and returns that path; when it is checked, it returns the original path. The back
 * button finishes without setting a result.
 */
package cn.mivevex.doctor.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.utils.BitmapUtils;
import cn.mivevex.doctor.utils.FileUtils;
import cn.mivevex.doctor.view.base.BaseActivity;
import cn.mivevex.doctor.view.widget.photoview.PhotoViewAttacher;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

public class PreSendImgActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.user_center_title)
	private TextView title;

	@ViewInject(R.id.open_left_menu)
	private ImageView back;

	@ViewInject(R.id.send_img)
	private Button sendBtn;

	@ViewInject(R.id.img)
	private ImageView iv;

	@ViewInject(R.id.toggle)
	private CheckBox checkBox;

	private String imgUrl;
	private PhotoViewAttacher mAttacher;
	/**
	 * Starts false, so the compressed copy is sent until the checkbox is checked.
	 */
	private boolean isNormal = false;

	@Override
	protected int initLayout() {
		return R.layout.activity_pre_sendimg;
	}

	@Override
	protected void initView() {
		title.setText("预览图片");
		sendBtn.setOnClickListener(this);
		back.setOnClickListener(this);

		imgUrl = getIntent().getStringExtra("img");

		mAttacher = new PhotoViewAttacher(iv);

		ImageLoader.getInstance().displayImage("file://" + imgUrl, iv, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				mAttacher.update();
			}
		});

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					isNormal = true;
					checkBox.setTextColor(Color.parseColor("#333333"));
					checkBox.setText("原图" + getFileSize());
				} else {
					isNormal = false;
					checkBox.setTextColor(Color.parseColor("#999999"));
					checkBox.setText("原图");
				}

			}
		});
	}

	/**
	 * Formats the file's byte length for the checkbox label. File.length gives 0 for a missing
	 * file, and any exception from formatting leaves the result null.
	 */
	private String getFileSize() {
		String size = null;
		FileUtils fileUtile = new FileUtils(this);
		File file = new File(imgUrl);
		try {
			long blockSize = file.length();
			size = fileUtile.getFolderSizeStr(blockSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.open_left_menu:
			finish();
			break;
		case R.id.send_img:
			if (!isNormal) {
				// The file name is the current time in milliseconds, so each send writes a new
				// cache file.
				String cache = Constants.IMG_PATH + "/cache/" + System.currentTimeMillis() + ".png";
				Bitmap bm = BitmapUtils.compressImageFromFile(imgUrl);
				BitmapUtils.saveBitmap(bm, cache);
				setResult(RESULT_OK, new Intent().putExtra("url", cache));
			} else {
				setResult(RESULT_OK, new Intent().putExtra("url", imgUrl));
			}

			finish();
			break;
		default:
			break;
		}
	}

}
