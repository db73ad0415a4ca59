package com.norledex.won.utils;

import android.media.MediaPlayer;
import android.util.Log;

public class AudioUtil {

    /**
     * One shared player is used, so a new play() cuts off whatever sound is already running.
     */
    static MediaPlayer player = new MediaPlayer();

    public static void play(String path) {
        try {
            Log.e("Player", path);
            // destroy() drops the player; a later play() makes a new one
            if (player == null)
                player = new MediaPlayer();
            // 重置播放器，以便再次设置数据源
            player.reset();
            // Any failure, such as a missing file, is logged and nothing plays.
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.e("Player", e.toString());
        }
    }

    public static void stop() {
        // only a started player can be stopped: not before any play(), nor after one that failed
        if (player != null && player.isPlaying())
            player.stop();
    }

    public static void destroy() {
        if (player != null)
            player.release();
        player = null;
    }
}
