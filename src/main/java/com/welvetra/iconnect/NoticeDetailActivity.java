/*
 * Shows one notice that NoticeActivity passes in as the Serializable extra noticeItem: setView
 * reads the extra, sets up the toolbar, then loads the notice image if there is one.
 */
package com.welvetra.iconnect;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.welvetra.iconnect.bean.NoticeItem;

public class NoticeDetailActivity extends BaseActivity {

	private NoticeItem noticeItem;
	private ImageView iv_notice_pic;

	@Override
	protected void setView() {
		setContentView(R.layout.activity_notice_detail);

		// The extra must be present; if it is missing, noticeItem is null and the following
		// toString call throws.
		noticeItem = (NoticeItem)getIntent().getSerializableExtra("noticeItem");
		Log.e("noticeItem", noticeItem.toString());

		initView();
		initListener();
		initData();
	}

	private void initView() {
		iv_notice_pic = findViewById(R.id.iv_notice_pic);
	}

	private void initListener() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		TextView titleView = findViewById(R.id.toolbar_title);
		titleView.setText(R.string.notice_detail);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
		toolbar.setNavigationOnClickListener(view -> finish());
	}

	private void initData() {
		String imageUrl = noticeItem.getImageUrl();
		System.out.println("imageUrl:" + imageUrl);
		// With a null or empty URL no image request is made, and the tvTig view stays visible.
		if (imageUrl != null && !imageUrl.equals("")) {
			Glide.with(this)
					.applyDefaultRequestOptions(Config.options)
					.load(imageUrl).listener(new RequestListener<Drawable>() {
						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
							findViewById(R.id.tvTig).setVisibility(View.INVISIBLE);
							// Both callbacks hide tvTig; returning false lets Glide carry on and
							// set the image, or apply its error handling, on the target as usual.
							return false;
						}
						@Override
						public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
							findViewById(R.id.tvTig).setVisibility(View.INVISIBLE);
							return false;
						}
					}).into(iv_notice_pic);
		}
	}
}
