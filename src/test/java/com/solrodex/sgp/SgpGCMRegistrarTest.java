/*
 * Exercises GCM registration and push handling. It covers SgpGCMRegistrar starting registration,
 * the app's GCMIntentService passing the id to the game server, and unregister cancelling a
 * pending send. It also checks that incoming messages, DISPLAY_MESSAGE broadcasts and the debug
 * push menu item each produce a notification. Each test starts the game server and signs in first
 * so that a termId exists.
 */
package com.solrodex.sgp;

import static com.solrodex.sgp.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.solrodex.game.android.munef.GCMIntentService;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.stubs.GameServer;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SgpGCMRegistrarTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		TestSupport.signIn();
	}

	/** The app's GCM service handling what the push service sent it. */
	private static void deliver(Intent intent) {
		// Builds the service with the intent and runs its handler synchronously, as if the push
		// service had delivered it.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	private static Notification lastNotification() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// Returns the most recently posted notification, or null if none has been posted.
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void aNewInstallIsRegisteredWithTheGameServer() throws Exception {
		shadowOf(app()).clearStartedServices();
		SgpGCMRegistrar registrar = new SgpGCMRegistrar(app());
		// There is no id yet, so register returns null and starts the registration service, whose
		// intent carries the id the test then delivers.
		assertNull(registrar.register());

		Intent registration = shadowOf(app()).getNextStartedService();
		String regId = registration.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
		deliver(registration);

		// Delivering the intent stores the id on the server for this user, and a second register
		// call returns the saved id.
		assertEquals(regId, GameServer.findUser(app().getTermId()).getString("regId"));
		assertEquals(regId, registrar.register());
	}

	@Test
	public void unregisterRemovesTheReceiverAndCancelsAPendingSend() throws Exception {
		GCMRegistrar.register(app());
		deliver(shadowOf(app()).getNextStartedService());
		// With the server flag cleared, the registrar still has a send to do, which it keeps as
		// registerTask.
		GCMRegistrar.setRegisteredOnServer(app(), false);
		final CountDownLatch busy = new CountDownLatch(1);
		// AsyncTask runs tasks one at a time by default, so this task, blocked on the latch, keeps
		// the registrar's send queued until unregister has run.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					busy.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		int receivers = shadowOf(app()).getRegisteredReceivers().size();
		SgpGCMRegistrar registrar = new SgpGCMRegistrar(app());
		assertNull(registrar.register());
		AsyncTask<Void, Void, Void> pending = registrar.registerTask;

		registrar.unregister();
		busy.countDown();

		assertTrue(pending.isCancelled());
		// Unregister must cancel the queued send and remove the receiver that register added,
		// bringing the receiver count back to its earlier value.
		assertEquals(receivers, shadowOf(app()).getRegisteredReceivers().size());
	}

	@Test
	public void aPushMessageShowsANotificationThatOpensTheApp() {
		deliver(new Intent(GCMRegistrar.INTENT_RECEIVE).putExtra("message", "イベント開始！"));

		Notification notification = lastNotification();
		assertEquals("イベント開始！", text(notification));
		// The notification's content intent opens SgpTopActivity.
		assertEquals(SgpTopActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		Intent broadcast = shadowOf(app()).getBroadcastIntents().get(0);
		assertEquals(app().getPackageName() + ".DISPLAY_MESSAGE", broadcast.getAction());
	}

	@Test
	public void aDisplayMessageBroadcastShowsANotification() {
		new SgpGCMRegistrar(app()).register();
		app().sendBroadcast(new Intent(app().getPackageName() + ".DISPLAY_MESSAGE").putExtra("message", "hello"));
		// The receiver that register added runs on the main looper, so the looper is idled before
		// checking.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("hello", text(lastNotification()));
	}

	@Test
	public void theDebugMenuPushTestShowsTheTestNotification() {
		SgpTopActivity top = Robolectric.buildActivity(SgpTopActivity.class).setup().get();
		shadowOf(top).clickMenuItem(R.id.sgpMenuItemPush);

		assertEquals("★test_push_message★", text(lastNotification()));
		SharedPreferences prefs = top.getSharedPreferences("pref", Context.MODE_PRIVATE);
		// The push test also leaves the message in the "pref" preferences, with no image URL and
		// view type 0.
		assertEquals("★test_push_message★", prefs.getString("message", null));
		assertNull(prefs.getString("image_url", null));
		assertEquals(0, prefs.getInt("view_type", -1));
	}
}
