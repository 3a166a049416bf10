/*
 * Binds one script-line row and drives recording and playback for it. The recorder and the player
 * are static, so all holders share at most one RecordThread and one AudioPlayer. Starting playback
 * stops whatever player was running before. Recorder and player callbacks are posted as messages
 * to a main-looper Handler, which updates isPlaying and isRecording and the row's views; when a
 * recording ends, it also notifies audioRecordListener and releases the recorder. The expected
 * call order is onCreateView once, then setDataRoot, then onStart for each binding, with onFinish
 * before any rebinding.
 */
package com.talneza.peiyinbao.adapter;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talneza.peiyinbao.R;
import com.talneza.peiyinbao.audio.AudioPlayer;
import com.talneza.peiyinbao.audio.RecordThread;
import com.talneza.peiyinbao.data.AudioLineData;
import com.talneza.peiyinbao.inter.IViewHolder;
import com.talneza.peiyinbao.view.RippleBackground;

import java.io.File;
import java.util.Formatter;

public class AudioLineListViewHolder implements IViewHolder<AudioLineData>{
    static class ViewHolder{
        ImageView ivFinishFlg;
        TextView tvLineContent;
        LinearLayout llControl;
        ImageView ivBtnRecord;
        ImageView ivBtnPlay;
        RippleBackground rbBackground;
        TextView tvTime;
        TextView tvSpeed;
        ProgressBar pbProgress;
    }

    private ViewHolder mViewHolder;

    /**
     * Static, so they outlive any single row and are shared by every holder; release clears both.
     */
    private static AudioPlayer mAudioPlayer = null;
    private static RecordThread mRecordThread = null;
    private static final int WHAT_STOP_AUDIO = 1;
    private static final int WHAT_STOP_RECORD = 2;
    private static final int WHAT_PROGRESS_RECORD = 3;
    /**
     * Length of the current take in milliseconds, updated from progress messages; the record click
     * uses it to reject takes under 1000 ms.
     */
    private int audioTime=0;

