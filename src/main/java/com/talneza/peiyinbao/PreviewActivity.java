/*
 * Plays a recorded MP3 with its lyric file, showing the lyric line, the elapsed and total time and
 * a draggable progress bar. Callers open it through start, and onCreate checks that both files
 * exist before building the toolbar, the player and the views in that order. While the player is
 * prepared, a Handler loop copies the playback position into the SeekBar every 200 ms. The
 * SeekBar's change listener then pushes that value to the time text and the LrcView, so the bar is
 * the single path from player time to the display. Dragging the bar pauses that loop and the
 * player, then seeks on release.
 */
package com.talneza.peiyinbao;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.talneza.peiyinbao.audio.MsMediaPlayer;
import com.talneza.peiyinbao.view.LrcView;

import java.io.File;
import java.util.Formatter;

/**
 * 预览界面
 */
public class PreviewActivity extends BaseActiviy {
    private static final String EXTRA_LRC_PATH = "lrc_path";
    private static final String EXTRA_MP3_PATH = "mp3_path";
    private static final String EXTRA_NAME = "name";
    /**
     * Message code for the progress-polling loop; PROGRESS_TIME is its delay in milliseconds.
     */
    private static final int WHAT_PLAY_PROGRESS = 1;
    private static final int PROGRESS_TIME = 200;
    private LrcView mLrcView;
    /**
     * Set only in onPrepared; until then updatePlayerProgress does nothing, because the duration
     * and the bar's maximum are not yet known.
     */
    private boolean bPrepared = false;
    /**
     * Passes a null name, which hides the edit menu in onCreateOptionsMenu.
     */
    public static void start(Context context, String mp3Path, String lrcPath) {
        start(context, mp3Path, lrcPath, null);
    }

