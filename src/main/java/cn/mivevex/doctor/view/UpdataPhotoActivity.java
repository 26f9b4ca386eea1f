/*
 * Lets the user choose an image from a grid, upload it, and return the resulting URL to the
 * calling screen. initView starts a background thread that gathers paths from Constants.IMG_PATH
 * and from the device's external MediaStore images into imgList, then posts SCAN_OK to mhandle.
 * mhandle builds the grid adapter on the UI thread and attaches the click handler. Tapping a cell
 * uploads that file through manager, and when the response parses, the activity finishes with the
 * URL. The camera button saves the returned thumbnail as a PNG in the same folder and puts it at
 * the front of imgList.
 */
package cn.mivevex.doctor.view;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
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
import cn.mivevex.doctor.manager.UpLoadImageManager;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UpdataPhotoActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(R.id.activity_photo_gridview)
	private GridView mGridView;
	
	@ViewInject(R.id.activity_photo_header_back)
	private Button back;
	
	@ViewInject(R.id.activity_photo_header_takepicture)
	private Button takePicture;
	
	private PictureGridViewAdapter adapter; // 自定义的适配器
	private List<String> imgList; // 图片数组
	private static final int SCAN_OK = 1;
	
	private static final int TAKE_PICTURE_REQUEST_CODE = 1002;
	
	//上传图片
	private UpLoadImageManager manager;
	/**
	 * Default extension, replaced by the extension of each clicked path; a path with no dot keeps
	 * whatever value was set last.
	 */
	private String suffix = "png";
	private String type = "service_image";
	private String url;
	
	/**
	 * Built with the no-argument constructor, so messages run on the thread that created the
	 * activity; this lets the scan thread hand its result over for UI work.
	 */
	private Handler mhandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SCAN_OK:
				// 绑定适配器
				adapter = new PictureGridViewAdapter(UpdataPhotoActivity.this,mGridView, imgList);
				mGridView.setAdapter(adapter);
				
				mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						String path = imgList.get(position);//相片本地路径
						File file = new File(path);
						
						// For example, "/x/y/photo.jpg" gives the index of the last dot, and the
						// substring after it yields "jpg".
						int lastLenght = path.lastIndexOf(".");
						if(lastLenght!=-1){
							suffix = path.substring(lastLenght+1, path.length());
						}
						
						manager.uploadFile(suffix, type, file, new IRequestListener() { 
							@Override
							public void onSuccess(String jsonString) {
								try {
									JSONObject object = new JSONObject(jsonString);
									// The response must have the shape {"data":{"url":...}}; any
									// parse failure is only printed, and the activity stays open.
									url = object.getJSONObject("data").getString("url");
									
									Intent intent = new Intent();
									intent.putExtra("updataservicephotourl", url);//图片url
			                        // The result code is TAKE_PICTURE_REQUEST_CODE (1002), not
			                        // RESULT_OK, so the caller has to test for that value and read
			                        // the "updataservicephotourl" extra.
			                        setResult(TAKE_PICTURE_REQUEST_CODE,intent);
			                        finish();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							@Override
							public boolean onError(String message) {
								// Upload errors are not handled here beyond returning false.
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
		imgList = new ArrayList<String>();
		getImages();
		takePicture.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		manager = new UpLoadImageManager(this);
	}
	
	/**
	 * 得到图片集
	 */
	public void getImages() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					//如果保存路径不存在，则创建路径文件夹
                   File dirFile = new File(Constants.IMG_PATH);
                   if(!dirFile.exists()){    
                        dirFile.mkdirs();
                   }    

					File dir = new File(Constants.IMG_PATH);
					// Every entry in the folder becomes a grid item, unfiltered, and these come
					// before the gallery images.
					File[] files = dir.listFiles();
					// 目录不可读时 listFiles 返回 null
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							imgList.add(files[i].getPath());
						}
					}
					// 从sd得到图片集
					Uri mImgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					//查询所有Sd卡图片
					ContentResolver mContentResolver = UpdataPhotoActivity.this.getContentResolver();
					Cursor mCursor = mContentResolver.query(mImgUri,
							new String[] { MediaStore.Images.Media._ID,
									MediaStore.Images.Media.DATA },null, null,null);
					// A null cursor ends the thread before SCAN_OK is sent, so the grid never
					// receives an adapter in that case.
					if (mCursor == null) {
						return;
					} 
					while (mCursor.moveToNext()) {
							// 获取图片的路径
							String path = mCursor.getString(mCursor
									.getColumnIndex(MediaStore.Images.Media.DATA));
							imgList.add(path);
					}
					mhandle.sendEmptyMessage(SCAN_OK);
					mCursor.close();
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
				// No output location is given, so the camera replies with a small bitmap in the
				// "data" extra, which onActivityResult reads.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, TAKE_PICTURE_REQUEST_CODE);
			break;
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked; only the presence of the data Intent and its extras decides
		// whether anything is saved.
		if(requestCode == TAKE_PICTURE_REQUEST_CODE && data != null){
			Bundle bundle = data.getExtras();
			if(bundle!=null){
				Bitmap bitmap = (Bitmap) bundle.get("data");
				
				//如果保存路径不存在，则创建路径文件夹
			      File dirFile = new File(Constants.IMG_PATH);
		          if(!dirFile.exists()){    
		               dirFile.mkdirs();
		          }    
	               //以当前时间为文件名
		          String fileName = Constants.IMG_PATH+"/"+System.currentTimeMillis() + ".png";
		          boolean isSave = false;
		          try {
	                   FileOutputStream out = new FileOutputStream(fileName);
	                   bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	                   out.flush();
	                   out.close();
	                  
	                 //显示当前保存成功
	                   System.out.println("-------相片保存在-——————"+fileName);
	                   // Set only after the stream is closed, so the finally block lists the file
	                   // only when the whole write succeeded.
	                   isSave = true;
	         
	         } catch (Exception e) {
	                  e.printStackTrace();
	         }finally{
	        	if(isSave) {
	        		// Inserted at index 0 so the newest photo appears first in the grid.
	        		imgList.add(0,fileName);
	        		// The adapter exists only once the scan has finished with a gallery cursor.
	        		if(adapter != null) {
	        			adapter.notifyDataSetChanged();
	        		}
	        	}
	         }
			}
		}
	}

}
