/*
 * Exercises SgpHttp's GET and POST helpers against GameServer at GS, which setUp starts and signs
 * a player into before each test. Every call gets a listener that stores its answer in an
 * AtomicReference. waitFor then runs the main looper until the reference is set, and only then are
 * the assertions made. The POST test also covers the empty-form case, where the server answers
 * with a bare 404 status.
 */
package com.solrodex.sgp;

import static com.solrodex.sgp.TestSupport.app;
import static com.solrodex.sgp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.solrodex.sgp.api.SgpHttpGetTask;
import com.solrodex.sgp.api.SgpHttpPostJsonTask;
import com.solrodex.sgp.api.SgpPfSendJsonTask;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SgpHttpTest {

	/**
	 * startServer must leave GameServer listening on this port, or every request below fails and
	 * waitFor times out.
	 */
	static final String GS = "http://127.0.0.1:18080/";
	/** A page name long enough that the page does not fit in one read of the connection. */
	static final String LONG_PAGE = new String(new char[20000]).replace('\0', 'a');

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		TestSupport.signIn();
	}

	/**
	 * Form fields for the user API, taken from the signed-in app, so signIn must have run first
	 * for termId and authCode to hold values.
	 */
	private static ArrayList<NameValuePair> user() {
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("termId", app().getTermId()));
		data.add(new BasicNameValuePair("authCode", app().getAuthCode()));
		return data;
	}

	@Test
	public void getAnswersTheStatusAndThePage() {
		final AtomicReference<String> page = new AtomicReference<String>();
		new SgpHttp(app()).get(new SgpHttpGetTask.OnGetFinishedListener() {
			@Override
			public void onGetFinished(int status, String responseData) {
				// Joining the status and the body with a space lets one string carry both, for
				// example "200 <html>...".
				page.set(status + " " + responseData);
			}
		}, GS + "mypage/" + LONG_PAGE);
		waitFor(() -> page.get() != null);
		assertTrue(page.get().startsWith("200 <html>"));
		// The tail check proves the body holds the whole 20000-character name and not just what
		// one read returned.
		assertTrue(page.get().endsWith(LONG_PAGE + "</body></html>"));
	}

	@Test
	public void postsAnswerTheServersJson() throws Exception {
		final AtomicReference<JSONObject> form = new AtomicReference<JSONObject>();
		new SgpHttp(app()).postJson(new SgpHttpPostJsonTask.OnPostFinishedListener() {
			@Override
			public void onFinished(JSONObject result) {
				form.set(result);
			}
		}, GS + "api/user/get/", user());
		waitFor(() -> form.get() != null);
		// postJson passes on the server's whole JSON object, so the status travels inside it next
		// to the entry.
		assertEquals(200, form.get().getInt("status"));
		assertEquals(app().getAuthCode(), form.get().getJSONObject("entry").getString("authCode"));

		final AtomicReference<JSONObject> params = new AtomicReference<JSONObject>();
		// postPfParams sends the same form fields through the SgpPfSendJsonTask listener and gets
		// the same user entry back.
		new SgpHttp(app()).postPfParams(new SgpPfSendJsonTask.OnPfSendFinishedListener() {
			@Override
			public void onSendFinished(JSONObject result) {
				params.set(result);
			}
		}, GS + "api/user/get/", user());
		waitFor(() -> params.get() != null);
		assertEquals(app().getTermId(), params.get().getJSONObject("entry").getString("termId"));

		final AtomicReference<JSONObject> json = new AtomicReference<JSONObject>();
		new SgpHttp(app()).postPfJson(new SgpPfSendJsonTask.OnPfSendFinishedListener() {
			@Override
			public void onSendFinished(JSONObject result) {
				json.set(result);
			}
		}, GS + "payment/get", new JSONObject().put("appId", "munef").put("key", "productid"));
		waitFor(() -> json.get() != null);
		assertEquals(3, json.get().getJSONArray("entry").length());

		final AtomicReference<JSONObject> missing = new AtomicReference<JSONObject>();
		new SgpHttp(app()).postPfParams(new SgpPfSendJsonTask.OnPfSendFinishedListener() {
			@Override
			public void onSendFinished(JSONObject result) {
				missing.set(result);
			}
		}, GS + "api/user/get/", new ArrayList<NameValuePair>());
		waitFor(() -> missing.get() != null);
		// Without termId or authCode the whole answer is the status object alone, with no entry
		// key.
		assertEquals("{\"status\":404}", missing.get().toString());
	}
}
