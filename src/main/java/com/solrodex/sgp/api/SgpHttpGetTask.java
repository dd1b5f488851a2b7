package com.solrodex.sgp.api;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpLog;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

/**
 * 各種Httpのリクエストを送信するタスク.
 */

public class SgpHttpGetTask extends AsyncTask {
	private static final String logTag = SgpHttpGetTask.class.getSimpleName();
	private String userAgent = null;

	/**
	 * コンストラクタ.
	 * @param userAgent
	 */
	public SgpHttpGetTask(String userAgent) {
		this.userAgent = userAgent;
	}
	/**
	 * ネットワークリクエスト.
	 *
	 * @param param
	 * @return response
	 */
	@SuppressLint("DefaultLocale")
	protected HttpResponse executeRequest(HttpUriRequest... param) {

		HttpClient client = null;
		HttpResponse response = null;
		BasicHttpParams params = new BasicHttpParams();

		try {
			/* User-Agent再設定 */
			params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
			ArrayList<Header> list = new ArrayList<Header>();
			list.add(new BasicHeader("X-SOL-UA", userAgent));
			SgpLog.debug(logTag, "mUserAgent = " + userAgent);

			params.setParameter(ClientPNames.DEFAULT_HEADERS, list);

			client = new DefaultHttpClient(params);

			// An IOException before the reply leaves response null. That reaches the listener as
			// status 0 with null data.
			response = client.execute(param[0]);
			// The body is read here, in the background and before the connection manager is shut
			// down, so deliverResult reads it from memory.
			if (response.getEntity() != null) {
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
		} catch (IOException e) {
			SgpLog.error(logTag, e.getMessage());
		} finally {
			if (client != null) {
				// A new client is built per request, and its connection manager is shut down on
				// every path.
				client.getConnectionManager().shutdown();
			}
		}
		return response;
	}

	/**
	 * リスナインターフェイス.
	 */
	public interface OnGetFinishedListener {
		public void onGetFinished(int status, String responseData);
	}

	private OnGetFinishedListener listener = null;

	/**
	 * Listener.
	 * @param listener
	 */
	public void setListener(OnGetFinishedListener listener) {
		this.listener = listener;
	}

	/**
	 * UIスレッドで実行されるコールバック.
	 * @param response
	 */
	protected void deliverResult(HttpResponse response) {
		// 0 means no response. If reading the body fails, the real status is kept and data stays
		// null.
		int status = 0;
		String responseData = null;

		if (response != null) {
			try {
				status = response.getStatusLine().getStatusCode();
				SgpLog.debug(logTag, "status: " + status);
				// The body was buffered in executeRequest; it is only decoded here.
				responseData = EntityUtils.toString(response.getEntity(), "UTF-8");
			} catch (Exception e) {
				SgpLog.error(logTag, e.getMessage());
			}
		}

		if (listener != null) {
			listener.onGetFinished(status, responseData);
		}
	}

	@Override
	protected Object doInBackground(Object... param) {
		return executeRequest((HttpUriRequest[]) param);
	}

	@Override
	protected void onPostExecute(Object param) {
		deliverResult((HttpResponse) param);
	}

}
