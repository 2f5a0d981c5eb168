/*
 * Builds one buffer of tone and one of silence in memory. A background thread then writes them in
 * turn into a streaming AudioTrack, mRepetitions times. stop sets the flag that the loop checks
 * before each write, then waits for the thread, so the track is stopped and released on the
 * playing thread itself. A Thread can be started only once, so one object plays only once.
 */
package com.cat.swiss_army_knifer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays a waveform on the music stream in its own thread: a number of repetitions of a tone,
 * each followed by a silence.
 */
public class PlayWaveForm
{
    public enum Waveform { SQUARE }

    static final int SAMPLE_RATE = 8000;
    static final short AMPLITUDE = 16000;

    private final Waveform mWaveform;
    private final float mToneSeconds, mPauseSeconds;
    private final int mFrequency, mRepetitions;
    /**
     * Volatile so that the playing thread sees the write made by stop.
     */
    private volatile boolean mStopped;
    private final Thread mThread = new Thread(new Runnable()
    {
        public void run()
        {
            play();
        }
    });

    /**
     * toneSeconds of the waveform at frequency Hz, then pauseSeconds of silence, repetitions
     * times.
     */
    public PlayWaveForm(Waveform waveform, float toneSeconds, float pauseSeconds, int frequency,
            int repetitions)
    {
        mWaveform = waveform;
        mToneSeconds = toneSeconds;
        mPauseSeconds = pauseSeconds;
        mFrequency = frequency;
        mRepetitions = repetitions;
    }

    public void start()
    {
        mThread.start();
    }

    /** Ends the playing at once; the track is freed when this returns. */
    public void stop()
    {
        mStopped = true;
        try
        {
            mThread.join();
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt status for the caller; in that case the playing thread may
            // still be running.
            Thread.currentThread().interrupt();
        }
    }

    // 16 bit little-endian samples; silence when tone is false
    private byte[] samples(float seconds, boolean tone)
    {
        // Two bytes per mono sample: 0.5 s at 8000 Hz gives 4000 samples, which is 8000 bytes. A
        // fractional sample count is cut off.
        byte[] data = new byte[2 * (int) (seconds * SAMPLE_RATE)];
        for (int i = 0; tone && i < data.length / 2; i++)
        {
            short value = 0;
            switch (mWaveform)
            {
            case SQUARE:
                // Integer division counts the half-periods passed, and even counts are high. At
                // 1000 Hz, 2*i*1000/8000 is i/4, so samples 0 to 3 are +16000 and 4 to 7 are
                // -16000: one period per 8 samples. The 2L keeps the product in long arithmetic.
                value = (2L * i * mFrequency / SAMPLE_RATE) % 2 == 0 ? AMPLITUDE : -AMPLITUDE;
                break;
            }
            // Low byte first, as little-endian 16-bit PCM requires.
            data[2 * i] = (byte) value;
            data[2 * i + 1] = (byte) (value >> 8);
        }
        return data;
    }

    private void play()
    {
        byte[] tone = samples(mToneSeconds, true);
        byte[] pause = samples(mPauseSeconds, false);
        // The buffer holds at least one whole tone.
        int bufferSize = Math.max(tone.length, AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                AudioTrack.MODE_STREAM);
        track.play();
        for (int i = 0; i < mRepetitions && !mStopped; i++)
        {
            track.write(tone, 0, tone.length);
            // Lets a stop that arrived during the tone skip the pause.
            if (!mStopped)
            {
                track.write(pause, 0, pause.length);
            }
        }
        track.stop();
        track.release();
    }
}
