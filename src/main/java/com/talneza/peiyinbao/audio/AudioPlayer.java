/*
 * Plays a raw PCM file through an AudioTrack on the player's own thread. play opens the file
 * through buffered streams, sizes a buffer to the track's minimum for the ConstantAudio output
 * format, creates the track and starts the thread. run then copies chunks from the file to the
 * track while the playing flag holds, reporting bytes written against the file length. Afterwards
 * it stops and releases the track and reports completion. The listener also gets onPlayComplete
 * when opening the file throws.
 */
package com.talneza.peiyinbao.audio;

import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioPlayer extends Thread{

    private AudioTrack mAudioTrack;
    private DataInputStream mDataIS;
    private byte[] mBuffer;
    private AudioPlayListener mAudioPlayListener;
    private boolean isPlaying = false;

    /**
     * The file length in bytes, narrowed to int, sent as the total with every progress callback.
     */
    private int fileTotallen = 0;

    public void play(String filePath, AudioPlayListener audioPlayListener) {
        File file = new File(filePath);
        try {
            fileTotallen = (int) file.length();
            InputStream is = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            mDataIS = new DataInputStream(bis);

            // The minimum buffer for 22050 Hz mono 16-bit output sizes both the read chunk and the
            // track's own buffer.
            int bufferSize = AudioTrack.getMinBufferSize(ConstantAudio.FREQUENCY,
                    ConstantAudio.CHANNELCONFIGURATION_OUT, ConstantAudio.AUDIOENCODING);
            mBuffer = new byte[bufferSize];

            // The track is built only on the first play of this instance; run releases it when
            // playback ends.
            if (mAudioTrack == null) {
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        ConstantAudio.FREQUENCY, ConstantAudio.CHANNELCONFIGURATION_OUT,
                        ConstantAudio.AUDIOENCODING, bufferSize, AudioTrack.MODE_STREAM);
            }

            isPlaying = true;
            mAudioPlayListener = audioPlayListener;
            // start comes last so that run sees the stream, buffer, flag and listener already set.
            this.start();
        } catch (IOException e) {
            e.printStackTrace();
            if (audioPlayListener != null) {
                audioPlayListener.onPlayComplete();
            }
        }

    }

    public void stopAudio() {
        // Only clears the flag. run checks it before each chunk, leaves the loop, and still stops
        // and releases the track and calls onPlayComplete.
        isPlaying = false;
    }

    @Override
    public void run() {
        super.run();
        if (null != mAudioTrack) {
            mAudioTrack.play();
            try {
                int pos = 0;
                while (isPlaying && mDataIS.available() > 0) {
                    // The chunk is capped by what available() reports. For example, a 2048-byte
                    // buffer with 500 bytes left gives a final 500-byte write.
                    int i = Math.min(mBuffer.length, mDataIS.available());
                    mDataIS.read(mBuffer, 0, i);
                    mAudioTrack.write(mBuffer, 0, i);

                    // pos and fileTotallen are both byte counts, so pos/fileTotallen is the
                    // fraction played.
                    pos += i;
                    if (mAudioPlayListener != null) {
                        mAudioPlayListener.onPlayProgress(pos,fileTotallen);
                    }
                }

                mDataIS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if (mAudioTrack != null) {
                    mAudioTrack.stop();
                    mAudioTrack.release();
                }
                if (mAudioPlayListener != null) {
                    mAudioPlayListener.onPlayComplete();
                }
            }

        }
    }

    /**
     * Both callbacks are invoked on the player thread, not on the thread that called play.
     */
    public interface AudioPlayListener{
        public void onPlayProgress(int pos , int totallen );
        public void onPlayComplete();
    }

}
