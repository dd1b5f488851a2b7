/*
 * Fetches an image over HTTP in the background and either shows it through a listener or caches it
 * in shared preferences. With a listener, fetchImage reads the image size first, then draws the
 * image scaled and centred by computeFitMatrix into a new bitmap of display size. deliverResult
 * hands that bitmap to the listener on the UI thread. Without a listener the image is decoded as
 * is, and deliverResult passes it to cacheBitmap, which stores it as Base64 and then recycles it.
 * setListener must be called before execute, since fetchImage reads the listener on the background
 * thread.
 */
package com.solrodex.sgp.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.solrodex.sgp.SgpUtility;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * URLから画像をダウンロードして表示するタスク.
 */
public class SgpHttpGetImageTask extends AsyncTask {
	private static final String logTag = SgpHttpGetImageTask.class.getSimpleName();

	private Context context = null;
	private OnGetImageFinishedListener listener;

	/**
	 * リスナインターフェイス画像表示.
	 */
	public interface OnGetImageFinishedListener {
		public void onImageFinished(Bitmap image);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param iContext コンテキスト
	 */
	public SgpHttpGetImageTask(Context iContext) {
		context = iContext;
	}

	/**
	 * スケールを計算する.
	 * @param iSrcWidth イメージの最大幅
	 * @param iSrcHeight イメージの最大高さ
	 * @param iW 表示領域の最大幅
	 * @param iH 表示領域の最大高さ
	 * @param iMagin マージン
	 * @return 計算したスケール
	 */
	private static final float computeScale(final int iSrcWidth, final int iSrcHeight, final int iW, final int iH, final int iMagin) {
		// Taking the smaller ratio fits the whole image inside the area: a 900x600 image in a
		// 450x192 area with margin 0 gives scaleX 0.5 and scaleY 0.32, so 0.32 is used.
		final float scaleX = (float) (iW - iMagin) / iSrcWidth;
		final float scaleY = (float) (iH - iMagin) / iSrcHeight;
		return Math.min(scaleX, scaleY);
	}

	/**
	 * マトリクスを計算する.
	 * @param iSrcWidth イメージの最大幅
	 * @param iSrcHeight イメージの最大高さ
	 * @param iWidth 表示領域の最大幅
	 * @param iHeight 表示領域の最大高さ
	 * @param iMargin マージン
	 * @param iIsCenter 未使用
	 * @return 計算したマトリクス
	 */
	private static final Matrix computeFitMatrix(
			final int iSrcWidth, final int iSrcHeight,
			final int iWidth, final int iHeight,
			final int iMargin, final boolean iIsCenter) {
		final float scale = computeScale(iSrcWidth, iSrcHeight, iWidth, iHeight, iMargin);
		final Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		// 余白に対して半分の位置で表示する.
		final int w = (int) (iSrcWidth * scale);
		final int h = (int) (iSrcHeight * scale);
		// Integer division centres the scaled image: in the 0.32 example w is 288 and h is 192, so
		// the shift is (450-288)/2 = 81 horizontally and 0 vertically.
		matrix.postTranslate((iWidth - w) / 2, (iHeight - h) / 2);
		return matrix;
	}

