/*
 * Loads the page named by the url extra into an in-app WebView with JavaScript enabled, under a
 * toolbar titled by the title extra; the back arrow finishes the activity.
 */
package com.welvetra.iconnect;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/**
 * 网页：extra url 的页面，标题为 extra title；返回即关闭（RESULT_CANCELED）
 */
public class WebActivity extends BaseActivity {

    @Override
    protected void setView() {
        setContentView(R.layout.activity_web);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getIntent().getStringExtra("title"));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
        toolbar.setNavigationOnClickListener(v -> finish());

        WebView webView = findViewById(R.id.web_view);
        // Without this, scripts on the loaded pages do not run.
        webView.getSettings().setJavaScriptEnabled(true);
        // 链接在本页面内打开
        webView.setWebViewClient(new WebViewClient());
        // HelpCenterAdapter starts this screen with the url and title extras this line and the
        // toolbar read.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
