/*
 * Tests SgpMovieActivity on both its paths. Given a play_file extra, it plays that raw resource
 * and only finishes at the end, leaving the opening-movie flag on. Without the extra it plays
 * sgp_opening, then starts SgpTopActivity and turns the flag off, so the opening is shown once.
 * The end of the movie is simulated by calling the VideoView's completion listener directly.
 */
package com.solrodex.sgp.activity;

import static com.solrodex.sgp.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.solrodex.sgp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SgpMovieActivityTest {

	private static SgpMovieActivity play(Intent intent) {
		return Robolectric.buildActivity(SgpMovieActivity.class, intent).setup().get();
	}

	private static VideoView video(SgpMovieActivity movie) {
		return (VideoView) movie.findViewById(R.id.sgpMovieView);
	}

	@Test
	public void theNamedMoviePlaysAndTheScreenClosesWhenItEnds() {
		Intent intent = new Intent(app(), SgpMovieActivity.class).putExtra("play_file", "sgp_opening");
		SgpMovieActivity movie = play(intent);
		assertEquals("android.resource://" + app().getPackageName() + "/" + R.raw.sgp_opening,
				shadowOf(video(movie)).getVideoURIString());

		// Calling the completion listener directly stands for the movie reaching its end.
		shadowOf(video(movie)).getOnCompletionListener().onCompletion(null);
		assertTrue(movie.isFinishing());
		assertNull(shadowOf(movie).getNextStartedActivity());
		assertTrue(app().isOpeningMovieEnabled());
	}

	@Test
	public void theOpeningMovieGoesOnToTheTopScreenOnce() {
		SgpMovieActivity movie = play(new Intent(app(), SgpMovieActivity.class));
		assertEquals("android.resource://" + app().getPackageName() + "/" + R.raw.sgp_opening,
				shadowOf(video(movie)).getVideoURIString());

		shadowOf(video(movie)).getOnCompletionListener().onCompletion(null);
		// Only the opening path goes on to SgpTopActivity.
		assertEquals(SgpTopActivity.class.getName(), shadowOf(movie).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app().isOpeningMovieEnabled());
	}
}