	/**
	 * 画像をキャッシュに保存する.
	 * @param bitmap
	 */
	@SuppressWarnings("deprecation")
	private void cacheBitmap(Bitmap bitmap) {

		SharedPreferences pref = null;

		try {

			pref = this.context.getSharedPreferences("pref", Context.MODE_PRIVATE);

			//キャッシュ先選出
			String fileName = pref.getString("image_url", null);

			if (fileName == null) {
				return;
			}

			//BASE64キャッシュ
			//画像の拡張子で圧縮指定を選択
			ByteArrayOutputStream bReadWrite = null;
			String extension = null;

			if (fileName.endsWith(".png")) {
				extension = "png";
			} else if (fileName.endsWith(".jpg")) {
				extension = "jpeg";
			}

			if (bitmap != null) {
				try {
					bReadWrite = new ByteArrayOutputStream();
					if ("png".equals(extension)) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 0, bReadWrite);
					} else if ("jpeg".equals(extension)) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bReadWrite);
					} else {
						return;
					}
				} catch (Exception e) {
					//圧縮に失敗してもそのまま保存処理を続ける
				}
			}

			String base64 = null;

			// A null bitmap leaves bReadWrite null, which removes any earlier cached base64 value
			// instead of keeping a stale image.
			if (bReadWrite == null) {
				//preferenceリセット
				if (pref.getString("base64", null) != null) {
					pref.edit().remove("base64").commit();
				}
			} else {
				//base64へ対換
				base64 = Base64.encodeToString(bReadWrite.toByteArray(), Base64.NO_WRAP | Base64.URL_SAFE);
				pref.edit().putString("base64", base64).commit();
			}

		} catch (Exception e) {
			//fail save.
		} finally {
			//bitmap解放
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}

	/**
	 * ネットワークから受信した画像をダウンロード.
	 * @param param URL
	 * @return 画像を取得するビットマップ
	 */
	@SuppressLint("DefaultLocale")
	protected Bitmap fetchImage(String... param) {

		Bitmap bitmap = null;

		Canvas canvas = null;

		//画像メモリを解放可能にする
		final BitmapFactory.Options option = new BitmapFactory.Options();
		option.inPurgeable = true;

		HttpEntity entity = null;

		try {
			HttpClient client = new DefaultHttpClient();
			final HttpGet get = new HttpGet(param[0]);
			final HttpResponse res = client.execute(get);
			entity = res.getEntity();
			// Buffering the body in memory lets getContent be read more than once, which the
			// listener path needs for its bounds pass and its decode pass.
			final BufferedHttpEntity bufHEntity = new BufferedHttpEntity(entity);

			// リスナーが無い場合は画像をそのまま復号してキャッシュに保存する.
			if (listener == null) {
				// Without a listener the decoded image is handed on to deliverResult, which caches
				// it.
				bitmap = BitmapFactory.decodeStream(bufHEntity.getContent(), null, option);

				if (bitmap == null) {
					return null;
				}

				//ビュー領域取得
			} else {

				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
				Display disp = wm.getDefaultDisplay();
				disp.getMetrics(metrics);
				float sDensity = metrics.scaledDensity;

				// Sizes follow the scaled density: at scaledDensity 2 the limit is 900 by 384
				// pixels, and the width shrinks to the screen width when that is smaller.
				final int defWidth = (int) (450.0f * sDensity);
				final int defHeight = (int) (192.0f * sDensity);

				int displayWidth = SgpUtility.getScreenWidth(this.context);
				int displayHeight = defHeight;

				int dispWidth = (displayWidth <= defWidth) ? displayWidth : defWidth;
				int dispHeight = displayHeight;

				// With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight, and
				// a non-positive size means the data is not a decodable image.
				option.inJustDecodeBounds = true;

				// 実際に描画せずに画像の情報だけを読み取る.
				BitmapFactory.decodeStream(bufHEntity.getContent(), null, option);
				final int imgWidth = option.outWidth;
				final int imgHeight = option.outHeight;
				if (imgWidth <= 0 || imgHeight <= 0) {
					return null;
				}

				final Matrix matrix = computeFitMatrix(imgWidth, imgHeight,
						dispWidth, dispHeight, 0, false);

				final Paint paint = new Paint();
				paint.setFilterBitmap(true);

				// The listener's bitmap has the target size whatever the image's shape, and areas
				// outside the scaled image stay transparent.
				bitmap = Bitmap.createBitmap(dispWidth, dispHeight, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(bitmap);

				option.inJustDecodeBounds = false;
				Bitmap tmpBm = BitmapFactory.decodeStream(bufHEntity.getContent(), null, option);
				if (tmpBm == null) {
					return null;
				}

				canvas.drawBitmap(tmpBm, matrix, paint);
				tmpBm.recycle();
				if (listener == null) {
					cacheBitmap(bitmap);
					return null;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// The content stream is closed on every exit path, including the early null
				// returns.
				if (entity != null && entity.getContent() != null) {
					entity.getContent().close();
				}
			} catch (Exception e) {

			}

		}
		return bitmap;
	}

	/**
	 * UIスレッドで実行されるコールバック.
	 * @param bitmap
	 */
	protected void deliverResult(Bitmap bitmap) {
		if (listener != null) {
			listener.onImageFinished(bitmap);
		} else {
			cacheBitmap(bitmap);
		}
	}

	/**
	 * Listener　引数付.
	 * @param l
	 */
	public void setListener(OnGetImageFinishedListener l) {
		listener = l;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return fetchImage((String[]) params);
	}

	@Override
	protected void onPostExecute(Object param) {
		deliverResult((Bitmap) param);
	}
}
