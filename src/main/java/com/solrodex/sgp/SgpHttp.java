/*
 * Starts HTTP exchanges for the caller by building one of the api task objects, handing it the
 * caller's listener and executing it with its inputs packed into an array. Every public method
 * therefore returns at once, and results arrive later through the listener. The constructor
 * resolves the application singleton and its config once. Downloads use that config plus the
 * application's invitation code, while the other requests take a user-agent string derived from
 * the stored context. Name-value parameters pass through toQueryString before being sent, and
 * postPfJson sends a serialized JSON object instead.
 */
package com.solrodex.sgp;

import android.content.Context;

import com.solrodex.sgp.api.SgpHttpDownloadTask;
import com.solrodex.sgp.api.SgpHttpGetTask;
import com.solrodex.sgp.api.SgpHttpPostJsonTask;
import com.solrodex.sgp.api.SgpPfSendJsonTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

/**
 * httpパケットを送信するためのメソッドを提供する
 */
public class SgpHttp {
	private static final String tag = SgpHttp.class.getSimpleName();

	private SgpConfig config = null;
	private SgpApplication application = null;
	private Context context = null;

	/**
	 * インスタンスの生成.
	 * @param context
	 */
	public SgpHttp(Context context) {
		SgpLog.debug(tag, "SgpHttp Constructor");
		this.context = context;
		// The application object must be fetched before its config, since the config comes from
		// it; download is the only method that reads either of them.
		application = SgpApplication.getInstance(this.context);
		config = application.getConfig();
	}

	/**
	 * パラメータクラスをクエリストリングに変換する.
	 * @param data
	 * @return
	 */
	private String toQueryString(ArrayList<NameValuePair> data) {

		StringBuilder qs = new StringBuilder();

		// Joins pairs in list order with "&" between them, URL-encoding names and values as UTF-8;
		// for example ("a","1") and ("b","x y") give "a=1&b=x+y", and an empty list gives "".
		for (int i = 0; i < data.size(); i++) {
			if (i != 0) {
				qs.append("&");
			}
			NameValuePair nvp = data.get(i);

			try {
				qs.append(URLEncoder.encode(nvp.getName(), "UTF-8"));
				qs.append("=");
				qs.append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return qs.toString();

	}

	/**
	 * 指定されたパスからファイルをダウンロードする.
	 * @param listener
	 * @param urlString
	 * @param savePath
	 */
	public void download(SgpHttpDownloadTask.OnDownloadFinishedListener listener, String urlString,
			String savePath) {

		SgpHttpDownloadTask dTask = new SgpHttpDownloadTask(config, application.getInvitationCode());
		dTask.setListener(listener);
		// The task receives the source URL first and the save path second.
		dTask.execute(new String[]{urlString, savePath});
	}

	/**
	 * 指定したURLに対して通信をする.
	 * @param listener
	 * @param url
	 */
	public void get(SgpHttpGetTask.OnGetFinishedListener listener, String url) {

		HttpPost httpPost = new HttpPost(url);

		SgpLog.debug(tag, String.format("url: %s", url));

		SgpHttpGetTask gTask = new SgpHttpGetTask(SgpUtility.getUserAgent(context));
		gTask.setListener(listener);
		gTask.execute(new HttpUriRequest[]{httpPost});
	}

	/**
	 * 指定したURLにパラメータを送信する.
	 * @param listener
	 * @param url
	 * @param data
	 */
	public void postJson(SgpHttpPostJsonTask.OnPostFinishedListener listener, String url,
			ArrayList<NameValuePair> data) {

		SgpHttpPostJsonTask pTask = new SgpHttpPostJsonTask();
		pTask.setListener(listener);
		pTask.execute(new String[]{url, toQueryString(data)});
	}

	/**
	 * 指定したURLにパラメータを送信する.
	 * @param listener
	 * @param url
	 * @param data
	 */
	public void postPfParams(SgpPfSendJsonTask.OnPfSendFinishedListener listener, String url, ArrayList<NameValuePair> data) {

		SgpLog.debug(tag, "postPFparams url = " + url);

		SgpPfSendJsonTask pTask = new SgpPfSendJsonTask(SgpUtility.getUserAgent(context));
		pTask.setListener(listener);

		pTask.execute(new String[]{url, toQueryString(data)});
	}
	public void postPfJson(SgpPfSendJsonTask.OnPfSendFinishedListener listener, String url, JSONObject json) {

		SgpLog.debug(tag, "postJson url = " + url);

		SgpPfSendJsonTask pTask = new SgpPfSendJsonTask(SgpUtility.getUserAgent(context));
		pTask.setListener(listener);

		// Unlike postPfParams, the body is the JSON text itself rather than a URL-encoded query
		// string.
		pTask.execute(new String[]{url, json.toString()});
	}
}
