package com.solrodex.sgp;

import static com.solrodex.sgp.TestSupport.app;
import static com.solrodex.sgp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.solrodex.sgp.api.SgpHttpDownloadTask;
import com.solrodex.sgp.api.SgpHttpGetTask;
import com.solrodex.sgp.api.SgpHttpPostJsonTask;
import com.solrodex.sgp.api.SgpPfSendJsonTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SgpHttpTest {

	static final String GS = "http://127.0.0.1:18080/";

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		TestSupport.signIn();
	}

	private static ArrayList<NameValuePair> user() {
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("termId", app().getTermId()));
		data.add(new BasicNameValuePair("authCode", app().getAuthCode()));
		return data;
	}

	private static int darkPixels(Bitmap bitmap, int fromY) {
		int count = 0;
		for (int y = fromY; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (bitmap.getPixel(x, y) != Color.BLACK) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void downloadSavesTheImageWithTheInvitationCodeAndCopyrightDrawn() throws Exception {
		File source = new File(app().getCacheDir(), "source.png");
		Bitmap black = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		black.eraseColor(Color.BLACK);
		try (FileOutputStream out = new FileOutputStream(source)) {
			black.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		final AtomicReference<String> saved = new AtomicReference<String>();
		final String target = new File(app().getCacheDir(), "saved/image.png").getPath();

		TestSupport.overrideConfig(TestSupport.settings("EMBED_INVITATION_CODE_OF_SAVE_IMAGE", "true",
				"EMBED_COPYRIGHT_OF_SAVE_IMAGE", "true", "COPYRIGHT", "(C) Solrodex"));
		new SgpHttp(app()).download(new SgpHttpDownloadTask.OnDownloadFinishedListener() {
			@Override
			public void onDownloadFinished(String path) {
				saved.set(path);
			}
		}, source.toURI().toString(), target);
		waitFor(() -> saved.get() != null);

		assertEquals(target, saved.get());
		Bitmap result = BitmapFactory.decodeFile(target);
		assertEquals(400, result.getWidth());
		assertNotEquals(0, darkPixels(result, 100));
		assertEquals(0, darkPixels(result, 0) - darkPixels(result, 100));
	}

	@Test
	public void getAnswersTheStatusAndThePage() {
		final AtomicReference<String> page = new AtomicReference<String>();
		new SgpHttp(app()).get(new SgpHttpGetTask.OnGetFinishedListener() {
			@Override
			public void onGetFinished(int status, String responseData) {
				page.set(status + " " + responseData);
			}
		}, GS + "mypage/");
		waitFor(() -> page.get() != null);
		assertTrue(page.get(), page.get().startsWith("200 <html><head><title>Munef</title>"));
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
		assertEquals(200, form.get().getInt("status"));
		assertEquals(app().getAuthCode(), form.get().getJSONObject("entry").getString("authCode"));

		final AtomicReference<JSONObject> params = new AtomicReference<JSONObject>();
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
		assertEquals("{\"status\":404}", missing.get().toString());
	}
}
