/*
 * Posts a receipt to a server as a background AsyncTask and reports a JSON summary back on the UI
 * thread. The caller passes the target URL and the receipt payload as the two execute arguments.
 * doInBackground hands them to sendReceipt, which adds the owner and terminal ids from
 * SgpApplication and a fixed market type, then posts them form-encoded. sendReceipt packs the HTTP
 * status, plus the reply's data field on 201, into a JSONObject. onPostExecute passes that object
 * to deliverResult, which forwards it to the listener registered with setListener, if one is set
 * when the task finishes.
 */
package com.solrodex.sgp.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpLog;
import com.solrodex.sgp.SgpUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SgpGMReceiptSenderTask extends AsyncTask
{
	private static final String logTag = SgpGMReceiptSenderTask.class.getSimpleName();
	private Context m_cont = null;
	
	/**
	 * リスナインターフェイス
	 * 
	 */
	public interface OnSendFinishedListener {
		public void onSendFinished(JSONObject data);
	}
	
	public SgpGMReceiptSenderTask(Context cont)
	{
		this.m_cont = cont;
	}
	
		
	
	/**
	 * レシートをサーバへ送信する
	 * 
	 * @param params 送信先URLと送信パラメータ
	 * @return ステータスと(201の場合)dataを格納したJSON
	 */
	@SuppressLint("DefaultLocale")
	protected JSONObject sendReceipt(String... params)
	{
		
		// params[0] is the POST target URL and params[1] the value sent as the param field; with
		// fewer than two arguments an ArrayIndexOutOfBoundsException is thrown before any request
		// is sent.
		SgpLog.debug(logTag, "SgpReceiptSenderTask start param[0] = " + params[0]);
		
		HttpResponse response = null;
		String responseData = null;
		// Stays -1 when the request fails with an IOException, so the listener can tell a network
		// failure from any real HTTP status.
		int status = -1;
		
		BasicHttpParams httpParams = new BasicHttpParams();
		// Both limits are in milliseconds: 30 * 1000 gives 30 seconds to connect and 30 seconds of
		// socket inactivity while reading the reply.
		httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30 * 1000);
		httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 30 * 1000);
		HttpProtocolParams.setUserAgent(httpParams, SgpUtility.getUserAgent(m_cont));
		
		/* ヘッダ Start */
		/* User-Agent再設定 */
		ArrayList<Header> list = new ArrayList<Header>();
		// Headers listed in DEFAULT_HEADERS are added to every request this client sends, so the
		// user agent also travels in this custom header alongside the standard User-Agent.
		list.add(new BasicHeader("X-SOL-UA", SgpUtility.getUserAgent(m_cont)));
		
		httpParams.setParameter(ClientPNames.DEFAULT_HEADERS, list);
		SgpLog.debug(logTag, "mUserAgent = " + SgpUtility.getUserAgent(m_cont));
		
		/* ヘッダ End */
		
		HttpClient client = new DefaultHttpClient(httpParams);
		
		HttpPost request = new HttpPost(params[0]);
		
		String ownerId = SgpApplication.getInstance(m_cont).getAuthCode();
		String termId = SgpApplication.getInstance(m_cont).getTermId();
		
		List<NameValuePair> value = new ArrayList<NameValuePair>();
		value.add(new BasicNameValuePair(
				"opensocial_owner_id", ownerId));
		value.add(new BasicNameValuePair(
				"sgp_market_type", "2"));
		value.add(new BasicNameValuePair(
				"sgp_term_id", termId));
		value.add(new BasicNameValuePair(
				"param", params[1]));
		SgpLog.debug(logTag, "SgpReceiptSenderTask value.toString() ) = " + value.toString());
		
		try {
			request.setEntity(new UrlEncodedFormEntity(value, HTTP.UTF_8));
			response = client.execute(request);
			
			status = response.getStatusLine().getStatusCode();
	        responseData = EntityUtils.toString(response.getEntity(), "UTF-8");
	        
		} catch (IOException e1) {
			SgpLog.debug(logTag, "responseData IOException");
			e1.printStackTrace();
		}
		
		SgpLog.debug(logTag, "responseData status = " + status);
		
		JSONObject retVal = new JSONObject();
		try {
			retVal.put("status", status);
			// Only a 201 reply is parsed; its body must be a JSON object with a string data field,
			// otherwise the JSONException is logged and the result carries just the status.
			if ( 201 == status ){
				JSONObject info = new JSONObject(responseData);
				retVal.put("data", info.getString("data"));
			}
		} catch (JSONException e1) {
			SgpLog.debug(logTag, "JSONException doInBackground");
			e1.printStackTrace();
		}
		
		return retVal;
	}
	
	private OnSendFinishedListener m_listener = null;
	
	/**
	 * Listener
	 * @param listener
	 */
	public void setListener(OnSendFinishedListener listener){
		this.m_listener = listener;
	}
	
	/**
	 * UIスレッドで実行されるコールバック
	 * @param data
	 */
	protected void deliverResult(JSONObject data){
		// A result is dropped silently when no listener has been registered by the time the task
		// finishes.
		if (m_listener != null && data != null){
			m_listener.onSendFinished(data);
		}
	}
	
	@Override
	protected Object doInBackground(Object... params){
		return sendReceipt((String[])params);
	}
	
	@Override
	protected void onPostExecute(Object param){
		deliverResult((JSONObject)param);
	}
}
