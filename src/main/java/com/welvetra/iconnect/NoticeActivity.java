/*
 * Shows the user's notices in a pull-to-refresh list, loading them 20 at a time from the server
 * and letting the user open or delete one. setView builds the views and listeners, then sends the
 * first list request. Pull-down and pull-up set the refresh or load flag before calling
 * sendForListNotice, whose reply merges the data array into the shared list and page counter. A
 * long press stores the row index in position and opens a confirm dialog whose OK button deletes
 * that row on the server and then from the list. Every path of a list reply ends in finishRefresh,
 * which clears both flags and stops both spinners.
 */
package com.welvetra.iconnect;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.welvetra.iconnect.adapter.NoticeAdapter;
import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.bean.NoticeItem;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.DialogUtils;
import com.welvetra.iconnect.utils.OkhttpUtil;
import com.welvetra.iconnect.utils.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeActivity extends BaseActivity {
	private TwinklingRefreshLayout refreshLayout;

	private ListView listView;
	private List<NoticeItem> list;
	private NoticeAdapter noticeAdapter;
	private MyApplication myApplication;

	/**
	 * refresh and load tell the reply handler how to merge the next response: refresh replaces the
	 * list, while load appends and advances page. refresh starts true, so the first request from
	 * setView replaces the empty list.
	 */
	private boolean refresh = true;
	private boolean load = false;
	private int page = 1;

	@Override
	protected void setView() {
		setContentView(R.layout.activity_notice);
		myApplication = (MyApplication) getApplication();

		initView();
		initListener();

		sendForListNotice();
	}

	private void initListener() {
		refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
			@Override
			public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
				refresh = true;
				sendForListNotice();
			}

			@Override
			public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
				// Only the flag is set here; page is advanced later, and only if the reply holds
				// at least one item.
				load = true;
				sendForListNotice();
			}
		});
		// The whole NoticeItem is sent as an extra; NoticeDetailActivity reads it back with
		// getSerializableExtra, so the item must stay Serializable.
		listView.setOnItemClickListener((parent, view, index, id) -> {
			Intent intent = new Intent(this, NoticeDetailActivity.class);
			intent.putExtra("noticeItem", list.get(index));
			startActivity(intent);
		});
		listView.setOnItemLongClickListener((adapterView, view, i, l) -> {
			// The row index is kept in the field position so that the dialog title and its OK
			// button both use the long-pressed row; returning true consumes the event, so no
			// ordinary click follows.
			position = i;
			showAlertDialog();
			return true;
		});
	}

	/**
	 * Deletes the notice at the given row on the server; when status is 1 it removes that row from
	 * the list and closes the dialog, otherwise the dialog stays open and the server message is
	 * shown. Removal is by index, so the index must still point at the same item when the reply
	 * arrives.
	 */
	private void sendForDeleteNotice(int position) {
		NoticeItem item = list.get(position);

		String tag = "deleteNotice";
		FormBody formBody = new FormBody.Builder()
				.add("userId", "" + myApplication.userId)
				.add("token", myApplication.token)
				.add("id", "" + item.getId())
				.build();
		OkhttpUtil.use("https://203.0.113.1/battery/app/deleteNotice", formBody, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
				NoticeActivity.this.runOnUiThread(() -> ToastUtil.showNetErrorToast(NoticeActivity.this));
			}

			@Override
			public void onResponse(Call call, Response response) {
				try {
					String s = response.body().string();
					Log.e(tag, s);
					JSONObject jsonObject = new JSONObject(s);

					NoticeActivity.this.runOnUiThread(() -> {
						if (jsonObject.optInt("status") == 1) {
							list.remove(position);
							noticeAdapter.fresh(list);
							alertDialog.dismiss();
						} else {
							String msg;
							// A lang value of 1 picks the msg field; any other value picks
							// englishMsg.
							if (AppUtils.getInt(NoticeActivity.this, "lang") == 1) {
								msg = jsonObject.optString("msg");
							} else {
								msg = jsonObject.optString("englishMsg");
							}
							if (msg != null) {
								ToastUtil.showToast(NoticeActivity.this, msg);
							}
						}

						// This also resets refresh and load, even though a delete changes neither.
						finishRefresh();
					});
				} catch (Exception e) {
					e.printStackTrace();
					NoticeActivity.this.runOnUiThread(() -> {
						finishRefresh();
						ToastUtil.showJsonErrorToast(NoticeActivity.this);
					});
				}
			}
		});
	}

	private void initView() {
		listView = findViewById(R.id.list_view);

		Toolbar toolbar = findViewById(R.id.toolbar);
		TextView titleView = findViewById(R.id.toolbar_title);
		titleView.setText(R.string.notice);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
		toolbar.setNavigationOnClickListener(view -> finish());

		list = new ArrayList<>();
		refreshLayout = findViewById(R.id.refreshLayout);

		noticeAdapter = new NoticeAdapter(this);
		noticeAdapter.fresh(list);
		listView.setAdapter(noticeAdapter);
	}

	private int position;

	/**
	 * 删除确认对话框
	 */
	private void showAlertDialog() {
		// The dialog view is inflated once and reused; only the title is updated on each long
		// press.
		if (alertDialog == null) {
			initAlertDialog();
		}
		NoticeItem item = list.get(position);
		tvTitle.setText(getString(R.string.confirm) + getString(R.string.delete) + item.getTitle() + "?");
		alertDialog.show();
		DialogUtils.resetDialog(this, alertDialog);
	}

	private TextView tvTitle;
	private AlertDialog alertDialog = null;

	private void initAlertDialog() {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_device, null);
		tvTitle = dialogView.findViewById(R.id.dialog_title);
		dialogView.findViewById(R.id.bt_cancel).setOnClickListener(view -> alertDialog.dismiss());
		// position is read when OK is pressed, not when the dialog is built, so the most recently
		// long-pressed row is the one deleted.
		dialogView.findViewById(R.id.bt_ok).setOnClickListener(view -> sendForDeleteNotice(position));
		alertDialog = new AlertDialog.Builder(this).setCancelable(false).setView(dialogView).create();
	}

	private void sendForListNotice() {
		// A load asks for page + 1; anything else asks for page 1. For example, with page at 2 a
		// pull-up requests page 3, while a pull-down always requests page 1.
		FormBody formBody = new FormBody.Builder()
				.add("userId", "" + myApplication.userId)
				.add("token", myApplication.token)
				.add("page", "" + (load ? page + 1 : "1"))
				.add("limit", "20")
				.build();

		OkhttpUtil.use("https://203.0.113.1/battery/app/listNotice", formBody, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
				NoticeActivity.this.runOnUiThread(() -> {
					finishRefresh();
					ToastUtil.showNetErrorToast(NoticeActivity.this);
				});
			}

			@Override
			public void onResponse(Call call, Response response) {
				try {
					String s = response.body().string();
					JSONObject jsonObject = new JSONObject(s);

					NoticeActivity.this.runOnUiThread(() -> {
						if (jsonObject.optInt("status") == 1) {
							JSONArray jsonArray = jsonObject.optJSONArray("data");
							if (jsonArray != null) {
								// On a refresh the page counter and list are reset before the new
								// items are added, so a pull-down replaces the whole list.
								if (refresh) {
									page = 1;
									list.clear();
								}
								// page moves only when a load returned items. With page at 2, a
								// pull-up requests page 3; if 20 items come back, page becomes 3.
								// An empty reply leaves page at 2, so the next pull-up asks for
								// page 3 again.
								if (load && jsonArray.length() != 0) {
									page++;
								}
								for (int i = 0; i < jsonArray.length(); ++i) {
									JSONObject object = jsonArray.optJSONObject(i);
									if (object != null) {
										list.add(new NoticeItem(object.optInt("id"), object.optString("title")
												, object.optString("content"), object.optString("createTime")
												, object.optString("createAdminName"), object.optString("imageUrl")
										));
										
										// page is reset to 1 on a refresh and raised past 1 before
										// this loop on a non-empty load. As a result, only the
										// first item of a first-page reply is stored, as both the
										// newest and the read notice id.
										if (page == 1 && i == 0) {
											int id = object.optInt("id");
											AppUtils.saveInt(NoticeActivity.this,"new_notice_id", id);
											AppUtils.saveInt(NoticeActivity.this,"read_notice_id", id);
										}
									}
								}
								noticeAdapter.fresh(list);
							}
							// A null or empty array still counts as success; the toast says no
							// data after a refresh and no more after a load.
							if (jsonArray == null || jsonArray.length() == 0) {
								ToastUtil.showToast(NoticeActivity.this, (refresh ? getString(R.string.no_data) : getString(R.string.no_more)));
							}
						} else {
							String msg;
							if (AppUtils.getInt(NoticeActivity.this, "lang") == 1) {
								msg = jsonObject.optString("msg");
							} else {
								msg = jsonObject.optString("englishMsg");
							}
							if (msg != null) {
								ToastUtil.showToast(NoticeActivity.this, msg);
							}
						}

						finishRefresh();
					});
				} catch (Exception e) {
					e.printStackTrace();
					NoticeActivity.this.runOnUiThread(() -> {
						finishRefresh();
						ToastUtil.showJsonErrorToast(NoticeActivity.this);
					});
				}
			}
		});
	}

	/**
	 * Called at the end of every list reply and of delete replies, so the flags never carry over
	 * into the next request and neither spinner stays running.
	 */
	private void finishRefresh() {
		refresh = false;
		load = false;
		refreshLayout.finishLoadmore();
		refreshLayout.finishRefreshing();
	}
}
