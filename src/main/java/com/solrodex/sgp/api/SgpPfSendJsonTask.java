/*
 * Posts a string body to a URL given per call, using a user agent supplied by the caller, and
 * passes the parsed JSON reply to a listener on the main thread. doInBackground hands its
 * arguments to postJson as a String array, with index 0 the URL and index 1 the body. postJson
 * writes the body over a connection from createConnection and reads the reply. For codes 200 and
 * 201 the body is parsed and "status" is added; any other code gives an object holding only
 * "status", and an I/O failure gives status 0.
 */
package com.solrodex.sgp.api;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpLog;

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

public class SgpPfSendJsonTask extends AsyncTask {
	private static final String logTag = SgpPfSendJsonTask.class.getSimpleName();
	
	private String userAgent = null;
	
	/**
	 * The user agent is sent as the X-SOL-UA header on each request this task makes.
	 */
	public SgpPfSendJsonTask(String userAgent){
		super();
		this.userAgent = userAgent;
	}
	
	/**
	 * Returns null for a malformed URL. If opening fails afterwards, the error is logged and the
	 * connection, possibly null, is returned.
	 */
	protected HttpURLConnection createConnection(String url) {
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
			if(url.startsWith("https")){
				connection = (HttpsURLConnection)url_.openConnection();
			} else {
				connection = (HttpURLConnection)url_.openConnection();
			}
			connection.setRequestProperty("X-SOL-UA", this.userAgent);
			connection.setRequestMethod("POST");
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

    @SuppressLint("DefaultLocale")
	protected JSONObject postJson(String... param) {
		// param must hold at least two entries, and param[1] is dereferenced here, so a null body
		// throws before any request is made.
		SgpLog.debug(logTag, "SgpPfSendJsonTask start param[0] = " + param[0] + " param[1].toString() = " + param[1].toString());
		JSONObject jsonResult = null;
    	InputStream inputStream = null;
        BufferedReader bufferedReader = null;

        int status;
		HttpURLConnection connection = null;
        String url = param[0];
        connection = createConnection(url);
        try {
			// A URL that cannot be opened fails like any other I/O error.
			if (connection == null) {
				throw new IOException("no connection to " + url);
			}
            String data = param[1].toString();   // String

			if (data != null) {
				PrintStream ps = new PrintStream(connection.getOutputStream());
				ps.print(data);
				ps.close();
			}
			
			//HTTPレスポンスコード
			status = connection.getResponseCode();
			SgpLog.debug(logTag, "connection status = " + status);
			// 200 and 201 count as success; 204 and every other code take the default branch
			// without reading the body.
			switch(status){
			case HttpURLConnection.HTTP_OK:
			case HttpURLConnection.HTTP_CREATED:
				inputStream = connection.getInputStream();
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				StringBuffer result = new StringBuffer();
				String line = "";
				while ((line = bufferedReader.readLine()) != null) {
					result.append(line);
				}
		        try {
					String str =result.toString();
					str = str.replaceAll("\n", "");
					// An empty body still yields an object so that "status" can be attached.
					if(0 == str.trim().length()){
						// 空文字列に対する対処
						jsonResult = new JSONObject();
					}else{
						jsonResult = new JSONObject(str);
					}
					jsonResult.put("status", status);
		        } catch (Exception e) {
		        	SgpLog.error(logTag, e.getMessage());
		        } finally {
					// inputStream を解放する
					if (inputStream != null) {
						inputStream.close();
						SgpLog.debug(logTag,  "inputStream.close()");
					}
		        }
				break;
			default:
				SgpLog.debug(logTag, "default status = " + status);
				jsonResult = new JSONObject();
		        jsonResult.put("status", status);
				break;
			}
		} catch (IOException e) {
			// 0 marks any I/O failure, such as a URL that could not be opened or a failed read,
			// and keeps it apart from a real HTTP code.
			jsonResult = new JSONObject();
			try {
				jsonResult.put("status", 0);
			} catch (JSONException e1) {
			}
			SgpLog.error(logTag, e.getMessage());
        } catch (JSONException e) {
        	SgpLog.error(logTag, e.getMessage());
		} finally {
			if ( null != connection ) {
				connection.disconnect();
				SgpLog.debug(logTag, "connection.disconnect()");
			}
		}
		return jsonResult;
    }

    public interface OnPfSendFinishedListener{
		void onSendFinished(JSONObject result);
	}
	
	private OnPfSendFinishedListener listener = null;
	
	public void setListener(OnPfSendFinishedListener listener){
		this.listener = listener;
	}
	
	//リスナークラスに通知
	protected void notifyListener(JSONObject result){
		if(null != listener){
			listener.onSendFinished(result);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		return postJson((String[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		// Runs on the main thread; the listener receives null when a 2xx body failed to parse.
		notifyListener((JSONObject)result);
	}

}
