/*
 * Shows one chat image full screen with PhotoViewAttacher handling its gestures, and closes when
 * the photo is tapped. The image path arrives in the "chatimage" extra, and ImageLoader loads it
 * asynchronously into the view.
 */
package cn.mivevex.doctor.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.view.widget.photoview.PhotoViewAttacher;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ShowChatImageActivity extends Activity {
	private ImageView chatImage;
	private PhotoViewAttacher mAttacher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_chat_image);
		initData();
	}

	private void initData() {
		chatImage = (ImageView) findViewById(R.id.show_chat_image);
		String path = getIntent().getStringExtra("chatimage");
		// The attacher is set up on the view before the image exists, which is why the load
		// listener below has to refresh it.
		mAttacher = new PhotoViewAttacher(chatImage);
		mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

			@Override
			public void onPhotoTap(View view, float x, float y) {
				ShowChatImageActivity.this.finish();
			}
		});
		ImageLoader.getInstance().displayImage(path, chatImage,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// update() makes the attacher take the newly loaded bitmap into account.
						mAttacher.update();
					}
				});
	}
}
