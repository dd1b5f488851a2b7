/*
 * Plays one raw video resource and closes either when playback completes or on the first finger
 * lift. Finishing after the opening movie records the mark in SgpApplication and opens
 * SgpTopActivity.
 */
package com.solrodex.sgp.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpLog;

/**
 * 動画画面: "play_file" の動画、無ければオープニング動画 (OPENING_MOVIE) を再生する。
 * 終わるか画面に触れると閉じ、オープニング動画の後はトップ画面へ進む。
 */
public class SgpMovieActivity extends SgpBaseActivity {

	/** ログタグ */
	static final String TAG = SgpMovieActivity.class.getSimpleName();

	boolean openingMovie = false;
	VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sgp_movie_activity_layout);

		String name = getIntent().getStringExtra("play_file");
		if (name == null) {
			openingMovie = true;
			name = sgpConfig.getConfigString("OPENING_MOVIE");
		}
		// An id of 0, from no name or from no matching raw resource, is treated as nothing to play
		// and ends the screen at once.
		int id = (name == null) ? 0 : sgpConfig.getResourceId(name, "raw");
		SgpLog.debug(TAG, "play " + name + " id = " + id);
		if (id == 0) {
			finishMovie();
			return;
		}
		videoView = (VideoView) findViewById(R.id.sgpMovieView);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finishMovie();
			}
		});
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					finishMovie();
				}
				// Returning true consumes every touch, so the video view handles none itself; only
				// ACTION_UP ends playback.
				return true;
			}
		});
		videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + id));
		videoView.start();
	}

	void finishMovie() {
		// Completion and a touch can both arrive. This guard stops a second call from saving the
		// mark and starting SgpTopActivity twice.
		if (isFinishing()) {
			return;
		}
		if (openingMovie) {
			// The mark is saved before SgpTopActivity starts, so its isOpeningMovieEnabled check
			// is false and it goes on to sign in.
			sgpApplication.setOpeningMoviePlayed();
			startActivity(new Intent(getApplication(), SgpTopActivity.class));
		}
		finish();
	}
}
