/*
 * Loads the page named by the "address" extra in a WebView with JavaScript enabled. The title bar
 * shows the title of each page once it finishes loading, and the back button closes the screen.
 */
package cn.mivevex.doctor.view;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.view.base.BaseActivity;

import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 网页：显示 intent 中 "address" 指定的地址
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.open_left_menu)
	private ImageView back;
	@ViewInject(R.id.user_center_title)
	private TextView title;
	@ViewInject(R.id.webview)
	private WebView webView;

	@Override
	protected int initLayout() {
		return R.layout.activity_webview;
	}

	@Override
	protected void initView() {
		back.setOnClickListener(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// 链接在本页内打开，页面标题显示在标题栏
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after every finished page, including pages reached through links inside the
				// WebView, so the title follows navigation.
				title.setText(view.getTitle());
			}
		});
	}

	@Override
	protected void initData() {
		String address = getIntent().getStringExtra("address");
		// Loaded in initData, after initView has installed the WebViewClient, so the first page
		// already updates the title.
		webView.loadUrl(address);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.open_left_menu:
			finish();
			break;
		default:
			break;
		}
	}
}
