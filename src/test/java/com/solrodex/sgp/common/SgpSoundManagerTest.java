/*
 * Exercises SgpSoundManager on Robolectric's MediaPlayer shadow, reading its private bgmPlayers
 * and sePlayers lists by reflection. That shows which players exist and whether each one's
 * mediaPlayer was released to null. A new BGM replaces the old one, and an SE leaves its list when
 * it ends or is stopped. Turning sound off empties both lists, blocks new BGMs and is kept in the
 * saved ".sound_off" entry.
 */
package com.solrodex.sgp.common;

import static com.solrodex.sgp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.TestSupport;
import com.solrodex.sgp.activity.SgpTopActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SgpSoundManagerTest {

	private SgpTopActivity activity;
	private SgpSoundManager sound;

	@Before
	public void setUp() throws Exception {
		// Every clip reports 300 ms of length and no preparation delay, so an SE ends by itself
		// once that time has passed.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		TestSupport.startServer();
		activity = TestSupport.signIn();
		sound = TestSupport.app().getSoundManager(activity);
	}

	private List<SgpSoundManager.MyPlayer> players(String field) {
		// The field names must match SgpSoundManager's private fields, or ReflectionHelpers
		// throws.
		return ReflectionHelpers.getField(sound, field);
	}

	private SgpSoundManager.MyPlayer bgm() {
		return players("bgmPlayers").get(0);
	}

	@Test
	public void aSecondBgmReplacesTheFirst() {
		sound.playBgm("sgp_se_test", true);
		SgpSoundManager.MyPlayer first = bgm();
		assertTrue(first.mediaPlayer.isPlaying());

		// The first player is renamed so the second call, with the same file, meets a BGM of
		// another name. The old player is then released and a new one plays.
		ReflectionHelpers.setField(first, "name", "an_earlier_bgm");
		sound.playBgm("sgp_se_test", true);
		waitFor(() -> players("bgmPlayers").size() == 1 && bgm() != first);
		assertNull(first.mediaPlayer);
		assertTrue(bgm().mediaPlayer.isPlaying());
	}

	@Test
	public void anSeIsReleasedWhenItEndsOrIsStopped() {
		sound.playSe("sgp_se_test");
		SgpSoundManager.MyPlayer se = players("sePlayers").get(0);
		assertTrue(se.mediaPlayer.isPlaying());
		waitFor(() -> players("sePlayers").isEmpty());
		assertNull(se.mediaPlayer);

		sound.playSe("sgp_se_test");
		SgpSoundManager.MyPlayer stopped = players("sePlayers").get(0);
		// stopSe empties the list at once, but the player is released later, hence the wait.
		sound.stopSe();
		assertTrue(players("sePlayers").isEmpty());
		waitFor(() -> stopped.mediaPlayer == null);
	}

	@Test
	public void pauseAndResumeTheBgm() {
		sound.playBgm("sgp_se_test", true);
		sound.pauseBgm();
		assertFalse(bgm().mediaPlayer.isPlaying());
		sound.resumeBgm();
		assertTrue(bgm().mediaPlayer.isPlaying());
	}

	@Test
	public void turningSoundOffStopsEverythingAndIsSaved() {
		sound.playBgm("sgp_se_test", true);
		sound.playSe("sgp_se_test");
		sound.setSound(activity, false, true);
		assertTrue(players("bgmPlayers").isEmpty());
		assertTrue(players("sePlayers").isEmpty());
		// Sound off is stored as "1", and sound on removes the entry, so loadData then gives null.
		assertEquals("1", SgpUtility.loadData(activity, ".sound_off", false));
		sound.playBgm("sgp_se_test", true);
		assertTrue(players("bgmPlayers").isEmpty());

		sound.setSound(activity, true, true);
		assertNull(SgpUtility.loadData(activity, ".sound_off", false));
	}

	@Test
	public void theSoundTestDialogPlaysTheChosenNameOnceAndOkStopsIt() {
		activity.showSoundTestDialog(new String[] { "sgp_se_test" });
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing an item plays it as a one-shot, non-looping BGM under its own name, and OK
		// stops it.
		shadowOf(dialog).clickOnItem(0);
		assertEquals("sgp_se_testを選択", ShadowToast.getTextOfLatestToast());
		assertEquals("sgp_se_test", bgm().name);
		assertFalse(bgm().mediaPlayer.isLooping());

		TestSupport.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(players("bgmPlayers").isEmpty());
	}
}
