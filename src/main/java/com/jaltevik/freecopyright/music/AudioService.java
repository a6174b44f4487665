package com.jaltevik.freecopyright.music;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays one audio file at a time with MediaPlayer, and keeps the playlist that the playlist
 * services last loaded or expanded.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.jaltevik.freecopyright.music.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.jaltevik.freecopyright.music.AudioService.extra.PATH";

    /** The playlist the tracks are played from. */
    private static volatile Playlist playlist;

    MediaPlayer player;

    static Intent createPlayIntent(Context context, String path) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_PATH, path);
    }

    /** Called by the playlist services when a playlist was loaded. */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** Called by the playlist services with the playlist they expanded. */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            release();
            player = new MediaPlayer();
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
                release();
            }
        }
        return START_NOT_STICKY;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
