package com.solrodex.sgp.api;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpLog;
import com.solrodex.sgp.SgpUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * URLから画像をダウンロードするタスク.
 */
public class SgpHttpDownloadTask extends AsyncTask {
	private static final String logTag = SgpHttpDownloadTask.class.getSimpleName();
	private SgpConfig config = null;
	/**
	 * Text drawn onto the image when the config asks for the label to be embedded.
	 */
	private String label = null;
	private String outputPath = null;

	/**
	 * コンストラクタ.
	 * @param config
	 * @param label
	 */
	public SgpHttpDownloadTask(SgpConfig config, String label) {
		this.config = config;
		this.label = label;
	}

	/**
	 * ネットワークから所得した画像を保存する.
	 * @param params
	 * @return データPassまたはnullを返却
	 */
	@SuppressLint("DefaultLocale")
	protected String downloadImage(String... params) {
		URL url = null;
		String filePath = null;
		InputStream openInput = null;
		OutputStream output = null;
		Bitmap bitmap = null;
		Bitmap bitmapMark = null;
		Bitmap bitmapShadow = null;

		try {
			url = new URL(params[0]);
			filePath = params[1];
			//ストリームからビットマップ作成
			openInput = url.openStream();
			bitmap = BitmapFactory.decodeStream(openInput);

			// A stream that BitmapFactory cannot decode yields null, so the task reports null
			// without creating any file.
			if (bitmap == null) {
				return null;
			}

			if (this.config.isEmbedInvitationCodeOfSaveImage()) {
				//画像にラベル文字列を描画
				bitmapMark = SgpUtility.embedLabel(bitmap, label, 48, 32);

				if (bitmap != null) {
					try {
						bitmap.recycle();
						bitmap = null;
					} catch (Exception e) {
						//do nothing
					}
				}
			} else {
				// The reference is moved rather than shared, so the finally block recycles this
				// bitmap once, under bitmapMark, instead of twice.
				bitmapMark = bitmap;
				bitmap = null;
			}

			if (this.config.isEmbedCopyrightOfSaveImage()) {
				String text = this.config.getConfigString("COPYRIGHT");

				if (SgpUtility.isNotEmpty(text)) {

					bitmapShadow = SgpUtility.embedCopyright(bitmapMark,
							text,
							80);

					if (bitmapMark != null) {
						try {
							bitmapMark.recycle();
							bitmapMark = null;
						} catch (Exception e) {
							//do nothing
						}
					}

				} else {
					bitmapShadow = bitmapMark;
				}
			} else {
				bitmapShadow = bitmapMark;
			}

			// Missing parent folders are created so the FileOutputStream below can open the path;
			// its false flag truncates any existing file.
			String saveDirPath = new File(filePath).getParent();
			File saveDir = new File(saveDirPath);
			if (!saveDir.exists()) {
				saveDir.mkdirs();

			}

			//png形式で出力ファイル初期化
			output = new FileOutputStream(filePath, false);


			try {
				//pngで書き込み
				bitmapShadow.compress(Bitmap.CompressFormat.PNG, 0, output);
				output.flush();
			} finally {
				openInput.close();
				output.close();
			}

		} catch (MalformedURLException e) {
			SgpLog.error(logTag, e.getMessage());
			return null;
		} catch (IOException e) {
			SgpLog.error(logTag, e.getMessage());
			return null;
		} finally {
			if (openInput != null) {
				try {
					openInput.close();
				} catch (IOException e) {
					//do nothing
				}
			}
			//画像変数解放
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			if (bitmapMark != null) {
				bitmapMark.recycle();
				bitmapMark = null;
			}
			if (bitmapShadow != null) {
				bitmapShadow.recycle();
				bitmapShadow = null;
			}
		}

		return filePath;
	}

	/**
	 * リスナインターフェイス.
	 */
	public interface OnDownloadFinishedListener {
		public void onDownloadFinished(String path);
	}

	private OnDownloadFinishedListener m_listener = null;

	/**
	 * Listener登録.
	 * @param listener
	 */
	public void setListener(OnDownloadFinishedListener listener) {
		this.m_listener = listener;
	}

	/**
	 * UIスレッドで実行されるコールバック.
	 * @param path
	 */
	protected void deliverResult(String path) {
		if (this.m_listener != null) {
			this.m_listener.onDownloadFinished(path);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		return downloadImage((String[]) params);
	}

	@Override
	protected void onPostExecute(Object param) {
		deliverResult((String) param);
	}
}
