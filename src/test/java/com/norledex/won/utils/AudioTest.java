package com.norledex.won.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.norledex.won.SoonWonActivity;
import com.norledex.won.TestApp;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	@Test
	public void soundsPlayFromTheWebFolderAfterTheActivityIsReopened() throws Exception {
		TestApp.grantStorage();
		String path = new File(Environment.getExternalStorageDirectory(), "SoonWon/www/audios/ding.mp3").getPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(500, 0));
		Robolectric.buildActivity(SoonWonActivity.class).setup().destroy();

		SoonWonActivity a = TestApp.launch();
		TestApp.bridge(a).playaudio("ding.mp3");
		assertEquals(State.STARTED, shadowOf(AudioUtil.player).getState());
		TestApp.bridge(a).stopaudio();
		assertEquals(State.STOPPED, shadowOf(AudioUtil.player).getState());
	}

	@Test
	public void aResourceThatCannotPlayIsSkipped() {
		AudioPlayer player = new AudioPlayer(RuntimeEnvironment.getApplication());
		player.play(0x7f7f0000);
		player.stop();
		assertFalse(player.isComplete());
	}
}
