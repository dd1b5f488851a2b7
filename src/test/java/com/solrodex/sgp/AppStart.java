/*
 * Drives one app start by hand under Robolectric. It starts the local game server and launches the
 * top screen, playing through the opening movie when the first start asks for it. It then waits
 * for sign-in to end and prints each step. The run ends either with the sign-in dialog's message
 * or with the URL the game screen first loads.
 */
package com.solrodex.sgp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.stubs.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command: the launcher screen in its host (Robolectric) against the game server
 * stand-in. Not part of the test suite (run it with -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		TestSupport.startServer();
		System.out.println("game server stand-in on http://127.0.0.1:" + GameServer.PORT + "/");
		SgpTopActivity launched = Robolectric.buildActivity(SgpTopActivity.class).setup().get();
		// A top screen that finishes at once has handed off to the opening movie. Firing the
		// VideoView's completion listener makes the movie start the top screen again, which is
		// then built from that intent.
		if (launched.isFinishing()) {
			Intent opening = shadowOf(launched).getNextStartedActivity();
			System.out.println("first start opens: " + opening.getComponent().getClassName() + " (plays "
					+ TestSupport.app().getConfig().getConfigString("OPENING_MOVIE") + ")");
			SgpMovieActivity movie = Robolectric.buildActivity(SgpMovieActivity.class, opening).setup().get();
			shadowOf((VideoView) movie.findViewById(R.id.sgpMovieView)).getOnCompletionListener().onCompletion(null);
			launched = Robolectric.buildActivity(SgpTopActivity.class, shadowOf(movie).getNextStartedActivity())
					.setup().get();
			System.out.println("the movie ended; back on the top screen");
		}
		final SgpTopActivity top = launched;
		System.out.println("top screen shows: "
				+ ((TextView) top.findViewById(R.id.sgpTopTitle)).getText() + " (signing in)");
		// Sign-in runs asynchronously and ends either with the top screen finishing on success or
		// with an alert dialog on failure.
		TestSupport.waitFor(() -> top.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
		if (ShadowAlertDialog.getLatestAlertDialog() != null) {
			System.out.println("top screen says: " + TestSupport.message(ShadowAlertDialog.getLatestAlertDialog()));
			return;
		}
		SgpApplication app = TestSupport.app();
		System.out.println("signed in: termId " + app.getTermId() + ", invitation code " + app.getInvitationCode());
		Intent next = shadowOf(top).getNextStartedActivity();
		System.out.println("went to: " + next.getComponent().getClassName());
		// The game screen is built from the intent the top screen sent, and the first URL it
		// loaded is read from the WebView's shadow.
		SgpWebviewActivity web = Robolectric.buildActivity(SgpWebviewActivity.class, next).setup().get();
		System.out.println("game screen loads: "
				+ shadowOf((android.webkit.WebView) web.findViewById(R.id.sgpWebView)).getLastLoadedUrl());
		GameServer.stop();
	}
}
