/*
 * Plays background music and sound effects. Each sound is a MyPlayer wrapping one MediaPlayer and
 * is kept in a list for its type, where 1 is BGM and 2 is SE. playSound creates and starts a
 * player. When stop, cancel or completion changes the player's state, a watcher thread from
 * startPlayback releases the MediaPlayer and posts the type to NextHandler. Its playNext then
 * drops released players on the thread that built the manager. The enabled flag gates playing and
 * resuming, and setSound can save an off marker.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.Message;

import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpLog;
import com.solrodex.sgp.SgpUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * サウンド管理のためのマネージャークラス。
 * 
 * 同時に鳴らすBGMは１つだけなので、新しいBGMを再生する前に、既に鳴っているBGMを停止させる。
 */
public class SgpSoundManager {
	/**
	 * 再生する音を管理するプレイヤークラス。
	 */
	class MyPlayer {
		MediaPlayer mediaPlayer = null; // 音楽プレイヤー
		String name = null; // 再生する音のファイル名
		float volume = 1; // ボリューム

		int soundType = 0;

		/**
		 * Lifecycle: -1 is new, 1 is started, 3 is stopped or finished, and 9 is cancelled or
		 * released. play ignores 3 and above, and playNext removes players at 9.
		 */
		int state = -1;

		boolean loopPending = false;

		/**
		 * Set while a watcher thread from startPlayback runs, so further calls return without
		 * starting a second one.
		 */
		boolean stopping = false;

