/*
 * Runs the image download and receipt tasks against an HttpServer that each test starts on a free
 * loopback port, and checks how the JSON-sending tasks fail on a bad URL. setUp serves a 1000x200
 * PNG at /banner.png. Its /receipt handler decodes the base64 form parameter, records it and the
 * X-SOL-UA header, and replies with an error status when the query is "error". The tasks finish
 * asynchronously, so each test waits through waitFor on a listener result or a stored preference
 * before asserting.
 */
package com.solrodex.sgp.api;

import static com.solrodex.sgp.TestSupport.app;
import static com.solrodex.sgp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Base64;

import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The image and receipt tasks against a small local server of this test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SgpApiTaskTest {

	private HttpServer server;
	private String base;
	/**
	 * These are written on the server's handler thread and read on the test thread, and
	 * AtomicReference makes that hand-over visible.
	 */
	private final AtomicReference<String> lastParam = new AtomicReference<String>();
	private final AtomicReference<String> lastUserAgent = new AtomicReference<String>();

	@Before
	public void setUp() throws Exception {
		// With native graphics, compress writes real PNG bytes, so the image task decodes a
		// genuine image.
		Bitmap image = Bitmap.createBitmap(1000, 200, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] pngBytes = png.toByteArray();
		// Port 0 lets the system pick a free port, and base is built from the bound port once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/banner.png", exchange -> {
			exchange.sendResponseHeaders(200, pngBytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(pngBytes);
			}
		});
		server.createContext("/receipt", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The body is "param=" followed by URL-encoded base64. The handler strips the prefix,
			// URL-decodes the rest and then base64-decodes it, recovering the text the task sent.
			String param = URLDecoder.decode(body.substring("param=".length()), "UTF-8");
			lastParam.set(new String(Base64.decode(param, Base64.DEFAULT), StandardCharsets.UTF_8));
			lastUserAgent.set(exchange.getRequestHeaders().getFirst("X-SOL-UA"));
			byte[] reply = (exchange.getRequestURI().getQuery().equals("error") ? "{\"status\":\"ERROR\"}"
					: "{\"status\":\"OK\",\"data\":{\"response\":\"201\"}}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void anImageWithAListenerIsFittedToTheBannerBox() {
		final AtomicReference<Bitmap> shown = new AtomicReference<Bitmap>();
		SgpHttpGetImageTask task = new SgpHttpGetImageTask(app());
		task.setListener(bitmap -> shown.set(bitmap));
		task.execute(new String[] { base + "/banner.png" });
		waitFor(() -> shown.get() != null);
		// The 1000x200 source is scaled into a box, not kept at its aspect ratio. The box width is
		// the screen width capped at 450 scaled-density units, and its height is 192 units. For
		// example, at density 1 on a 320-pixel-wide screen the result is 320x192.
		float density = app().getResources().getDisplayMetrics().scaledDensity;
		int width = Math.min(app().getResources().getDisplayMetrics().widthPixels, (int) (450 * density));
		assertEquals(width, shown.get().getWidth());
		assertEquals((int) (192 * density), shown.get().getHeight());
	}

	@Test
	public void anImageWithoutListenerIsCachedAsBase64() {
		// With no listener, the task writes into the "pref" preferences. image_url is set to the
		// fetched URL before the task runs.
		final SharedPreferences prefs = app().getSharedPreferences("pref", Context.MODE_PRIVATE);
		prefs.edit().putString("image_url", base + "/banner.png").commit();
		new SgpHttpGetImageTask(app()).execute(new String[] { base + "/banner.png" });
		waitFor(() -> prefs.getString("base64", null) != null);
		// The cached string is URL_SAFE base64, and its first two bytes are the start of the PNG
		// signature.
		byte[] png = Base64.decode(prefs.getString("base64", null), Base64.URL_SAFE);
		assertEquals((byte) 0x89, png[0]);
		assertEquals('P', png[1]);
	}

	@Test
	public void theReceiptTaskSendsBase64AndReducesTheStatus() throws Exception {
		SgpReceiptSenderTask task = new SgpReceiptSenderTask(SgpUtility.getUserAgent(app()));
		final AtomicReference<JSONObject> sent = new AtomicReference<JSONObject>();
		task.setListener(result -> sent.set(result));
		task.execute(new String[] { base + "/receipt?ok", "{\"a\":1}" });
		waitFor(() -> sent.get() != null);
		// The reply {"status":"OK","data":{"response":"201"}} is reduced to a single status taken
		// from data.response.
		assertEquals("{\"status\":\"201\"}", sent.get().toString());
		assertEquals("{\"a\":1}", lastParam.get());
		assertEquals(SgpUtility.getUserAgent(app()), lastUserAgent.get());
		// An ERROR reply maps to status 999. sendReceipt is also called directly and synchronously
		// here.
		assertEquals("{\"status\":999}", task.sendReceipt(base + "/receipt?error", "x").toString());
		// Nothing listens on loopback port 1, yet sendReceipt still returns an object rather than
		// null.
		assertNotNull(task.sendReceipt("http://127.0.0.1:1/receipt", "x"));
	}

	@Test
	public void aMalformedUrlEndsAsAFailedSend() throws Exception {
		String userAgent = SgpUtility.getUserAgent(app());
		// An unparsable URL gives status 0 from both send tasks and null from SgpHttpPostJsonTask.
		// A bad PAYMENT_URL gives status -1 from the product request.
		assertEquals("{\"status\":0}", new SgpSendJsonTask(userAgent).sendJson("no url", "{}").toString());
		assertEquals("{\"status\":0}", new SgpPfSendJsonTask(userAgent).postJson("no url", "{}").toString());
		assertNull(new SgpHttpPostJsonTask().postJson("no url", "{}"));
		SgpConfig config = TestSupport.overrideConfig(TestSupport.settings("PAYMENT_URL", "no url"));
		assertEquals("{\"status\":-1}", new SgpPfProductGetTask(config).postRequest().toString());
	}
}
