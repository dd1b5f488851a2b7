/*
 * Sends a receipt string to a server as a Base64-encoded form field, and reduces the server's JSON
 * reply to a single "status" value for a listener. sendReceipt uses Apache HttpClient with fixed
 * timeouts and the caller's user agent, and posts param[1], encoded by encodeBase64, to the URL in
 * param[0]. If the reply's "status" is "OK" or "BAD", its data.response is copied into the
 * result's "status", and "ERROR" becomes 999. Anything else, including a failed request, leaves
 * the result empty. notifyListener forwards the object on the main thread.
 */
package com.solrodex.sgp.api;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Base64;

import com.solrodex.sgp.SgpLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SgpReceiptSenderTask extends AsyncTask {
	private static final String logTag = SgpReceiptSenderTask.class.getSimpleName();
	
	private String userAgent;
	
	public SgpReceiptSenderTask(String userAgent) {
		this.userAgent = userAgent;
	}

    //Base64エンコード
    public String encodeBase64(String str) {
      String b64code = null;
      if (str != null) {
    	  byte[] code = Base64.encode(str.getBytes(), Base64.NO_WRAP);
        if (code != null) {
              try {
				// Base64 output is ASCII, so decoding it as UTF-8 keeps the characters unchanged.
				b64code = new String(code, "UTF-8");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	  }
      return b64code;
    }
	
    @SuppressLint("DefaultLocale")
	protected JSONObject sendReceipt(String... param) {
    	SgpLog.debug(logTag, "SgpReceiptSenderTask start param[0] = " + param[0] );
		
		String receiptReturnJson = null;
		final HttpParams params = new BasicHttpParams();
		// Connecting may take at most 3000 ms, and each wait for data at most 4000 ms, before an
		// IOException ends the request.
		HttpConnectionParams.setConnectionTimeout(params, 3000);
		HttpConnectionParams.setSoTimeout(params, 4000);
		//User-Agentをオーバライド
		params.setParameter("http.useragent", userAgent);
		ArrayList<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("X-SOL-UA", userAgent));
		params.setParameter("http.default-headers", headers);
		final HttpClient httpClient = new DefaultHttpClient(params);
		final HttpPost request = new HttpPost(param[0]);
		List<NameValuePair> postParam = new ArrayList<NameValuePair>();
		// The server receives a single form field named param, URL-encoded as UTF-8.
		postParam.add(new BasicNameValuePair("param", encodeBase64(param[1])));
		SgpLog.info(logTag, "SgpReceiptSenderTask get64Str(param[1]) = " + encodeBase64(param[1]));
		HttpEntity entity = null;
		try {
			request.setEntity(new UrlEncodedFormEntity(postParam, "UTF-8"));
			HttpResponse response = httpClient.execute(request);
			entity = response.getEntity();
			receiptReturnJson = EntityUtils.toString(entity, "UTF-8");
		} catch (IOException e) {
			// On failure the response text stays null, and the parsing below treats it as an empty
			// reply.
			e.printStackTrace();
		} finally {
			// Releases the client's connections whether or not the request succeeded; a new client
			// is built on each call.
			httpClient.getConnectionManager().shutdown();
		}
		
		JSONObject jsonObj = new JSONObject();
        SgpLog.debug(logTag, "SgpReceiptSenderTask entity = " + entity); 
        SgpLog.debug(logTag, "SgpReceiptSenderTask responseData = " + receiptReturnJson);
	    try {
			// 通信失敗時はレスポンスが無いので空文字列として扱う
			JSONObject respons = new JSONObject(receiptReturnJson != null ? receiptReturnJson : "");
			String statusMessage = respons.getString("status");
	        SgpLog.debug(logTag, "SgpReceiptSenderTask statusMessage = " + statusMessage); 
			// レスポンスからdata,response部分を取り出しう
			if (statusMessage.equals("OK")) {
				JSONObject data = respons.getJSONObject("data");
				String response = data.getString("response");
		        SgpLog.debug(logTag, "SgpReceiptSenderTask OK response = " + response); 
				jsonObj.put("status", response);
			} else if (statusMessage.equals("BAD")){
				JSONObject data = respons.getJSONObject("data");
				String response = data.getString("response");
		        SgpLog.debug(logTag, "SgpReceiptSenderTask BAD response = " + response); 
				jsonObj.put("status", response);
			} else if (statusMessage.equals("ERROR")) {
		        SgpLog.debug(logTag, "SgpReceiptSenderTask ERROR"); 
				jsonObj.put("status", 999);
	        }
		} catch (JSONException e) {
			SgpLog.error(logTag, "SgpReceiptSenderTask JSONException");
			e.printStackTrace();
		}
        SgpLog.debug(logTag, "SgpReceiptSenderTask resultJson.toString() = " + jsonObj.toString()); 
		return jsonObj;
	}
	 
    public interface OnSendFinishedListener{
		void onSendFinished(JSONObject result);
	}
	
	private OnSendFinishedListener listener;
	
	public void setListener(OnSendFinishedListener listener) {
		this.listener = listener;
	}

	/**
	 * sendReceipt returns a non-null object, so a set listener is called; the result is logged
	 * after the callback returns.
	 */
	protected void notifyListener(JSONObject jsonObject){
		if(null != listener && null != jsonObject){
			listener.onSendFinished(jsonObject);
            try {
				SgpLog.debug(logTag, "to onSendFinished jsonObject = " + jsonObject.toString(4));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		return sendReceipt((String[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyListener((JSONObject)result);
	}
	
}
