/*
 * Checks audio playback through the page's bridge and through AudioPlayer, using ShadowMediaPlayer
 * states instead of real sound. The first test plays files from the web folder's audios directory
 * after an activity has been created and destroyed. The second plays resources and watches which
 * players end or start.
 */
package com.norledex.won.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.norledex.won.SoonWonActivity;
import com.norledex.won.TestApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	@Test
	public void soundsPlayFromTheWebFolderAfterTheActivityIsReopened() throws Exception {
		TestApp.grantStorage();
		String path = new File(Environment.getExternalStorageDirectory(), "SoonWon/www/audios/ding.mp3").getPath();
		// Robolectric prepares only data sources it has media info for; 500 is the duration in
		// milliseconds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(500, 0));
		// A first activity is built and destroyed, so playback is checked on a relaunch.
		Robolectric.buildActivity(SoonWonActivity.class).setup().destroy();

		SoonWonActivity a = TestApp.launch();
		// stopping after a sound that could not be played: the player stays idle, where stop() throws on a device
		TestApp.bridge(a).playaudio("none.mp3");
		// From here on, any call that is invalid in the player's state fails the test, so the stop
		// that follows must not call stop() on the idle player.
		shadowOf(AudioUtil.player).setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
		TestApp.bridge(a).stopaudio();
		TestApp.bridge(a).playaudio("ding.mp3");
		assertEquals(State.STARTED, shadowOf(AudioUtil.player).getState());
		TestApp.bridge(a).stopaudio();
		assertEquals(State.STOPPED, shadowOf(AudioUtil.player).getState());
	}

	@Test
	public void aResourceThatCannotPlayIsSkippedAndANewSoundReleasesTheLast() {
		AudioPlayer player = new AudioPlayer(RuntimeEnvironment.getApplication());
		player.play(0x7f7f0000);
		player.stop();
		// A play that failed leaves the player not complete.
		assertFalse(player.isComplete());

		List<ShadowMediaPlayer> made = new ArrayList<>();
		// Records every player created from here on, in creation order.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> made.add(shadow));
		// Media info is supplied only now, so the earlier play had nothing to prepare from.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(500, 0));
		player.play(0x7f7f0001, true);
		player.play(0x7f7f0001);
		// The second play released the first player and started a new one.
		assertEquals(State.END, made.get(0).getState());
		assertEquals(State.STARTED, made.get(1).getState());
	}
}
