/*
 * Robolectric tests drive PreviewActivity the way a user would. The first opens it from
 * MainActivity's first list item, gives the shadow player a 12-second length, then advances the
 * main looper to check that the time label and LrcView's highlighted line follow playback, pause,
 * seek and an activity pause/resume. The second starts it with absent files and checks the alert
 * text and that confirming it finishes the activity.
 */
package com.talneza.peiyinbao.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talneza.peiyinbao.AppTestCase;
import com.talneza.peiyinbao.MainActivity;
import com.talneza.peiyinbao.PreviewActivity;
import com.talneza.peiyinbao.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In this package to read which line LrcView highlights. */
public class PreviewActivityTest extends AppTestCase {
    /**
     * Advances the main looper's clock by ms and runs callbacks due in that span, so the shadow
     * player's position and the UI updates move with simulated time.
     */
    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void theLyricsAndTimeFollowThePlayerThroughPauseAndSeek() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.lv_audios);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The item click is expected to start PreviewActivity, and that intent carries the mp3
        // path used below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The host's decoder is told the file's length, as a device's decoder reads it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(intent.getStringExtra("mp3_path")).getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(12000, 0));
        // setup runs create, start and resume, and the asserts after the first play show playback
        // beginning without any click.
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        PreviewActivity preview = controller.get();
        LrcView lrc = (LrcView) preview.findViewById(R.id.lrcview);
        TextView curtime = (TextView) preview.findViewById(R.id.tv_curtime);

        play(2500);
        // 12000 ms reads 00:12 while 2500 ms reads 00:02, so seconds are truncated.
        assertEquals("00:12", ((TextView) preview.findViewById(R.id.tv_totaltime)).getText().toString());
        assertEquals("00:02", curtime.getText().toString());
        assertEquals(1, lrc.curLine);

        // This click pauses, so 3000 ms more changes neither the time nor the line.
        preview.findViewById(R.id.iv_btn_play).performClick();
        play(3000);
        assertEquals("00:02", curtime.getText().toString());
        assertEquals(1, lrc.curLine);

        SeekBar seekBar = (SeekBar) preview.findViewById(R.id.sb_progress);
        // The listener calls wrap setProgress as a drag would, and the click after it resumes:
        // 7500 ms plus 1000 ms gives 8500 ms, which reads 00:08.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        seekBar.setProgress(7500);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        preview.findViewById(R.id.iv_btn_play).performClick();
        play(1000);
        assertEquals("00:08", curtime.getText().toString());
        assertEquals(3, lrc.curLine);

        // left while playing, it plays on when back; paused by hand, it stays paused
        controller.pause().resume();
        play(1000);
        assertEquals("00:09", curtime.getText().toString());
        // This click pauses at about 9500 ms, so the pause/resume that follows must not restart
        // playback.
        preview.findViewById(R.id.iv_btn_play).performClick();
        controller.pause().resume();
        play(1000);
        assertEquals("00:09", curtime.getText().toString());
    }

    @Test
    public void missingFilesSayItAndClose() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreviewActivity.start(main, "/nowhere/a.mp3", "/nowhere/a.lrc");
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Runs posted work so the dialog for the missing files exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = (TextView) dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text);
        assertEquals("音乐和歌词文件不存在", title.getText().toString());
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertTrue(preview.isFinishing());
    }
}
