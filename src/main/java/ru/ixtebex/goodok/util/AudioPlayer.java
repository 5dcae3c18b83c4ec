/*
 * Plays one audio file at a time through a MediaPlayer, optionally from a start offset up to an
 * end offset, and reports progress and the end of playback to listeners. play() first stops any
 * current playback, then builds a new player and prepares it. Once prepared, the player seeks,
 * starts and schedules a timer that ticks every 200 ms. Each tick reports progress and, once past
 * the end offset, posts stop() back to the main thread. stop(), play() and the prepared callback
 * must run on the UI thread, or a RuntimeException is thrown.
 */
package ru.ixtebex.goodok.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer
{
    /**
     * Current player, or null when nothing is loaded; each play() replaces it and stop() releases
     * and clears it.
     */
    private MediaPlayer mPlayer;
    private AudioManager mAudioManager;
    private OnCompletionListener mCompletionListener;
    private OnProgressListener mProgressListener;

    /**
     * Progress timer, created only after playback starts; its own thread polls mPlayer every 200
     * ms.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;

    private static final String TAG = AudioPlayer.class.getName();


    public AudioPlayer(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Does nothing when no player exists, so repeated calls, including duplicates posted by the
     * timer, have no effect. Otherwise it releases the player, fires the completion listener and
     * cancels the timer. The listener fires for every such stop, including the one play() makes
     * before loading a new file.
     */
    public void stop() {
        checkUIThread();
        if(mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;

            if(mCompletionListener != null) {
                mCompletionListener.onCompletion();
            }

            if(mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
        }
    }

    private void checkUIThread() {
        if(Looper.myLooper() != Looper.getMainLooper()) throw new RuntimeException("метод должен выполняться в ui потоке");
    }

    public void play(String audioFilePath) throws IOException {
        play(audioFilePath, null, null);
    }

    /**
     * fromMillis and toMillis are optional bounds in milliseconds; null means play from the start
     * or to the end. prepare() is synchronous, so setDataSource and prepare failures reach the
     * caller as IOException.
     */
    public void play(String audioFilePath, final Integer fromMillis, final Integer toMillis) throws IOException
    {
        stop();

        checkUIThread();

        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mPlayer.setOnPreparedListener((mp)-> {

            checkUIThread();
            if (fromMillis != null) {
                mp.seekTo(fromMillis);
            }
            mp.start();
            mTimer = new Timer();

            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Runs on the timer thread while stop() may release mPlayer on the UI
                        // thread; anything thrown in between is caught below, and that tick is
                        // simply skipped.
                        if (mPlayer != null && mPlayer.isPlaying()) {
                            final int position = mPlayer.getCurrentPosition();
                            if (mProgressListener != null) {
                                // Percent of the whole file, not of the fromMillis–toMillis range:
                                // 1500 ms into a 3000 ms file reports 50.0.
                                mProgressListener.onProgress(100f * position / mPlayer.getDuration());
                            }
                            // Checked only once per 200 ms tick, so playback can run up to about
                            // one tick past toMillis before stop() runs.
                            if (toMillis != null && position >= toMillis) {
                                // stop() has to run on the UI thread, the timer runs on its own
                                new Handler(Looper.getMainLooper()).post(AudioPlayer.this::stop);
                            }
                        }
                    }  catch (Throwable ignored) {

                    }
                }
            };
            try {
                mTimer.schedule(mTimerTask, 200, 200);
            } catch (IllegalStateException ignored) {

            }

        });

        mPlayer.setOnCompletionListener((mp)->{

            stop();

            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
        });

        mPlayer.setVolume(1.0f, 1.0f);
        mPlayer.setDataSource(audioFilePath);
        mPlayer.prepare();

    }

    public boolean isPlaying() {
        return (mPlayer != null && mPlayer.isPlaying());
    }

    public void setOnCompletionListener(OnCompletionListener completionListener) {
        this.mCompletionListener = completionListener;
    }

    public void setOnProgressListener(OnProgressListener progressListener) {
        this.mProgressListener = progressListener;
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    public interface OnProgressListener {
        void onProgress(float percent);
    }

    public interface OnCalcAudioDuration {
        void onCalcDuration(int duration);
    }
}
