/*
 * Asks the payment server for product data using settings from SgpConfig, and reports the HTTP
 * status and the reply to a listener. The constructor reads the user agent, the endpoint
 * (PAYMENT_URL with "get" appended) and the app id. postRequest ignores its arguments: it posts a
 * fixed JSON body built by createPostData over a connection from createConnection, and turns the
 * reply into a JSONObject with a "status" key. notifyListener then reads that status with
 * getStatusCode, which maps a null result or a missing key to -1, and passes both to the listener
 * on the main thread.
 */
package com.solrodex.sgp.api;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpLog;
import com.solrodex.sgp.SgpUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SgpPfProductGetTask extends AsyncTask {
	private static final String logTag = SgpPfProductGetTask.class.getSimpleName();

	private String url = null;
	private String appId = null;
	private String userAgent = null;
	private SgpConfig config = null;

	/**
	 * config must be non-null because its context is read here at once. The endpoint and app id
	 * are fixed for the life of the task.
	 */
	public SgpPfProductGetTask(SgpConfig config){
		super();
		this.config = config;
		userAgent = SgpUtility.getUserAgent(this.config.context);
		url = this.config.getConfigString("PAYMENT_URL") + "get";
		appId = this.config.getConfigString("APPID");
		SgpLog.debug(logTag, "SgpPfProductGetTask mUrl = " + url);
	}
	
	
	/**
	 * Returns null for a malformed URL. Other failures while opening are logged, and the
	 * connection, possibly null, is returned.
	 */
	private HttpURLConnection createConnection(String url) {
		SgpLog.debug(logTag, "createConnection url = " + url);
		// URLの作成にURLクラスを使う
		URL url_ = null;
		try {
			url_ = new URL(url);
		} catch (MalformedURLException e) {
			SgpLog.error(logTag, "createConnection MalformedURLException");
			e.printStackTrace();
			return null;
		}
		// HttpURLConnectionにプロパティをセットしていく
		HttpURLConnection connection = null;
		try {
			// Tests the url field rather than the parameter; postRequest passes that same field,
			// so the two agree.
			if(this.url.startsWith("https")){
				SgpLog.debug(logTag, "startsWith('https') URL = " + this.url.toString());
				connection = (HttpsURLConnection)url_.openConnection();
			} else {
				SgpLog.debug(logTag, "startsWith('not https') URL = " + this.url.toString());
				connection = (HttpURLConnection)url_.openConnection();
			}
			connection.setRequestProperty("X-SOL-UA", userAgent);
			connection.setRequestMethod("POST");
			SgpLog.debug(logTag, "mUserAgent = " + userAgent);
			connection.setDoOutput(true);
		} catch (ProtocolException e) {
			SgpLog.error(logTag, "createConnection ProtocolException");
			e.printStackTrace();
		} catch (IOException e) {
			SgpLog.error(logTag, "createConnection IOException");
			e.printStackTrace();
		}

		return connection;
	}

	/**
	 * Builds {"appId": paramAppId, "key": "productid", "marketType": "2"} as a string, or returns
	 * null if a put fails.
	 */
	private String createPostData(String paramAppId) {
		JSONObject postJson = new JSONObject();
		String postData = null;
		
		try {
			postJson.put("appId", paramAppId);
			postJson.put("key", "productid");
			postJson.put("marketType", "2");
		} catch (JSONException e) {
			SgpLog.debug(logTag, "createParam JSONException");
			e.printStackTrace();
			postJson = null;
		}
		if(null != postJson){
			postData = postJson.toString();
		}

		return postData;
	}

    @SuppressLint("DefaultLocale")
	protected JSONObject postRequest(String... strparams) {
		SgpLog.debug(logTag, "doInBackground start");

		String postData = createPostData(appId);
		
		SgpLog.debug(logTag, "doInBackground postData = " + postData);
		JSONObject jsonResult = null;
        int statusCode;
        
		HttpURLConnection connection = createConnection(url);
        try {
			// A URL that cannot be opened fails like any other I/O error.
			if (connection == null) {
				throw new IOException("no connection to " + url);
			}
			PrintStream ps = new PrintStream(connection.getOutputStream());
			ps.print(postData);
			ps.close();

			//レスポンスコードの取得
			statusCode = connection.getResponseCode();
			SgpLog.debug(logTag, "connection status = " + statusCode);
			// Only 200 counts as success; 201 or 204 take the default branch, and their bodies are
			// not read.
			switch(statusCode){
			case HttpURLConnection.HTTP_OK:
		        InputStream inputStream = null;
				inputStream = connection.getInputStream();
		        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		        String line = "";
    			StringBuffer result = new StringBuffer();
		        while ((line = bufferedReader.readLine()) != null) {			
		        	result.append(line);
		        }
		        String str =result.toString();
		        try {
		        	str = str.replaceAll("\n", "");
		        	// A blank body still becomes an object so that "status" can be added.
		        	if(0 == str.trim().length()){
						// 空文字列に対する対処
						jsonResult = new JSONObject();
		        	}else{
		        		jsonResult = new JSONObject(str);
		        	}
			        jsonResult.put("status", statusCode);
			        inputStream.close();
			        bufferedReader.close();
		        } catch (Exception e) {
		        	SgpLog.error(logTag, e.getMessage());
		        }
				break;
			default:
				jsonResult = new JSONObject();
		        jsonResult.put("status", statusCode);
				break;
	        }
        } catch (IOException e) {
        	SgpLog.error(logTag,"IOException = " + e.getMessage());
			// -1 marks a transport failure. It matches the default that getStatusCode uses for a
			// null result, so the listener sees -1 either way.
			jsonResult = new JSONObject();
			try {
				jsonResult.put("status", -1);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
        	e.printStackTrace();
        } catch (JSONException e) {
        	SgpLog.error(logTag,"JSONException = " + e.getMessage());
			e.printStackTrace();
        } finally {
			// Runs after every outcome, including the throw for a null connection, which the null
			// check covers.
			if (null != connection) {
				connection.disconnect();
			}
        }
		return jsonResult;
	}

	public interface OnPfProductGetListener{
		void onProductGet(int resultCode, JSONObject pfJson);
	}

	private OnPfProductGetListener listener = null;
	
	public void setListener(OnPfProductGetListener listener){
		this.listener = listener;
	}

	//リスナークラスに通知
	protected void notifyListener(JSONObject pfJson){
		// The status comes from the result object, so a null result is reported as -1 together
		// with the null object.
		int status = getStatusCode(pfJson);
		SgpLog.debug(logTag, "onPostExecute status = " + status);
		
		// ログだけとる
		if ( null != pfJson ) {
			SgpLog.debug(logTag, "onPostExecute pfJson = " + pfJson.toString());
		}
		
		if(null != listener){
			listener.onProductGet(status, pfJson);
		}
	}

	/**
	 * pfJsonから、レスポンスコード(status)を取得するメソッド
	 */
	public int getStatusCode(JSONObject pfJson) {
		int status;
		
		// Starts at -1 so that a null object, or one without a usable "status", reports failure;
		// for {"status":200} the method returns 200.
		status = -1;
		if ( null != pfJson ) {
			try {
				status = pfJson.getInt("status");
			} catch (JSONException e) {
				SgpLog.error(logTag, "getSatusCode");
			}
		}
		return status;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return postRequest((String[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyListener((JSONObject)result);
	}

}
