/*
 * Records microphone audio as raw PCM into a file on its own thread. initRecord prepares the file,
 * opens a buffered output stream and builds an AudioRecord with the ConstantAudio input format.
 * startRecord starts the thread once. run appends each buffer it reads to the file until
 * stopRecord or release clears the flag or a write fails. It then closes the output and calls
 * onRecordFinish, also when an error is thrown. Set the listener before initRecord to hear an open
 * failure, and call initRecord before startRecord.
 */
package com.talneza.peiyinbao.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RecordThread extends Thread{
    private static final String TAG = "RecordThread";

    private boolean isRecording;
    private RecordListener mListener;
    private File pcmFile;
    private AudioTrack mAudioTrack;

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Returns false only when the file cannot be opened for writing, and then reports
     * onRecordFinish. A failure to create the file throws IllegalStateException instead.
     */
    public boolean initRecord(String name) {
        pcmFile = new File(name);
        if(!pcmFile.getParentFile().exists()) {
            pcmFile.getParentFile().mkdirs();
        }
        // Any existing file is removed so a new take starts from an empty file.
        if(pcmFile.exists()) {
            pcmFile.delete();
        }
        try {
            pcmFile.createNewFile();
        } catch(IOException e) {
            throw new IllegalStateException("Failed to create " + pcmFile.toString());
        }

        boolean success = false;


        try {
            OutputStream os = new FileOutputStream(pcmFile);
            BufferedOutputStream bos = new BufferedOutputStream(os );
            mdataOS = new DataOutputStream(bos);

            // The minimum input buffer for 22050 Hz mono 16-bit sizes the read buffer, so each
            // read fills at most this many bytes.
            int bufferSize = AudioRecord.getMinBufferSize(ConstantAudio.FREQUENCY, ConstantAudio.CHANNELCONFIGURATION,
                    ConstantAudio.AUDIOENCODING);
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    ConstantAudio.FREQUENCY, ConstantAudio.CHANNELCONFIGURATION, ConstantAudio.AUDIOENCODING, bufferSize);
            mBuffer = new byte[bufferSize];

            success = true;
            mInited = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            success = false;

            if(mListener!=null){
                mListener.onRecordFinish();
            }
        }

        return success;
    }

    public void stopRecord(){
        isRecording = false;
    }

    public void setRecordListener(RecordListener listener){
        mListener = listener;
    }

    /**
     * Without initRecord the recorder is null and only an error is logged. The isRecording guard
     * ignores repeat calls while a take is running.
     */
    public void startRecord(){
        if(mAudioRecord==null){
            Log.e(TAG,"RecordThread is not init");
        }else{
            if(!isRecording){
                isRecording = true;
                RecordThread.this.start();
            }
        }
    }

    /**
     * Clears the flag, then releases and nulls the recorder. A later startRecord then logs "not
     * init" until initRecord runs again.
     */
    public void release(){
        isRecording = false;
        if(mAudioRecord!=null){
            mAudioRecord.release();
            mAudioRecord =null;
        }
    }


    /**
     * Set by initRecord. run writes to and closes mdataOS.
     */
    private AudioRecord mAudioRecord = null;
    private byte[] mBuffer = null;
    private boolean mInited = false;
    private DataOutputStream mdataOS = null;
    @Override
    public void run() {
        super.run();
        try {
            // Any Throwable from here on lands in the catch below, which closes the file and
            // reports finish.
            mAudioRecord.startRecording();

            int recBufSize;
            int totalSize = 0;

            while (isRecording) {
                // Blocks until up to mBuffer.length bytes of PCM are captured.
                recBufSize = mAudioRecord.read(mBuffer, 0, mBuffer.length);
                // A read that returns an error code such as ERROR_INVALID_OPERATION writes nothing,
                // and the loop reads again.
                if (recBufSize >= 0) {
                    try {
                        mdataOS.write(mBuffer, 0, recBufSize);
                        // Bytes so far. At 22050 Hz, 2-byte mono, one second is 44100 bytes, so
                        // onRecordProgress(44100) marks about one second.
                        totalSize += recBufSize;
                        if(mListener!=null){
                            mListener.onRecordProgress(totalSize);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed write ends the take.
                        isRecording = false;
                    }
                }
            }

            // The recorder stops first. Closing then flushes the buffered stream, so the file is
            // complete before the listener hears finish.
            mAudioRecord.stop();
            mdataOS.close();
            if(mListener!=null){
                mListener.onRecordFinish();
            }
        } catch (Throwable t) {
            Log.e("AudioRecord", "Recording Failed");
            try {
                mdataOS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(mListener!=null){
                mListener.onRecordFinish();
            }
        } finally {
            // Ensures isRecording() reports false after any exit, including an error from
            // startRecording.
            isRecording = false;
        }
    }

    /**
     * Both callbacks are invoked on the recording thread.
     */
    public interface RecordListener{
        public void onRecordProgress(int len);
        public void onRecordFinish();
    }
}
