/*
 * Posts a string body to a URL on a background thread and hands a JSONObject built from the reply
 * to an optional listener on the main thread. doInBackground casts its params to a String array
 * and passes them to sendJson, which uses param[0] as the URL and param[1] as the body.
 * createConnection opens the POST connection with the user-agent header. sendJson adds a "status"
 * entry to the result, using 0 after an I/O failure. onPostExecute passes the result to
 * notifyFinished, which calls the listener only if setOnSendFinishedListener was given one.
 */
package com.solrodex.sgp.api;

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

/**
 * 
 * JSON送信タスク
 * 
 */
public class SgpSendJsonTask extends AsyncTask {
    private static final String TAG = SgpSendJsonTask.class.getSimpleName();
    /**
     * Sent as the X-SOL-UA request header on every connection this task opens.
     */
    private String userAgent = null;

    public SgpSendJsonTask(String ua) {
        userAgent = ua;
    }

    // POST送信用のコネクションを生成する
    protected HttpURLConnection createConnection(String url) {
        // 変数初期化
        HttpURLConnection connection = null;
        URL urlURL = null;

        try {
            // A malformed URL returns null here, and sendJson then turns that null into an
            // IOException.
            urlURL = new URL(url);
        } catch (MalformedURLException e) {
            SgpLog.error(TAG, "createConnection MalformedURLException");
            e.printStackTrace();
            return null;
        }

        try {
            if (url.startsWith("https")) {
                connection = (HttpsURLConnection) urlURL.openConnection();
            } else {
                connection = (HttpURLConnection) urlURL.openConnection();
            }
            connection.setRequestProperty("X-SOL-UA", userAgent);
            connection.setRequestMethod("POST");
            // setDoOutput(true) is required before getOutputStream can be used to write the POST
            // body.
            connection.setDoOutput(true);
        } catch (ProtocolException e) {
            SgpLog.error(TAG, "createConnection ProtocolException");
            e.printStackTrace();
        } catch (IOException e) {
            SgpLog.error(TAG, "createConnection IOException");
            e.printStackTrace();
        }

        // After a ProtocolException or IOException the method still returns whatever it has, which
        // may be null if openConnection itself failed.
        return connection;
    }

    // 送信してJSONを返す
    protected JSONObject sendJson(String... param) {
        // 変数初期化
        String str = null;
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        JSONObject json = null;
        // Stays -1 until a response code has been read.
        int connectStatus = -1;

        SgpLog.debug(TAG, "SgpPfSendJsonTask start param[0] = " + param[0] + " param[1].toString() = "
                + param[1].toString());

        connection = createConnection(param[0]);
        try {
            // A URL that cannot be opened fails like any other I/O error.
            if (connection == null) {
                throw new IOException("no connection to " + param[0]);
            }
            // JSON文字列をセット
            String urlParameters = param[1].toString();
            if (urlParameters != null) {
                // The body is written before getResponseCode, which is the call that completes the
                // request and reads the reply.
                PrintStream ps = new PrintStream(connection.getOutputStream());
                ps.print(urlParameters);
                ps.close();
            }

            // レスポンスコードを取得
            connectStatus = connection.getResponseCode();
            SgpLog.debug(TAG, "connection status = " + connectStatus);
            // Only 200 and 201 read the response body; any other code returns right away, e.g. a
            // 404 gives {"status":404} without touching the stream.
            switch (connectStatus) {
                case HttpURLConnection.HTTP_OK: // 200
                case HttpURLConnection.HTTP_CREATED: // 201

                    // レスポンスメッセージはストリームから取得する
                    inputStream = connection.getInputStream();
                    // 返信内容を読み込む
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                    String tmp = null;
                    StringBuffer strBuf = new StringBuffer();
                    // readLine drops line terminators, so the lines are joined with no separator.
                    while ((tmp = in.readLine()) != null) {
                        strBuf.append(tmp);
                    }
                    str = strBuf.toString();
                    break;

                default:
                    // その他は、ストリームからデータを受け取らない
                    SgpLog.debug(TAG, "default status = " + connectStatus);
                    json = new JSONObject();
                    json.put("status", connectStatus);
                    return json;
            }

            // 受け取ったデータからJSONを作成
            try {
                // A blank body still yields an object: a 201 with an empty body becomes
                // {"status":201}.
                str = str.replaceAll("\n", "");
                if (str.trim().length() == 0) {
                    json = new JSONObject();
                } else {
                    json = new JSONObject(str);
                }
                json.put("status", connectStatus);
            } catch (Exception e) {
                // If the body is not valid JSON, the error is logged and json stays null, so null
                // reaches the listener.
                SgpLog.error(TAG, e.getMessage());
            } finally {
                // ストリームのクローズ
                if (inputStream != null) {
                    inputStream.close();
                    SgpLog.debug(TAG, "inputStream.close()");
                }
            }
        } catch (IOException e) {
            // Any IOException, including the null-connection case, becomes {"status":0}, so
            // callers can tell a transport failure from an HTTP code.
            json = new JSONObject();
            try {
                json.put("status", 0);
            } catch (JSONException e2) {
            }
            SgpLog.error(TAG, e.getMessage());
        } catch (JSONException e) {
            SgpLog.error(TAG, e.getMessage());
        } finally {
            // コネクションのクローズ
            if (connection != null) {
                // Runs on every path, including the early return for non-200/201 codes, because it
                // sits in finally.
                connection.disconnect();
                SgpLog.debug(TAG, "connection.disconnect()");
            }
        }

        return json;
    }

    /**
     * OnSendFinishedListener.
     */
    public interface OnSendFinishedListener {
        /**
         * 送信終了時に呼び出されます.
         * 
         * @param json
         *            json/null
         */
        public void onSendFinished(JSONObject json);
    }

    public void setOnSendFinishedListener(OnSendFinishedListener listener) {
        mListener = listener;
    }

    private OnSendFinishedListener mListener = null;

    protected void notifyFinished(JSONObject json) {
        if (mListener != null) {
            mListener.onSendFinished(json);
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        // execute must be called with a String array so that this cast succeeds; a String[] passed
        // to the varargs arrives here as the array itself.
        return sendJson((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the main thread after doInBackground, so the listener is called there.
        notifyFinished((JSONObject) result);
    }
}
