/*
 * Exercises the game's sound: AppActivity's static background-music and effect calls, the
 * preloadSound Lua call, and the AudioPlayer Lua call served by AppMediaPlayer, all against
 * Robolectric's MediaPlayer and SoundPool shadows. audioFile() writes a small file and registers
 * media info for its path, so the shadow player can prepare it with a chosen duration; a path
 * without that info cannot be loaded. AppActivity's calls run on the game's GL thread through
 * helper.onGL, and internal players and maps are read by reflection. Each test starts its own
 * game, and capturePlayers must be called before the code under test creates the players it should
 * record.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Process;

import com.lanveria.made.AppActivity;
import com.lanveria.made.AppMediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(AppTestRunner.class)
public class AudioTest {

	/** An audio file on the device, known to the media player's decoder with the given length. */
	private static String audioFile(GameTestHelper helper, String name, int durationMs) throws Exception {
		// The four bytes only make the file exist; the shadow player never reads them. The
		// MediaInfo registered for the path supplies the duration, with no preparation delay.
		File file = new File(helper.game.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 1, 2, 3, 4 });
		out.close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(durationMs, 0));
		return file.getPath();
	}

	private static List<MediaPlayer> capturePlayers() {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// The create listener is shadow-wide, so every MediaPlayer built after this call lands in
		// the returned list in creation order.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		return players;
	}

	private static SoundPool soundPool() {
		// Reads AppActivity's static sound player and its SoundPool by reflection; renaming either
		// field breaks these tests.
		return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(AppActivity.class, "mSoundPlayer"), "mSoundPool");
	}

	private static Map<String, Integer> loadedEffects() {
		// The path-to-sound-id map shows which effects have been loaded.
		return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(AppActivity.class, "mSoundPlayer"), "mPathSoundIdMap");
	}

	/**
	 * Wraps the check so it runs on the GL thread alongside the other AppActivity calls.
	 */
	private static Callable<Boolean> playing() {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppActivity.isBackgroundMusicPlaying();
			}
		};
	}

	@Test
	public void backgroundMusicPlaysPausesResumesRewindsStopsEndsAndIsReleasedAtExit() throws Exception {
		final GameTestHelper helper = GameTestHelper.start();
		final String path = audioFile(helper, "bg.mp3", 60000);
		List<MediaPlayer> players = capturePlayers();

		helper.onGL(new Callable<Void>() {
			@Override
			public Void call() {
				// Preload, volume and play happen in one GL call. A single player afterwards shows
				// that play reused the preloaded one.
				AppActivity.preloadBackgroundMusic(path);
				AppActivity.setBackgroundMusicVolume(0.3f);
				AppActivity.playBackgroundMusic(path, true);
				return null;
			}
		});
		assertEquals(1, players.size());
		MediaPlayer player = players.get(0);
		assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
		assertTrue(helper.onGL(playing()));
		assertTrue(player.isLooping());
		assertEquals(0.3f, shadowOf(player).getLeftVolume(), 0.001f);
		assertEquals(0.3f, helper.onGL(new Callable<Float>() {
			@Override
			public Float call() {
				return AppActivity.getBackgroundMusicVolume();
			}
		}), 0.001f);

		// The shadow player advances with the test clock, so 5000 ms later its position is 5000.
		helper.advance(5000);
		assertEquals(5000, player.getCurrentPosition());
		String states = helper.onGL(new Callable<String>() {
			@Override
			public String call() {
				AppActivity.pauseBackgroundMusic();
				String s = AppActivity.isBackgroundMusicPlaying() + ",";
				AppActivity.resumeBackgroundMusic();
				s += AppActivity.isBackgroundMusicPlaying() + ",";
				AppActivity.rewindBackgroundMusic();
				s += AppActivity.isBackgroundMusicPlaying() + ",";
				return s;
			}
		});
		// Pause stops playback, resume restarts it, and rewind leaves it playing.
		assertEquals("false,true,true,", states);
		// The seek done by rewinding only shows up after the main looper has run.
		helper.idle();
		assertEquals(0, player.getCurrentPosition());

		helper.onGL(new Callable<Void>() {
			@Override
			public Void call() {
				AppActivity.stopBackgroundMusic();
				return null;
			}
		});
		assertEquals(State.STOPPED, shadowOf(player).getState());
		helper.onGL(new Callable<Void>() {
			@Override
			public Void call() {
				// end() releases the player, moving it to END, so the next play has to build a
				// second player.
				AppActivity.end();
				AppActivity.playBackgroundMusic(path, false);
				return null;
			}
		});
		assertEquals(State.END, shadowOf(player).getState());
		assertEquals(2, players.size());
		assertTrue(helper.onGL(playing()));

		// Called off the GL thread, it releases the second player, finishes the game and kills the
		// process, which ShadowProcess records.
		AppActivity.terminateProcess();
		assertEquals(State.END, shadowOf(players.get(1)).getState());
		assertTrue(helper.game.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void musicThatCannotBeLoadedIsNotPlayedAndThePlayerStaysUsable() throws Exception {
		final GameTestHelper helper = GameTestHelper.start();
		final String good = audioFile(helper, "good.mp3", 60000);
		final String unknown = new File(helper.game.getFilesDir(), "unknown.mp3").getPath();

		String states = helper.onGL(new Callable<String>() {
			@Override
			public String call() {
				// No media info exists for this path, so play fails. The pause, resume, rewind and
				// stop that follow must not throw, and the good file must still play afterwards.
				AppActivity.playBackgroundMusic(unknown, true);
				AppActivity.pauseBackgroundMusic();
				AppActivity.resumeBackgroundMusic();
				AppActivity.rewindBackgroundMusic();
				AppActivity.stopBackgroundMusic();
				String s = AppActivity.isBackgroundMusicPlaying() + ",";
				AppActivity.playBackgroundMusic(good, true);
				return s + AppActivity.isBackgroundMusicPlaying();
			}
		});
		assertEquals("false,true", states);
	}

	@Test
	public void effectsPlayWithTheirVolumeAndLoopAndAreReloadedAfterUnload() throws Exception {
		final GameTestHelper helper = GameTestHelper.start();
		final String path = audioFile(helper, "click.ogg", 300);

		int streamId = helper.onGL(new Callable<Integer>() {
			@Override
			public Integer call() {
				AppActivity.preloadEffect(path);
				AppActivity.setEffectsVolume(0.8f);
				// A looping play, then pause, resume and stop of that stream; a one-shot play; the
				// all-effects controls; then an unload and a final play of the same path.
				int id = AppActivity.playEffect(path, true);
				AppActivity.pauseEffect(id);
				AppActivity.resumeEffect(id);
				AppActivity.stopEffect(id);
				AppActivity.playEffect(path, false);
				AppActivity.pauseAllEffects();
				AppActivity.resumeAllEffects();
				AppActivity.stopAllEffects();
				AppActivity.unloadEffect(path);
				AppActivity.playEffect(path, false);
				return id;
			}
		});
		assertTrue(streamId > 0);
		// Only plays are recorded, three for this path. The first loops forever (-1) at volume
		// 0.8; the second reuses its sound id without looping; the third has a new id because
		// unloading forced a reload.
		List<Playback> plays = shadowOf(soundPool()).getPathPlaybacks(path);
		assertEquals(3, plays.size());
		assertEquals(-1, plays.get(0).loop);
		assertEquals(0.8f, plays.get(0).leftVolume, 0.001f);
		assertEquals(plays.get(0).soundId, plays.get(1).soundId);
		assertEquals(0, plays.get(1).loop);
		assertNotEquals(plays.get(0).soundId, plays.get(2).soundId);
		assertEquals(0.8f, helper.onGL(new Callable<Float>() {
			@Override
			public Float call() {
				return AppActivity.getEffectsVolume();
			}
		}), 0.001f);
	}

	@Test
	public void preloadSoundLoadsMusicAndEffectsAnswersLuaAndClosesTheStartScreen() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		String music = audioFile(helper, "hall.mp3", 60000);
		String effect = audioFile(helper, "deal.ogg", 300);
		List<MediaPlayer> players = capturePlayers();
		// The start screen is the latest dialog, shown by the game at start; preloadSound is
		// expected to close it.
		final Dialog startScreen = ShadowDialog.getLatestDialog();
		assertTrue(startScreen.isShowing());

		// The music list holds a null entry that must be skipped, and the answer to Lua is an
		// empty string.
		helper.call("preloadSound", "{\"music\":[\"" + music + "\",null],\"effect\":[\"" + effect + "\"]}");
		assertEquals("", helper.awaitEvent("preloadSound", 5000));
		assertTrue(helper.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !startScreen.isShowing();
			}
		}, 2000));
		// One player for the one real music file, already PREPARED, and the effect entered into
		// the loaded-effects map.
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(music), shadowOf(players.get(0)).getDataSource());
		assertEquals(State.PREPARED, shadowOf(players.get(0)).getState());
		assertTrue(loadedEffects().containsKey(effect));
	}

	@Test
	public void preloadSoundWithBadJsonOrNoMusicListStillAnswersButLoadsNoEffects() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		String effect = audioFile(helper, "win.ogg", 300);
		final Dialog startScreen = ShadowDialog.getLatestDialog();

		// Text that is not JSON still gets the empty answer and still closes the start screen.
		helper.call("preloadSound", "not json");
		assertEquals("", helper.awaitEvent("preloadSound", 5000));
		assertTrue(helper.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !startScreen.isShowing();
			}
		}, 2000));

		// A list of effects with no music list is answered, yet the effect stays unloaded.
		helper.call("preloadSound", "{\"effect\":[\"" + effect + "\"]}");
		assertEquals("", helper.awaitEvent("preloadSound", 5000));
		assertFalse(loadedEffects().containsKey(effect));
	}

	private static void audioPlayer(GameTestHelper helper, String funcSuffix) throws Exception {
		// AudioPlayer picks its operation from the funcSuffix field of the event_mediaPlayer
		// table, so that field is written before every call.
		helper.set("event_mediaPlayer", "funcSuffix", funcSuffix);
		helper.call("AudioPlayer");
	}

	private static MediaPlayer mediaPlayer() {
		// The player inside the AppMediaPlayer singleton, read by reflection.
		return ReflectionHelpers.getField(AppMediaPlayer.getInstance(), "mPlayer");
	}

	@Test
	public void audioPlayerPlaysAndReportsProgressEverySecondAndAtTheEnd() throws Exception {
		final GameTestHelper helper = GameTestHelper.start();
		String path = audioFile(helper, "voice.mp3", 3000);
		// Clearing the table first keeps fields from earlier calls, such as a progress value, out
		// of this test.
		helper.clear("event_mediaPlayer");
		helper.set("event_mediaPlayer", "filePath", path);
		// The volume goes in as text and is applied by setAudioVolume, which runs before preload
		// and play.
		helper.set("event_mediaPlayer", "volume", "0.2");
		audioPlayer(helper, "setAudioVolume");
		audioPlayer(helper, "preload");
		audioPlayer(helper, "play");

		// Progress reports arrive as callLua calls to the engine; counting them from here
		// separates new reports from earlier ones.
		final int before = helper.engineCount("callLua");
		assertTrue(helper.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return helper.engineCount("callLua") > before;
			}
		}, 3000));
		// The first report, sent at the start, fills the table with the path, the total length of
		// 3000 ms and a played time of 0.
		assertEquals("event_mediaPlayer_play_timer_period", helper.engine("callLua"));
		assertEquals(path, helper.get("event_mediaPlayer", "mediaPlayerFilePath"));
		assertEquals(3000, helper.getInt("event_mediaPlayer", "totalDuration", -1));
		assertEquals(0, helper.getInt("event_mediaPlayer", "playDuration", -1));
		assertTrue(mediaPlayer().isPlaying());
		assertEquals(0.2f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001f);
		// the next tick, a second later
		assertTrue(helper.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return helper.engineCount("callLua") > before + 1;
			}
		}, 3000));

		audioPlayer(helper, "pause");
		assertFalse(mediaPlayer().isPlaying());
		audioPlayer(helper, "resume");
		assertTrue(mediaPlayer().isPlaying());

		// The path field is blanked so that seeing it again proves the end-of-track report rewrote
		// it.
		helper.set("event_mediaPlayer", "mediaPlayerFilePath", "");
		// Moving the clock 3000 ms plays the 3000 ms track to its end, whose report gives a played
		// time equal to the whole length.
		helper.advance(3000);
		assertTrue(helper.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return helper.getInt("event_mediaPlayer", "playDuration", -1) == 3000;
			}
		}, 3000));
		assertEquals("event_mediaPlayer_play_timer_period", helper.engine("callLua"));
		assertEquals(path, helper.get("event_mediaPlayer", "mediaPlayerFilePath"));

		audioPlayer(helper, "play");
		audioPlayer(helper, "stop");
		assertEquals(State.STOPPED, shadowOf(mediaPlayer()).getState());
	}

	@Test
	public void audioPlayerReplaysAStoppedTrackFromTheProgressAndAPreloadAfterItDoesNotPlay() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		String voice = audioFile(helper, "voice.mp3", 4000);
		helper.clear("event_mediaPlayer");
		helper.set("event_mediaPlayer", "filePath", voice);
		audioPlayer(helper, "preload");
		// as on the device, a call in a wrong state puts the player in its error state
		shadowOf(mediaPlayer()).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		audioPlayer(helper, "play");
		audioPlayer(helper, "stop");
		// After a stop, the player must be prepared again; with EMULATE, playing without that step
		// would end in the error state instead of playing. A progress of 0.5 on the 4000 ms track
		// starts playback at 2000 ms.
		helper.set("event_mediaPlayer", "progress", "0.5");
		audioPlayer(helper, "play");
		assertTrue(mediaPlayer().isPlaying());
		assertEquals(2000, mediaPlayer().getCurrentPosition());

		// After playing and stopping another file, preloading the first one again must leave the
		// player PREPARED and not playing.
		helper.set("event_mediaPlayer", "filePath", audioFile(helper, "next.mp3", 3000));
		audioPlayer(helper, "play");
		audioPlayer(helper, "stop");
		helper.set("event_mediaPlayer", "filePath", voice);
		audioPlayer(helper, "preload");
		assertEquals(State.PREPARED, shadowOf(mediaPlayer()).getState());
	}

	@Test
	public void audioPlayerWithAnUnknownFileOrFunctionReportsNothing() throws Exception {
		GameTestHelper helper = GameTestHelper.start();
		helper.clear("event_mediaPlayer");
		// No media info is registered for none.mp3, so the player cannot load it.
		helper.set("event_mediaPlayer", "filePath", new File(helper.game.getFilesDir(), "none.mp3").getPath());
		int before = helper.engineCount("callLua");
		audioPlayer(helper, "play");
		// rewind is the function name this test treats as unknown to AudioPlayer.
		audioPlayer(helper, "rewind");
		audioPlayer(helper, "play");
		// The sleep and idle give any timer thread and the main looper a chance to report. None of
		// them may call Lua, and the player must stay IDLE.
		Thread.sleep(200);
		helper.idle();
		assertEquals(before, helper.engineCount("callLua"));
		assertFalse(mediaPlayer().isPlaying());
		assertEquals(State.IDLE, shadowOf(mediaPlayer()).getState());
	}
}