    private AudioLineData mALData;
    public boolean isPlaying;
    public boolean isRecording;
    private String dataRoot;
    public AudioRecordListener audioRecordListener;
    /**
     * Reused for every time string; its output buffer is cleared before each format call.
     */
    private Formatter mFormatter = new Formatter();

    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case WHAT_STOP_AUDIO:
                    setPlaying(false);
                    break;
                // Ends a recording: clears the state, stops the ripple, reports the id of the
                // currently bound line, releases the shared recorder so a new one can start, and
                // refreshes the buttons.
                case WHAT_STOP_RECORD:
                    setRecording(false);
                    if (mViewHolder.rbBackground!=null) {
                        mViewHolder.rbBackground.stopRippleAnimation();
                    }
                    if(audioRecordListener!=null){
                        audioRecordListener.onRecorded(mALData.id);
                    }
                    if(mRecordThread!=null) {
                        mRecordThread.release();
                        mRecordThread = null;
                    }
                    updateButtonsState();
                    break;
                // arg1 carries the elapsed time in milliseconds, computed in the recorder's
                // progress callback.
                case WHAT_PROGRESS_RECORD:
                    audioTime = msg.arg1;
                    if(mViewHolder.tvTime!=null) {
                        if(mViewHolder.tvTime.getVisibility()!=View.VISIBLE){
                            mViewHolder.tvTime.setVisibility(View.VISIBLE);
                        }
                        mViewHolder.tvTime.setText(toTimeString(audioTime));
                    }
                    break;
            }
        }
    };

    public boolean isRecording(){return isRecording;}

    @Override
    public void onCreateView(View view) {
        mViewHolder = new ViewHolder();
        mViewHolder.ivFinishFlg = view.findViewById(R.id.iv_finish_flg);
        // Hidden until updateButtonsState finds a large enough audio file.
        mViewHolder.ivFinishFlg.setVisibility(View.INVISIBLE);
        mViewHolder.tvLineContent = view.findViewById(R.id.tv_line_content);
        mViewHolder.llControl = view.findViewById(R.id.ll_control);
        mViewHolder.ivBtnRecord = view.findViewById(R.id.iv_btn_record);
        mViewHolder.ivBtnRecord.setOnClickListener(new OnRecordListener());
        mViewHolder.ivBtnPlay = view.findViewById(R.id.iv_btn_play);
        mViewHolder.ivBtnPlay.setOnClickListener(new OnPlayListener());
        mViewHolder.rbBackground = view.findViewById(R.id.rb);
        mViewHolder.tvTime = view.findViewById(R.id.tv_time);
        mViewHolder.tvSpeed = view.findViewById(R.id.tv_speed);
        mViewHolder.pbProgress = view.findViewById(R.id.progress);
    }

    @Override
    public void onStart(AudioLineData data) {
        // A null argument is ignored and the previous binding stays in place.
        if(data!=null) {
            mALData = data;
            // State is restored from the data object, so a recycled row shows whether this line is
            // currently playing or recording.
            isPlaying = data.isPlaying;
            isRecording = data.isRecording();
            updateButtonsState();
            mViewHolder.tvLineContent.setText(data.content);
            // Valid lines show their controls with a 500 ms vertical scale-in; invalid lines hide
            // both the controls and the progress bar.
            if (data.isValid()) {
                mViewHolder.llControl.setVisibility(View.VISIBLE);
                ObjectAnimator animator = ObjectAnimator.ofFloat(mViewHolder.llControl, "scaleY", 0f, 1f);
                animator.setDuration(500);
                animator.start();
                mViewHolder.pbProgress.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.llControl.setVisibility(View.GONE);
                mViewHolder.pbProgress.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onFinish() {
        stopAudio();
    }

    public void setDataRoot(String dataRoot){
        this.dataRoot = dataRoot;
    }

    public String getCurFileName(){
        return (mALData==null)?null:mALData.getAudio(dataRoot);
    }

    class OnRecordListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            if(mALData!=null) {
                // Playback takes precedence: pressing record while playing only shows a message.
                if (isPlaying) {
                    Snackbar.make(view, "正在播放，不能录音", Snackbar.LENGTH_LONG).show();
                } else if(isRecording){
                    // A second press while recording stops it. audioTime holds the last progress
                    // value, so a take shorter than one second only triggers a warning here.
                    stopAudio();
                    if(audioTime<1000){
                        Snackbar.make(view,"录音时间太短，请重新录音",Snackbar.LENGTH_SHORT).show();
                    }
                } else{
                    recordAudio();
                }
            }
        }
    }

    class OnPlayListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            if(isPlaying){
                stopAudio();
            }else {
                playAudio(getCurFileName());
            }
        }
    }

    private void updateButtonsState(){
        if(mALData!=null){
            File file = new File(mALData.getAudio(dataRoot));
            // Only a file longer than 44100 bytes counts as recorded. Duration is
            // length*1000/44100, so an 88200-byte file gives 2000 ms.
            if(file.exists() && file.length()>44100) {
                mViewHolder.ivFinishFlg.setVisibility(View.VISIBLE);
                // The play button is hidden while a recording is in progress, even if an older
                // file exists.
                mViewHolder.ivBtnPlay.setVisibility(isRecording? View.GONE:View.VISIBLE);
                mViewHolder.tvTime.setVisibility(View.VISIBLE);
                mViewHolder.tvSpeed.setVisibility(View.VISIBLE);
                mALData.timeMS = (int) ((file.length() * 1000) / 44100);
                mViewHolder.tvTime.setText(toTimeString(mALData.timeMS));
                mViewHolder.tvSpeed.setText(mALData.getRecordSpeed()+"字/分");
            }else {
                //设置默认显示
                mViewHolder.ivFinishFlg.setVisibility(View.INVISIBLE);
                mViewHolder.ivBtnPlay.setVisibility(View.GONE);
                mViewHolder.tvTime.setVisibility(View.GONE);
                mViewHolder.tvSpeed.setVisibility(View.GONE);
            }

            // Icons are updated only when the controls are shown, and the drawable set is chosen
            // by the app-wide night mode.
            if(mViewHolder.llControl.getVisibility()==View.VISIBLE) {
                if(AppCompatDelegate.getDefaultNightMode()!= AppCompatDelegate.MODE_NIGHT_YES) {
                    mViewHolder.ivBtnPlay.setImageResource(isPlaying ? R.drawable.ic_pause_red : R.drawable.ic_play_red);
                    mViewHolder.ivBtnRecord.setImageResource(R.drawable.ic_record_red);
                }else{
                    mViewHolder.ivBtnPlay.setImageResource(isPlaying ? R.drawable.ic_pause_white : R.drawable.ic_play_white);
                    mViewHolder.ivBtnRecord.setImageResource(R.drawable.ic_record_white);
                }
                mViewHolder.rbBackground.setVisibility(isRecording?View.VISIBLE:View.INVISIBLE);
            }
        }
    }

    /**
     * Takes milliseconds and formats minutes, seconds and hundredths. For example, 75230 gives min
     * 1, sec 15, ms 23, shown as "01:15.23".
     */
    private String toTimeString(int time){
        int min = time/1000/60;
        int sec = (time%(60*1000))/1000;
        int ms = (time%1000)/10;
        // A Formatter built without a destination writes into a StringBuilder. Clearing it stops
        // earlier strings from piling up in front of the new one.
        StringBuilder timeBuilder = (StringBuilder) mFormatter.out();
        if(timeBuilder!=null)timeBuilder.setLength(0);
        return mFormatter.format("%02d:%02d.%02d",min,sec,ms).toString();
    }

    /**
     * The state is mirrored into the data object so that rebinding restores it; the progress bar
     * is shown only while playing.
     */
    private void setPlaying(boolean isPlaying){
        this.isPlaying = isPlaying;
        if(mALData!=null){
            mALData.isPlaying = isPlaying;
        }
        if(mViewHolder.pbProgress!=null){
            mViewHolder.pbProgress.setVisibility(this.isPlaying? View.VISIBLE:View.INVISIBLE);
        }
        updateButtonsState();
    }
    private void setRecording(boolean isRecording){
        this.isRecording = isRecording;
        if(mALData!=null){
            mALData.setRecording(isRecording);
        }
        updateButtonsState();
    }
    private void recordAudio(){
        // Starts only when no recorder exists, so a second row cannot start recording while
        // another take is still running.
        if(mRecordThread==null && !isRecording){
            setRecording(true);
            mRecordThread = new RecordThread();
            mRecordThread.initRecord(getCurFileName());
            mRecordThread.setRecordListener(new RecordThread.RecordListener() {
                @Override
                public void onRecordFinish() {
                    handler.sendEmptyMessage(WHAT_STOP_RECORD);
                }

                @Override
                public void onRecordProgress(int readSize) {
                    // Converts bytes read into milliseconds with the same 44100 ratio used in
                    // updateButtonsState; for example, 22050 gives 500.
                    int audioTime = readSize*1000/44100;
                    Message msg = new Message();
                    msg.what = WHAT_PROGRESS_RECORD;
                    msg.arg1 = audioTime;
                    handler.sendMessage(msg);
                }
            });
            mRecordThread.startRecord();
            if(mViewHolder.rbBackground!=null) {
                mViewHolder.rbBackground.startRippleAnimation();
            }
        }
    }

    private void playAudio(String audioPath){
        // The state is set before playback starts, so the pause icon shows immediately.
        setPlaying(true);
        // Stops any player left by another row before replacing the shared instance.
        if(mAudioPlayer!=null){
            mAudioPlayer.stopAudio();
        }
        mAudioPlayer = new AudioPlayer();
        mAudioPlayer.play(audioPath,new AudioPlayer.AudioPlayListener(){
            @Override
            public void onPlayComplete() {
                handler.sendEmptyMessage(WHAT_STOP_AUDIO);
            }

            @Override
            public void onPlayProgress(int progress, int max) {
                if(isPlaying) {
                    if (mViewHolder.pbProgress.getVisibility() != View.VISIBLE) {
                        mViewHolder.pbProgress.setVisibility(View.VISIBLE);
                    }
                    // Scales the player's position onto the bar's range. For example, progress 30
                    // of max 60 on a bar with max 100 sets 50.
                    mViewHolder.pbProgress.setProgress(mViewHolder.pbProgress.getMax() * progress / max);
                }
            }
        });
    }

    public void stopAudio(){
        // Only asks the recorder to stop; isRecording is cleared later, when WHAT_STOP_RECORD is
        // handled.
        if(mRecordThread!=null && isRecording){
            mRecordThread.stopRecord();
        }
        if(mAudioPlayer!=null && isPlaying){
            mAudioPlayer.stopAudio();
            setPlaying(false);
        }
    }
    /**
     * Static cleanup of the shared recorder and player; it does not reset any holder's flags.
     */
    public static void release(){
        if(mRecordThread!=null){
            mRecordThread.release();
        }
        mRecordThread = null;
        if(mAudioPlayer!=null){
            mAudioPlayer.stopAudio();
        }
        mAudioPlayer = null;
    }

    interface AudioRecordListener{
        void onRecorded(int id);
    }
}
