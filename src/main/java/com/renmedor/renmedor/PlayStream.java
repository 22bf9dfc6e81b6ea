/*
 * Keeps one MediaPlayer in a static field so every caller shares the same stream, and keeps the
 * play and stop items of the given Menu in step with it. play builds the player, points it at the
 * stream and prepares it asynchronously, and the prepared callback starts playback and shows stop.
 * On completion, on a setup or start failure, and in stop, the player is released, the field is
 * set to null and play is shown again. Calling play while a player exists tears it down and calls
 * play once more to start fresh.
 */
package com.renmedor.renmedor;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import java.io.IOException;

// A staticly refferenced class allowing the same Media Player instance
// to be used across different activities
final class PlayStream {

    private static MediaPlayer mp;

    /**
     * Instance method reading the static field, so any PlayStream instance reports the shared
     * player's state.
     */
    public boolean isPlaying() {
        if (mp != null && mp.isPlaying()) {
            return true;
        } else {
            return false;
        }
    }

    static void play(Context con, Menu menu) {
        final MenuItem playItem = menu.findItem(R.id.action_play);
        final MenuItem stopItem = menu.findItem(R.id.action_stop);

        if (mp == null) {
            mp = new MediaPlayer();
            try {
                mp.setDataSource(con, Uri.parse("http://stream.radio.example/stream"));
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        // Clearing the field lets the next play call build a new player instead of
                        // reusing a released one.
                        mp = null;
                        playItem.setVisible(true);
                        stopItem.setVisible(false);
                    }
                });
                // Returns at once; start happens later in onPrepared, which is why the stop item
                // is only shown there.
                mp.prepareAsync();
            } catch (IOException e) {
                mp.release();
                mp = null;
                playItem.setVisible(true);
                stopItem.setVisible(false);
            } catch (IllegalStateException e) {
                mp.release();
                mp = null;
                playItem.setVisible(true);
                stopItem.setVisible(false);
            }

            // The player is gone if the setup above failed
            if (mp != null) {
                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        try {
                            mediaPlayer.start();
                            playItem.setVisible(false);
                            stopItem.setVisible(true);
                        } catch (IllegalStateException e) {
                            mp.release();
                            mp = null;
                            playItem.setVisible(true);
                            stopItem.setVisible(false);
                        }
                    }
                });
            }
        } else {
            try {
                mp.stop();
                mp.release();
                mp = null;
                playItem.setVisible(true);
                stopItem.setVisible(false);
                // Terminates after one level, since mp is now null and the nested call takes the
                // creation branch.
                play(con, menu);
            } catch (IllegalStateException e) {
                mp.release();
                mp = null;
                playItem.setVisible(true);
                stopItem.setVisible(false);
                play(con, menu);
            }
        }
    }

    static void stop(Menu menu) {
        final MenuItem playItem = menu.findItem(R.id.action_play);
        final MenuItem stopItem = menu.findItem(R.id.action_stop);

        // A player that is still preparing reports not playing, so it is left untouched here.
        if(mp != null && mp.isPlaying()) {
            mp.stop();
            mp.release();
            mp = null;
            playItem.setVisible(true);
            stopItem.setVisible(false);
        }
    }
}