    public static void start(Context context, String mp3Path, String lrcPath, String name) {
        if (context != null) {
            Intent intent = new Intent(context, PreviewActivity.class);
            intent.putExtra(EXTRA_LRC_PATH, lrcPath);
            intent.putExtra(EXTRA_MP3_PATH, mp3Path);
            intent.putExtra(EXTRA_NAME, name);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // When either file is missing, the player and views are never built, and the dialog's
        // confirm button closes the screen.
        if(!initDatas()){
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("音乐和歌词文件不存在")
                    .setConfirmText("确定")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            finish();
                        }
                    })
                    .show();
        }else {
            initToolbar();
            initPlayer();
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player and drops any queued progress message. Nulling handler also stops a
        // message already being handled from rescheduling itself, because handleMessage checks for
        // null before posting again.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (handler != null) {
            handler.removeMessages(WHAT_PLAY_PROGRESS);
            handler = null;
        }
        super.onDestroy();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reports false while no player exists, so callers need no separate null check.
     */
    private boolean isPlaying() {
        return mPlayer != null ? mPlayer.isPlaying() : false;
    }

    private ImageView ivBtnPlay;
    private File mLrcFile;
    private File mMp3File;
    private SeekBar sbProgress;
    private int totaltime;
    private TextView tvCurtime;
    private TextView tvTotaltime;
    private MsMediaPlayer mPlayer;
    private String mediaName = null;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_preview_activity, menu);
        // The edit action is shown only for a real name; the literal text "null" is treated the
        // same as no name.
        boolean bEditable = mediaName != null && !mediaName.equals("null");
        return bEditable;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            // Closes the preview and opens the recording screen for the same name.
            finish();
            AudioRecordActivity.start(this, mediaName);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlayer != null && mPlayer.isPlaying()) {
            // A saved position above zero is what tells onResume to continue playback, once.
            prePosition = mPlayer.getCurrentPosition();
            pauseMedia();
        }
    }

    private void pauseMedia() {
        if (isPlaying() && mPlayer != null) {
            mPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The saved position is used only as a flag; playback resumes from wherever the player
        // paused, not by seeking to it.
        if(prePosition > 0) {
            resumeMedia();
            prePosition = -1;
        }
    }

    private void resumeMedia() {
        if (!isPlaying() && mPlayer != null) {
            // The no-argument play() is used to continue after a pause, unlike the two-listener
            // overload in initPlayer that starts a file.
            mPlayer.play();
        }
    }

    private void initPlayer() {
        if(mPlayer == null) {
            mPlayer = new MsMediaPlayer();
        }
        // Once the file is prepared, the callback stores the duration as the bar's maximum and
        // starts the polling loop. It also sets the button icon from the current playing state.
        mPlayer.play(mMp3File.getAbsolutePath(), new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                bPrepared = true;
                totaltime = mp.getDuration();
                if (tvTotaltime != null) {
                    tvTotaltime.setText(toTimeString(totaltime));
                }
                sbProgress.setMax(totaltime);
                handler.sendEmptyMessageDelayed(WHAT_PLAY_PROGRESS, PROGRESS_TIME);
                updateBtnState();
            }
        }, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of playback only the icon changes; the polling loop keeps running and
                // the bar stays at the end.
                if(ivBtnPlay != null){
                    ivBtnPlay.setImageResource(R.drawable.ic_btn_line_audio_play_white);
                }
            }
        });
    }

    private boolean initDatas() {
        String lrcPath = getIntent().getStringExtra(EXTRA_LRC_PATH);
        String mp3Path = getIntent().getStringExtra(EXTRA_MP3_PATH);
        mediaName = getIntent().getStringExtra(EXTRA_NAME);
        mLrcFile = new File(lrcPath);
        mMp3File = new File(mp3Path);
        return mLrcFile.exists() && mMp3File.exists();
    }

    private void updateBtnState() {
        if (ivBtnPlay != null) {
            // Shows the pause icon while playing and the play icon otherwise.
            ivBtnPlay.setImageResource(isPlaying() ? R.drawable.ic_pause_white : R.drawable.ic_play_white);
        }
    }

    private void initViews() {
        mLrcView = findViewById(R.id.lrcview);
        mLrcView.setLrcPath(mLrcFile.getAbsolutePath());
        ivBtnPlay = findViewById(R.id.iv_btn_play);
        ivBtnPlay.setOnClickListener(onPlayListener);
        sbProgress = findViewById(R.id.sb_progress);
        sbProgress.setOnSeekBarChangeListener(seekBarChangeListener);
        tvCurtime = findViewById(R.id.tv_curtime);
        tvTotaltime = findViewById(R.id.tv_totaltime);
    }

    /**
     * Set to -1 when there is no playback to restore.
     */
    private int prePosition = -1;
    private View.OnClickListener onPlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isPlaying()) {
                pauseMedia();
            } else {
                resumeMedia();
            }
            updateBtnState();
        }
    };

    /**
     * Each WHAT_PLAY_PROGRESS message updates the bar and queues the next one PROGRESS_TIME ms
     * later, so one message keeps the loop alive until it is removed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_PLAY_PROGRESS:
                    updatePlayerProgress();
                    if (handler != null) {
                        handler.sendEmptyMessageDelayed(WHAT_PLAY_PROGRESS, PROGRESS_TIME);
                    }
                    break;
            }
        }
    };

    private void updatePlayerProgress() {
        if (mPlayer != null && bPrepared) {
            int curtime = mPlayer.getCurrentPosition();
            if (curtime >= 0) {
                // Clamps the position to the duration so the bar never exceeds its maximum. For
                // example, 61,030 ms against a total of 61,000 is shown as 61,000. Negative
                // positions are skipped.
                if (curtime > totaltime) {
                    curtime = totaltime;
                }
                if (sbProgress != null) {
                    sbProgress.setProgress(curtime);
                }
            }
        }
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Remembers whether audio was playing when a drag began, so release restores the same
        // state.
        private boolean playing = false;
        // Holds the last progress value; -1 until the bar has reported any change, so release does
        // not seek to an invalid position.
        private int curtime = -1;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs for both user drags and polling updates, so the time text and lyric line follow
            // the bar either way.
            if (mPlayer != null) {
                curtime = progress;
                if (tvCurtime != null) {
                    tvCurtime.setText(toTimeString(curtime));
                }
                if (mLrcView != null) {
                    mLrcView.update(curtime);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (mPlayer != null) {
                playing = mPlayer.isPlaying();
                mPlayer.pause();
            }
            // Stops polling during a drag so the player position does not overwrite the user's
            // thumb position.
            handler.removeMessages(WHAT_PLAY_PROGRESS);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mPlayer != null) {
                if (curtime != -1) {
                    mPlayer.seekTo(curtime);
                }
                if (playing) {
                    mPlayer.play();
                }
                handler.sendEmptyMessageDelayed(WHAT_PLAY_PROGRESS, PROGRESS_TIME);
            }
        }
    };
    /**
     * Reused across calls; its internal StringBuilder is emptied before each format so output does
     * not accumulate.
     */
    private Formatter mFormatter = new Formatter();

    private String toTimeString(int ms) {
        // Converts milliseconds to minutes and whole seconds, dropping the remainder. For example,
        // 125,400 ms gives m=2 and s=5, which formats as "02:05". Minutes are not capped at 59.
        int m = ms / 60000;
        int s = (ms % 60000) / 1000;
        StringBuilder sb = (StringBuilder) mFormatter.out();
        if (sb != null) {
            sb.setLength(0);
        }
        return mFormatter.format("%02d:%02d", m, s).toString();
    }

}