		/**
		 * isLoop sets looping. If the raw resource is not found, mediaPlayer stays null, and callers
		 * must check it.
		 */
		public MyPlayer(int soundType, String name, boolean isLoop) {
			this.soundType = soundType;
			this.name = name;

			// Only a positive resource ID leads to a MediaPlayer; zero or less leaves mediaPlayer
			// null.
			int id = activity.getSgpApplication().getConfig().getResourceId(this.name, "raw");
			if (id > 0) {
				mediaPlayer = MediaPlayer.create(activity, id);

				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setLooping(isLoop);

				mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						play();
					}
				});
				mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// A looping player never completes, so only one-shot sounds reach state 3
						// here. That ends the watcher's wait on state 1, and the player is then
						// released.
						if (!mp.isLooping()) {
							state = 3;
						}
					}
				});
			}
		}

		/**
		 * Runs on the watcher thread. It releases the MediaPlayer, which sets state 9, and sends
		 * the sound type as the message what, so playNext prunes the right list on the handler's
		 * thread.
		 */
		final void onCompleted() {
			releasePlayer(this);
			handler.sendEmptyMessage(this.soundType);
		}

		/**
		 * Also called from onPrepared, which may come after a stop: a stopped or released player
		 * (state 3 or 9) stays so.
		 */
		public void play() {
			if (state >= 3) {
				return;
			}
			mediaPlayer.start();
			state = 1;
			// The watcher starts after state is 1, so it keeps waiting until stop, cancel,
			// completion or release changes the state.
			startPlayback();
		}

		public void requestLoop() {
			// Only players that have not started yet (state -1 or 0) are marked.
			if (this.state <= 0) {
				loopPending = true;
			}
		}

		public void stop() {
			// If a watcher is running, it sees state 3 within about 50 ms and completes. Otherwise
			// startPlayback starts one that goes straight to onCompleted.
			state = 3;
			startPlayback();
		}

		public void cancel() {
			// State 9 ends a running watcher the same way as stop does.
			state = 9;
			startPlayback();
		}

		public void startPlayback() {
			if (stopping) {
				return;
			}

			stopping = true;

			new Thread() {
				public void run() {
					switch (state) {
					case 1:
						break;
					case 2:
						while (state == 2) {
							// 流れる音が終了するまで待機する
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								break;
							}
						}
					case 3:
						break;
					default:
						break;
					}

					// Polls every 50 ms; an interrupt also ends the wait and still leads to
					// onCompleted.
					while (state == 1) {
						// ステートが下がるまで音を出し続ける。
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							break;
						}
					}
					// Cleared before release, so a later stop or cancel can start a new watcher.
					stopping = false;
					onCompleted();
				};
			}.start();
		}
	}

	/**
	 * 再生終了後の後始末を行うためのイベントハンドラ。
	 */
	private static class NextHandler extends Handler {
		SgpSoundManager manager = null;

		public NextHandler(SgpSoundManager manager) {
			this.manager = manager;
		}

		@Override
		public void handleMessage(Message msg) {
			// msg.what carries the sound type sent by onCompleted.
			manager.playNext(msg.what);
		}
	}

	private static final String TAG = SgpSoundManager.class.getSimpleName();

	private final int maxPlayers = 4;
	private final float volume = 0.1f;

	private SgpBaseActivity activity = null;
	private List<MyPlayer> bgmPlayers = null;
	private List<MyPlayer> sePlayers = null;

	/**
	 * ON/OFF
	 */
	private boolean enabled = false; // サウンド設定を読み込むまでは無効にしておく

	/**
	 * Handler
	 */
	private Handler handler = new NextHandler(this);

	public SgpSoundManager(SgpBaseActivity activity) {

		this.activity = activity;
		// サウンドの初期化
		this.enabled = loadSoundSetting(this.activity);

		bgmPlayers = new ArrayList<MyPlayer>();
		sePlayers = new ArrayList<MyPlayer>();
	}

	/**
	 * 音を再生します
	 * 
	 * @param soundType
	 *            音種別
	 * @param name
	 *            ファイル名
	 * @param isLoop
	 *            ループ
	 */
	private void playSound(int soundType, String name, boolean isLoop) {
		SgpLog.debug(TAG, "playSound soundType = " + soundType + " name = " + name + " isLoop = " + isLoop);

		if (!enabled) {
			// OFFの場合鳴らさない
			return;
		}

		List<MyPlayer> players = null;
		String str = null;

		// For BGM, a name already in the list is ignored. Otherwise the first BGM player is
		// stopped and the new one is appended behind it until playNext removes the released one.
		switch (soundType) {
		case 1: { // BGMの場合
			str = "BGM";
			players = bgmPlayers;
			for (MyPlayer player: players) {
				// 再生しようとしているものと同じものが再生されているなら、なにもしない。
				if (player.name.compareTo(name) == 0) {
					SgpLog.debug(TAG, "再生中のBGMのリクエストが来た場合は無視する");
					return;
				}
			}
			if (players.size() > 0) {
				// BGMを停止させる
				players.get(0).stop();
			}
			break;
		}
		case 2: { // SEの場合
			str = "SE";
			players = sePlayers;
			break;
		}
		}

		// A missing raw resource leaves mediaPlayer null. Debug builds then show a dialog naming
		// the file and type; otherwise the request is dropped.
		MyPlayer player = new MyPlayer(soundType, name, isLoop);
		if (player.mediaPlayer == null) {
			if (SgpLog.isDebug()) {
				String msg = String.format("サウンドリソース %s が見つかりません。(%s)", name, str);
				SgpUtility.showDialog(activity, null, msg);
			}
			return;
		}

		// A BGM is marked to loop only when it is the only BGM in the list; every SE is marked.
		switch (soundType) {
		case 1: {
			if (players.size() == 0) {
				player.requestLoop();
			}
			break;
		}
		case 2: {
			player.requestLoop();
			break;
		}
		}

		players.add(player);
		player.play();
	}

	/**
	 * プレイヤーを解放します
	 * 
	 * @param player
	 */
	private void releasePlayer(MyPlayer player) {
		if (player == null)
			return;

		// Setting state 9 first makes play ignore the player, ends its watcher loop, and lets
		// playNext remove it.
		player.state = 9;

		if (player.mediaPlayer != null) {
			// Errors from stop and reset are swallowed so that release and clearing mediaPlayer
			// still happen.
			try {
				if (player.mediaPlayer.isPlaying()) {
					player.mediaPlayer.stop();
				}
			} catch (Exception e) {
			}
			// Clearing the listeners keeps late prepared or completion callbacks from reaching a
			// released player.
			player.mediaPlayer.setOnCompletionListener(null);
			player.mediaPlayer.setOnPreparedListener(null);

			try {
				player.mediaPlayer.reset();
			} catch (Exception e) {
			}
			player.mediaPlayer.release();
			player.mediaPlayer = null;
		}
	}

	/**
	 * 再生している音を停止させる
	 * 
	 * @param soundType
	 *            音種別
	 */
	private void stopSound(int soundType) {
		SgpLog.debug(TAG, "stopSound soundType = " + soundType);

		List<MyPlayer> players = null;

		switch (soundType) {
		case 1: // BGMの場合
			players = bgmPlayers;
			break;
		case 2: // SEの場合
			players = sePlayers;
			break;
		}

		// Index 0 gets stop and the rest get cancel, and each then ends in onCompleted and
		// release. With two BGM entries, entry 0 goes to state 3 and entry 1 to state 9. The list
		// is cleared at once rather than waiting for playNext.
		int max = players.size();
		SgpLog.debug(TAG, "max = " + max);
		for (int n = 0; n < max; n++) {
			if (n == 0) {
				players.get(n).stop();
			} else {
				players.get(n).cancel();
			}
		}
		players.clear();
	}

	private void pauseSound(int soundType) {
		List<MyPlayer> players = null;

		switch (soundType) {
		case 1: // BGMの場合
			players = bgmPlayers;
			break;
		case 2: // SEの場合
			players = sePlayers;
			break;
		}
		// Only the first player is paused, and only while its MediaPlayer exists and is playing;
		// an empty list does nothing.
		if (players.size() > 0) {
			if (players.get(0).mediaPlayer == null)
				return;
			try {
				if (players.get(0).mediaPlayer.isPlaying()) {
					players.get(0).mediaPlayer.pause();
				}
			} catch (Exception e) {
			}
		}
	}

	private void resumeSound(int soundType) {
		SgpLog.debug(TAG, "resumeSound");
		if (!enabled) {
			// OFFの場合鳴らさない
			return;
		}

		List<MyPlayer> players = null;

		switch (soundType) {
		case 1: // BGMの場合
			players = bgmPlayers;
			break;
		case 2: // SEの場合
			players = sePlayers;
			break;
		}
		// Restarts the first player only when sound is enabled and it is not already playing; a
		// released player with a null MediaPlayer is skipped.
		if (players.size() > 0) {
			if (players.get(0).mediaPlayer == null)
				return;
			try {
				if (!players.get(0).mediaPlayer.isPlaying()) {
					players.get(0).mediaPlayer.start();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * サウンドのリソースを開放します
	 */
	public void destroy() {
		SgpLog.debug(TAG, "destroy()");
		// BGM
		stopBgm();
		// SE
		stopSe();
	}

	/**
	 * 現在の再生音の停止した音を削除します
	 * 
	 * @param soundType
	 *            音種別
	 */
	public synchronized void playNext(int soundType) {
		SgpLog.debug(TAG, "NextPlay soundType = " + soundType);
		// 現在の再生音の停止した音を削除します
		int n = 0;
		List<MyPlayer> players = null;

		switch (soundType) {
		case 1: // BGMの場合
			players = bgmPlayers;
			break;
		case 2: // SEの場合
			players = sePlayers;
			break;
		}

		// ループを巻き戻しながら削除
		for (n = players.size() - 1; n >= 0; n--) {
			if (players.get(n).state == 9) {
				players.remove(n);
			}
		}

		if (players.size() > 0) {
			// The player now first in the list is marked to loop, which takes effect only if it
			// has not started yet.
			players.get(0).requestLoop();
		}
	}

	/**
	 * SEを再生します
	 * 
	 * @param name
	 *            ファイル名
	 */
	public void playSe(String name) {
		SgpLog.debug(TAG, "playSe name = " + name);
		playSound(2, name, false);
	}

	/**
	 * BGMを再生します
	 * 
	 * @param name
	 *            ファイル名
	 * @param isLoop
	 *            ループ
	 */
	public void playBgm(String name, boolean isLoop) {
		SgpLog.debug(TAG, "playBgm name = " + name + " isLoop = " + isLoop);
		playSound(1, name, isLoop);
	}

	/**
	 * サウンドの現在の状態を取得します
	 * 
	 * @return ON/OFF
	 */
	public boolean loadSoundSetting(Context context) {
		SgpLog.debug(TAG, "getSound");

		// The result is always true: the .sound_off marker is read and logged but not used, so
		// sound starts enabled on each construction.
		boolean isOn = true;

		try {
			String value = SgpUtility.loadData(context, ".sound_off", false);

			SgpLog.debug(TAG, "flg = " + value);

			// 保存値はON/OFFの判定に使用しない
			if (value != null) {
				value.length();
			}
		} catch (Exception e) {
			SgpLog.error(TAG, "getSound Exception " + e.getMessage());
		}

		SgpLog.debug(TAG, "getSound result = " + isOn);

		return isOn;
	}

	public boolean setSound(Context context, boolean isEnable, boolean isSave) {
		SgpLog.debug(TAG, "setSound isEnable = " + isEnable + " isSave = " + isSave);

		enabled = isEnable;

		if (!enabled) {
			SgpLog.debug(TAG, "isEnable = " + isEnable);
			// OFFにするとBGMとSE停止
			stopSe();
			stopBgm();
		}

		try {
			// With isSave, enabling deletes the .sound_off file and disabling writes 1 to it.
			// Storage errors are only logged, and the requested state is returned either way.
			if (isSave) {
				if (isEnable) {
					SgpUtility.deleteDataFile(context, ".sound_off", false);
					SgpLog.debug(TAG, "setSound SgpUtility.deleteDataFile");
				} else {
					SgpUtility.saveData(context, ".sound_off", false, "1");
					SgpLog.debug(TAG, "setSound SgpUtility.saveData");
				}
			}
		} catch (Exception e) {
			SgpLog.error(TAG, e.getMessage());
		}
		return isEnable;
	}

	/**
	 * BGMを停止します
	 */
	public void stopBgm() {
		SgpLog.debug(TAG, "stopSound BGM");
		stopSound(1);
	}

	public void pauseBgm() {
		SgpLog.debug(TAG, "pauseBgm");
		pauseSound(1);
	}

	public void resumeBgm() {
		SgpLog.debug(TAG, "resumeBgm");
		resumeSound(1);
	}

	/**
	 * SEを停止します
	 */
	public void stopSe() {
		SgpLog.debug(TAG, "stopSound SE");
		stopSound(2);
	}
}
