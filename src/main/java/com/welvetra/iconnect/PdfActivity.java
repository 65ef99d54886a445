/*
 * Downloads the PDF named by the url extra and shows it, with the title extra in the toolbar.
 * setView shows a loading dialog and runs downloadFile on a new thread. It then returns to the UI
 * thread to close the dialog and either open the saved file in the PDF view or, if the path is
 * empty, show a network error and close.
 */
package com.welvetra.iconnect;

import android.os.Environment;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welvetra.iconnect.pdfview.PDFView;
import com.welvetra.iconnect.ui.LoadingDialog;
import com.welvetra.iconnect.utils.OkhttpUtil;
import com.welvetra.iconnect.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class PdfActivity extends BaseActivity {

	private LoadingDialog loadingDialog;

	@Override
	protected void setView() {
		setContentView(R.layout.activity_pdf);
		
		loadingDialog = new LoadingDialog(this, OkhttpUtil.getInstance());
		String url = getIntent().getStringExtra("url");
		String title = getIntent().getStringExtra("title");

		Toolbar toolbar = findViewById(R.id.toolbar);

		TextView titleView = findViewById(R.id.toolbar_title);
		titleView.setText(title);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_24));
		toolbar.setNavigationOnClickListener(v -> finish());

		PDFView pdfView = findViewById(R.id.pdfView);

		loadingDialog.setTitle(getString(R.string.loading_tig));
		loadingDialog.show(PdfActivity.this);
		// The download runs off the main thread because it blocks on network reads; the views are
		// touched only inside runOnUiThread.
		new Thread(() -> {
			String filePath = downloadFile(url);
			System.out.println(filePath);
			runOnUiThread(() -> {
				loadingDialog.dismiss();
				if (filePath.isEmpty()) {
					ToastUtil.showNetErrorToast(PdfActivity.this);
					finish();
					return;
				}
				pdfView.fromFile(filePath).show();
			});
		}).start();
	}

	/**
	 * 从url下载到文件当中
	 *
	 * @param url url
	 * @return String
	 */
	public String downloadFile(String url) {
		String pdfPath;
		try {
			// Files go to the app's external documents folder. getExternalFilesDir can return
			// null, and the exception that follows ends in the empty-string return.
			String dirPath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();

			long startTime = System.currentTimeMillis();
			Log.i("DOWNLOAD", "startTime=" + startTime);
			// The file is named after the last path segment. For example, a URL ending in
			// /docs/a.pdf saves as a.pdf, so two URLs with the same last segment share one file.
			String pdfName = url.substring(url.lastIndexOf("/") + 1);

			//建立一个URL对象
			URL url1 = new URL(url);
			//打开URL对应的资源输入流
			URLConnection urlConnection = url1.openConnection();
			urlConnection.connect();
			InputStream is = urlConnection.getInputStream();
			int contentLength = urlConnection.getContentLength();
			// Only a length of exactly 0 is refused; an unknown length (-1) still downloads.
			if (contentLength == 0) {
				throw new RuntimeException("无法获知文件大小 ");
			}
			if (is == null) {
				throw new RuntimeException("stream is null");
			}
			File dir = new File(dirPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			pdfPath = dirPath + "/" + pdfName;
			File file = new File(pdfPath);
			// An existing file of that name is reused without writing, even though the connection
			// above has already been opened.
			if (!file.exists()) {
				// 先写到 .part，下载完整后才改名，中途失败不会留下残缺的 PDF
				FileOutputStream fos = new FileOutputStream(pdfPath + ".part");
				byte[] buf = new byte[1024];
				int ch;
				while ((ch = is.read(buf)) != -1) {
					fos.write(buf, 0, ch);
				}
				fos.close();
				new File(pdfPath + ".part").renameTo(file);
				Log.i("DOWNLOAD", "download success");
				long totalTime = System.currentTimeMillis() - startTime;
				Log.i("DOWNLOAD", "totalTime=" + totalTime);
				is.close();
			}
			// Any exception, including one from a null url, lands in the catch, and the method
			// returns the empty string, which setView treats as failure.
			return pdfPath;
		} catch (Exception e) {
			Log.e("DOWNLOAD", "error: " + e.getMessage(), e);
		}
		return "";
	}
}
