/*
 * Exercises the start screen under Robolectric against the game server stub that setUp starts. The
 * first start plays the opening movie, then sign-in creates a user, records SDK events and hands
 * over to the web view screen. Later starts sign the stored user in again, and server failures
 * show up as error dialogs. launch and start build the activity and block until it either finishes
 * or shows a dialog, so assertions run only once sign-in has settled. playToTheEnd drives the
 * movie screen to its end and returns the intent it starts, which is fed back into start.
 */
package com.solrodex.sgp.activity;

import static com.solrodex.sgp.TestSupport.app;
import static com.solrodex.sgp.TestSupport.message;
import static com.solrodex.sgp.TestSupport.waitFor;
import static com.solrodex.sgp.TestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.VideoView;

import com.facebook.AppEventsLogger;
import com.google.android.gcm.GCMRegistrar;
import com.igaworks.IgawCommon;
import com.solrodex.sgp.R;
import com.solrodex.sgp.TestSupport;
import com.solrodex.stubs.GameServer;
import com.tapjoy.Tapjoy;

import it.partytrack.sdk.Track;

import java.util.Arrays;
import java.util.List;

import jp.appAdForce.android.AdManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SgpTopActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	/**
	 * The movie is marked as played first, so SgpTopActivity goes straight to sign-in instead of
	 * finishing toward the movie screen.
	 */
	private SgpTopActivity launch() {
		app().setOpeningMoviePlayed();
		return start(new Intent(app(), SgpTopActivity.class));
	}

	private SgpTopActivity start(Intent intent) {
		final SgpTopActivity top = Robolectric.buildActivity(SgpTopActivity.class, intent).setup().get();
		// Success ends with the activity finishing after starting the next screen, and failure
		// leaves an error dialog, so either condition means the outcome can be asserted.
		waitFor(() -> top.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
		return top;
	}

	@Test
	public void firstLaunchCreatesTheUserAndOpensTheGameScreen() throws Exception {
		// Tapjoy's connected flag is cleared and any open IgawCommon session is ended, so the
		// later checks that both are active can only pass because of this launch.
		ReflectionHelpers.setStaticField(Tapjoy.class, "connected", false);
		IgawCommon.endSession();
		// The sent-event lists of the stubs outlive a single test, so their sizes are taken as
		// baselines and only the entries added after them are checked.
		int facebook = AppEventsLogger.getSent().size();
		int track = Track.getSent().size();
		int adjust = TestSupport.adjustPackages.size();
		app().setOpeningMoviePlayed();
		ActivityController<SgpTopActivity> controller = Robolectric.buildActivity(SgpTopActivity.class).setup();
		SgpTopActivity top = controller.get();
		// Only finishing is awaited, because a successful first sign-in must end by starting the
		// next screen.
		waitFor(top::isFinishing);

		String termId = app().getTermId();
		JSONObject user = GameServer.findUser(termId);
		assertNotNull(user);
		assertEquals(user.getString("authCode"), app().getAuthCode());
		assertEquals(user.getString("invitationCode"), app().getInvitationCode());
		Intent next = shadowOf(top).getNextStartedActivity();
		assertEquals(SgpWebviewActivity.class.getName(), next.getComponent().getClassName());
		// the shipped config turns every SDK on; after sign-in the install is tracked, Tapjoy knows the
		// user, GCM registration started
		assertTrue(Track.isStarted());
		// Exactly one new Track event is expected, and the string comparison fails on none or on
		// extras.
		assertEquals("[event:56]", Track.getSent().subList(track, Track.getSent().size()).toString());
		List<String> logged = AppEventsLogger.getSent().subList(facebook, AppEventsLogger.getSent().size());
		// containsAll lets other logged events appear alongside the two required ones, and the
		// whole list is printed if the check fails.
		assertTrue(logged.toString(), logged.containsAll(Arrays.asList("activate:100000000000001", "fb_mobile_complete_registration")));
		// The fox AdManager is read by reflection from the manager's foxAdManager field. On a
		// first launch, its first conversion carries the bare URL with no auth code appended.
		AdManager fox = ReflectionHelpers.getField(app().getIgawManager(), "foxAdManager");
		assertEquals("[conversion:munef://game.studio.example/fox]", fox.getSent().subList(0, 1).toString());
		// The new adjust packages are polled rather than read once, because they may appear only
		// after the activity has finished.
		waitFor(() -> TestSupport.adjustPackages.subList(adjust, TestSupport.adjustPackages.size()).toString()
				.contains("event'nuser1'"));
		assertTrue(IgawCommon.isSessionStarted());
		// Pausing the activity must end the IgawCommon session that sign-in started.
		controller.pause();
		assertFalse(IgawCommon.isSessionStarted());
		assertTrue(Tapjoy.isConnected());
		// Tapjoy's user ID is the auth code, not the term ID.
		assertEquals(app().getAuthCode(), Tapjoy.getUserID());
		// GCM registration shows up as a started service carrying the registration action.
		Intent gcm = shadowOf(app()).getNextStartedService();
		assertEquals(GCMRegistrar.INTENT_REGISTRATION, gcm.getAction());
	}

	/** Ends the movie screen that intent opens and returns what it starts next. */
	private static Intent playToTheEnd(Intent intent) {
		// If the screen has no video view or no completion listener, nothing is played, and the
		// intent the movie screen already started is returned as it is.
		SgpMovieActivity movie = Robolectric.buildActivity(SgpMovieActivity.class, intent).setup().get();
		VideoView video = (VideoView) movie.findViewById(R.id.sgpMovieView);
		if (video != null && shadowOf(video).getOnCompletionListener() != null) {
			// Calling the completion listener directly ends playback without real media.
			shadowOf(video).getOnCompletionListener().onCompletion(null);
		}
		return shadowOf(movie).getNextStartedActivity();
	}

	@Test
	public void theFirstStartPlaysTheOpeningMovieThenSignsIn() throws Exception {
		// Without setOpeningMoviePlayed, the first start finishes at once toward the movie screen,
		// and no term ID has been stored yet.
		SgpTopActivity first = Robolectric.buildActivity(SgpTopActivity.class).setup().get();
		assertTrue(first.isFinishing());
		Intent movie = shadowOf(first).getNextStartedActivity();
		assertEquals(SgpMovieActivity.class.getName(), movie.getComponent().getClassName());
		assertNull(app().getTermId());

		// The intent that the movie screen starts at its end is run through start, which signs in
		// and creates the user.
		SgpTopActivity top = start(playToTheEnd(movie));
		assertNotNull(GameServer.findUser(app().getTermId()));
		assertEquals(SgpWebviewActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
		// A second plain start no longer goes through the movie, which shows that the played state
		// was kept.
		SgpTopActivity next = start(new Intent(app(), SgpTopActivity.class));
		assertEquals(SgpWebviewActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutAPlayableOpeningMovieTheFirstStartStillSignsIn() {
		// An empty OPENING_MOVIE setting skips the movie, so a plain start signs in directly even
		// though the movie was never marked as played.
		TestSupport.overrideConfig(TestSupport.settings("OPENING_MOVIE", ""));
		SgpTopActivity top = start(new Intent(app(), SgpTopActivity.class));
		assertEquals(SgpWebviewActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());

		// A named movie that cannot be found still opens the movie screen, and that screen must
		// still lead back to sign-in.
		TestSupport.overrideConfig(TestSupport.settings("OPENING_MOVIE", "no_such_movie"));
		SgpTopActivity missing = Robolectric.buildActivity(SgpTopActivity.class).setup().get();
		SgpTopActivity again = start(playToTheEnd(shadowOf(missing).getNextStartedActivity()));
		assertEquals(SgpWebviewActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void secondLaunchSignsTheStoredUserInAgain() throws Exception {
		launch();
		String termId = app().getTermId();
		String authCode = app().getAuthCode();
		int facebook = AppEventsLogger.getSent().size();

		// Clearing igawManager makes the app build a new one, as a fresh process would, so the fox
		// manager's first send comes from this launch.
		ReflectionHelpers.setField(app(), "igawManager", null); // a new process
		SgpTopActivity again = launch();
		// The registration-complete event belongs only to user creation and must not be logged
		// again when the stored user signs in.
		assertFalse(AppEventsLogger.getSent().subList(facebook, AppEventsLogger.getSent().size())
				.contains("fb_mobile_complete_registration"));
		AdManager fox = ReflectionHelpers.getField(app().getIgawManager(), "foxAdManager");
		// For a returning user, the conversion has the stored auth code appended after a colon.
		assertEquals("conversion:munef://game.studio.example/fox:" + authCode, fox.getSent().get(0));

		assertTrue(again.isFinishing());
		assertEquals(termId, app().getTermId());
		assertEquals(authCode, app().getAuthCode());
	}

	@Test
	public void unknownUserShowsTheOtherErrorWithItsCode() {
		// The stub has no user with this term ID. Its 404 reply appears as the generic error text,
		// followed on a new line by CODE:404.
		app().setTermId("99999999");
		SgpTopActivity top = launch();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(top.getString(R.string.SGP_MSG_ERR_OTHER) + "\nCODE:404", message(dialog));
		TestSupport.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(top.isFinishing());
	}

	@Test
	public void serverDownShowsTheNetworkError() throws Exception {
		// With the stub stopped, the request fails to connect instead of getting an HTTP status,
		// and that maps to the network error text. The finally block restarts the stub even if the
		// assertion fails.
		GameServer.stop();
		try {
			SgpTopActivity top = launch();
			assertEquals(top.getString(R.string.SGP_MSG_ERR_NETWORK), message(waitForDialog(null)));
		} finally {
			GameServer.start();
		}
	}
}
