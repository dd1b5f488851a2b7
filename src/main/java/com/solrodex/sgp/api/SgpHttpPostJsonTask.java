/*
 * Posts a string body to a URL on a background thread and delivers the parsed JSON reply to a
 * listener on the main thread. doInBackground hands its arguments to postJson as a String array,
 * where index 0 is the URL and index 1 is the body. postJson gets a POST connection from
 * createConnection, writes the body and reads the reply. The reply object carries the HTTP code
 * under "status". A non-2xx code yields an object holding only "status", while an I/O failure or
 * an unparsable 2xx body yields null.
 */
package com.solrodex.sgp.api;

import android.annotation.SuppressLint;
import android.content.Context;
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
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SgpHttpPostJsonTask extends AsyncTask {
	private static final String logTag = SgpHttpPostJsonTask.class.getSimpleName();
	
	private Context context = null;
	SgpConfig config = null;
	
	/**
	 * Returns null for a malformed URL. If opening or configuring the connection fails, the error
	 * is logged and whatever was assigned so far is returned, which is null when openConnection
	 * itself threw.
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
			// The prefix test is case-sensitive, and both branches end up with an
			// HttpURLConnection.
			if(url.startsWith("https")){
				connection = (HttpsURLConnection)url_.openConnection();
			} else {
				connection = (HttpURLConnection)url_.openConnection();
			}
			connection.setRequestProperty("X-SOL-UA", SgpUtility.getUserAgent(context));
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
        SgpLog.debug(logTag, "HttpPostJsonTask param = " + param.toString());
        JSONObject jsonResult = null;
    	InputStream inputStream = null;
        int status = 0;
        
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
				SgpLog.debug(logTag, "data = " + data.toString());
				PrintStream ps = new PrintStream(connection.getOutputStream());
				ps.print(data);
				ps.close();
			}
			
			//HTTPレスポンスコード
			try {
				// If reading the code fails, status stays 0 and the flow continues into the
				// status-only branch below.
				status = connection.getResponseCode();
				SgpLog.debug(logTag, "status = " + status);
			} catch(IOException e) {
				SgpLog.error(logTag, e.getMessage()); 
			}
			SgpLog.debug(logTag, "status: " + status);

			// The first decimal digit decides the branch. 201 formats as "201" and counts as
			// success, while 0 formats as "0" and -1 as "-1", so both take the status-only branch.
			String ss = String.format(Locale.US, "%d", status);
			SgpLog.debug(logTag, "325 ss.charAt(0): " + ss.charAt(0));
			if (ss.charAt(0) == '2') {
		        SgpLog.debug(logTag, String.format(Locale.US, "status: %d", status));
				inputStream = connection.getInputStream();

				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(inputStream)
						);
				
				StringBuffer result = new StringBuffer();
				String line = "";
				// readLine drops line terminators, so the lines are concatenated with nothing
				// between them.
				while ((line = bufferedReader.readLine()) != null) {
					result.append(line);
				}
				String str =result.toString();
				try {
					str = str.replaceAll("\n", "");
					// A blank body still produces an object so that "status" can be attached.
					if(0 == str.trim().length()){
						// 空文字列に対する対処
						jsonResult = new JSONObject();
					}else{
						jsonResult = new JSONObject(str);
					}
					jsonResult.put("status", status);
			        SgpLog.debug(logTag, "json: " + jsonResult.toString());
					return jsonResult;
				} catch (Exception e) {
					SgpLog.error(logTag, e.getMessage()); 
				}
			} else {
				jsonResult = new JSONObject();
				jsonResult.put("status", status);
				return jsonResult;
			}
        } catch(IOException e) {
        	SgpLog.error(logTag, e.getMessage());
        } catch(JSONException e) {
        	SgpLog.error(logTag, e.getMessage());
        } finally {
			// Runs on every exit path, including the returns inside the try block.
			if (connection != null) {
				connection.disconnect();
			}
        }
		return null;
    }
    
	//リスナークラスインターフェース
	public interface OnPostFinishedListener{
		void onFinished(JSONObject result);
	}
	
	// リスナークラスインスタンス変数
	private OnPostFinishedListener listener = null;
	//インターフェースの設定
	public void setListener(OnPostFinishedListener listener){
		this.listener = listener;
	}
	//リスナークラスに通知
	protected void notifyListener(JSONObject result){
		if(null != listener){
			listener.onFinished(result);
		}
	}

	
	@Override
	protected Object doInBackground(Object... params) {
		return postJson((String[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		// Runs on the main thread, and a null result is passed to the listener unchanged.
		notifyListener((JSONObject)result);
	}

}
