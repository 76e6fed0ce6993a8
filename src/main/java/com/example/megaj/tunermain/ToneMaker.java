package com.example.megaj.tunermain;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays a continuous sine through an AudioTrack (44100 Hz, mono, 16-bit PCM) from start() until
 * stop(), at the frequency set last before start() or refresh().
 */
public class ToneMaker {
    private static final int SAMPLE_RATE = 44100;
    // 0.1 s of 16-bit samples per write.
    private static final int BUFFER_BYTES = SAMPLE_RATE / 10 * 2;

    private double soundFrequency;
    // The thread that plays the tone. It ends once this no longer names it.
    private volatile Thread toneThread = null;

    public void setSoundFrequency(double hz){
        soundFrequency = hz;
    }

    public boolean isPlaying(){
        return toneThread != null;
    }

    public void start(){
        final double hz = soundFrequency;
        toneThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, BUFFER_BYTES, AudioTrack.MODE_STREAM);
                track.play();
                byte[] pcm = new byte[BUFFER_BYTES];
                double phase = 0;
                while (toneThread == Thread.currentThread()){
                    for (int i = 0; i < BUFFER_BYTES; i += 2){
                        short sample = (short) (Math.sin(phase) * Short.MAX_VALUE);
                        pcm[i] = (byte) sample;
                        pcm[i + 1] = (byte) (sample >> 8);
                        phase = (phase + 2 * Math.PI * hz / SAMPLE_RATE) % (2 * Math.PI);
                    }
                    track.write(pcm, 0, BUFFER_BYTES);
                }
                track.stop();
                track.release();
            }
        }, "ToneMaker Thread");
        toneThread.start();
    }

    // Does nothing when no tone plays.
    public void stop(){
        toneThread = null;
    }

    // Restarts the playing tone at the frequency set last.
    public void refresh(){
        stop();
        start();
    }
}
