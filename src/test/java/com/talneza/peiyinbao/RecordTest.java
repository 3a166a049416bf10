/*
 * Records a text line by line through Robolectric's shadow microphone and checks the rows, files
 * and database record that result. A source installed before each test hands out the bytes in feed
 * and sets drained once they run out; startTake loads a tone, taps record and waits for drained,
 * and stopTake taps again and waits for the recording to end. Recording, playing and merging run
 * off the main thread and post back to it, so waitFor polls a condition from the test thread while
 * idling the main looper. tone builds samples in the recording format, 22050 Hz mono 16-bit, and
 * mp3Seconds measures the merged file by walking its frames.
 */
package com.talneza.peiyinbao;

import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.peiyinbao.adapter.AudioLineListViewHolder;
import com.talneza.peiyinbao.data.AudioLineData;
import com.talneza.peiyinbao.data.AudioRecData;
import com.talneza.peiyinbao.db.AudioDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6: a text recorded line by line on the microphone (fed a tone), merged into data/<name>.mp3
 * and data/<name>.lrc.
 */
public class RecordTest extends AppTestCase {
    private static final String NAME = "三行";
    /**
     * Kept so a test can take the recording screen through pause, stop and destroy.
     */
    private ActivityController<AudioRecordActivity> controller;
    /**
     * These four are volatile because the recorder thread reads them while the test thread sets
     * them: feed and fed are the bytes to hand out and how many are gone, drained says they ran
     * out, and failing makes the next read throw.
     */
    private volatile byte[] feed = new byte[0];
    private volatile int fed;
    private volatile boolean drained;
    private volatile boolean failing;

    /** The microphone gives the fed samples, then waits a little and gives nothing; or it fails. */
    @Before
    public void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                if (failing) {
                    throw new IllegalStateException("the microphone failed");
                }
                // Bytes left, capped at the buffer size; a 2000 ms tone is 88200 bytes, handed out
                // over as many reads as that needs.
                int n = Math.min(size, feed.length - fed);
                // Once nothing is left, drained is set and the read sleeps 5 ms, so the recorder
                // loop does not spin while it keeps getting 0 bytes.
                if (n == 0) {
                    drained = true;
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                System.arraycopy(feed, fed, buffer, offset, n);
                fed += n;
                return n;
            }
        });
    }

    @After
    public void noMicrophone() {
        // Removing the source stops the shadow from reading this test's feed after the test ends.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsEachLineAndMergesTheTakesIntoMp3AndLrc() throws Exception {
        ListView main = textInMainList();
        AudioRecordActivity activity = open(main);
        assertEquals(NAME, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());

        // One take per line, in ms: the name line, then the two content lines.
        int[] takes = {2000, 2500, 1500};
        for (int i = 0; i < takes.length; i++) {
            stopTake(startTake(activity, i, takes[i]));
        }
        // each line shows its time; 三行 is 2 characters in 2 s
        for (String text : new String[]{"00:02.00", "00:02.50", "00:01.50", "60字/分"}) {
            // The expected text is the assertion message, so a failure names what was missing.
            assertTrue(text, shows(activity, text));
        }
        // Every take here is long enough, so no too-short tip may show.
        assertFalse(shows(activity, "录音时间太短，请重新录音"));

        activity.findViewById(R.id.btn_start_unit).performClick();
        // Merging runs in the background; the success dialog's title 合成成功 marks that it has
        // finished.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && "合成成功".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText()));
        AudioRecData rec = AudioDatabase.getDB(activity).getRec(NAME);
        // Each timestamp is the sum of the earlier takes: 0, then 2.00, then 2.00 + 2.50 = 4.50;
        // the last take's 1.5 s only adds to the total.
        assertEquals("[00:00.00]三行\n[00:02.00]第一行，你好\n[00:04.50]第二行\n",
                new String(Files.readAllBytes(Paths.get(rec.getLrc())), "UTF-8"));
        // 2 + 2.5 + 1.5 = 6 s; the 0.1 s tolerance allows for the file being whole MP3 frames of
        // 576 samples.
        assertEquals(6.0, mp3Seconds(rec.getMp3()), 0.1);

        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // The preview is started from the application context, so its intent is found on the
        // application's shadow and not the activity's.
        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // Once the screen is destroyed, the record must hold status 100 and the 6000 ms total, and
        // the launcher row shows 已完成.
        controller.pause().stop().destroy();
        idle();
        rec = AudioDatabase.getDB(activity).getRec(NAME);
        assertEquals(100, rec.status);
        assertEquals(6000, rec.totalTime);
        assertEquals("已完成", ((TextView) main.getChildAt(0).findViewById(R.id.tv_finish_flg)).getText().toString());
    }

    @Test
    public void refusesToMergeWhileALineRecordsAndEndsAShortOrFailedTake() throws Exception {
        // Every line already has a 2 s take here, so merging is enabled from the start.
        AudioRecordActivity activity = openRecorded();
        View merge = activity.findViewById(R.id.btn_start_unit);
        assertTrue(merge.isEnabled());

        View row = startTake(activity, 1, 500);
        merge.performClick();
        idle();
        assertTrue(shows(activity, "正在录音不能合成"));
        assertNull(ShadowDialog.getLatestDialog());
        stopTake(row);
        // Stopping after 500 ms gives the too-short tip.
        assertTrue(shows(activity, "录音时间太短，请重新录音"));

        // The next read throws, and the take must still end, which the wait checks.
        failing = true;
        row.findViewById(R.id.iv_btn_record).performClick();
        AudioLineListViewHolder holder = (AudioLineListViewHolder) row.getTag();
        waitFor(() -> !holder.isRecording());
    }

    @Test
    public void aLinePlayedStopsTheOnePlayingAndAMissingTakeEndsAtOnce() throws Exception {
        ListView list = openRecorded().findViewById(R.id.lv_records);
        // The listener is called on the threads that write to each AudioTrack while the test reads
        // the list, hence the copy-on-write list; tracks are kept in the order they first write.
        List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        AtomicInteger firstPlayed = new AtomicInteger();
        CountDownLatch secondTapped = new CountDownLatch(1);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            if (!tracks.contains(track)) {
                tracks.add(track);
            }
            // Writes to the first track block until the second play is tapped, so the first is
            // certainly still playing at that tap.
            if (track == tracks.get(0)) {
                firstPlayed.addAndGet(data.length);
                try {
                    secondTapped.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        AudioLineListViewHolder first = (AudioLineListViewHolder) list.getChildAt(0).getTag();
        AudioLineListViewHolder second = (AudioLineListViewHolder) list.getChildAt(1).getTag();
        list.getChildAt(0).findViewById(R.id.iv_btn_play).performClick();
        waitFor(() -> !tracks.isEmpty());
        list.getChildAt(1).findViewById(R.id.iv_btn_play).performClick();
        secondTapped.countDown();
        waitFor(() -> !first.isPlaying && !second.isPlaying);
        // The first line played less than its whole 2 s take, so it was cut off, and both tracks
        // ended released.
        assertTrue(firstPlayed.get() < tone(2000).length);
        assertEquals(2, tracks.size());
        for (AudioTrack track : tracks) {
            assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        }

        new File(first.getCurFileName()).delete();
        list.getChildAt(0).findViewById(R.id.iv_btn_play).performClick();
        waitFor(() -> !first.isPlaying);
    }

    @Test
    public void convertsATakeIntoAWavThatAPlayerReads() throws Exception {
        // A 500 ms tone is 22050 bytes of raw samples in the app's files folder.
        File pcm = new File(RuntimeEnvironment.getApplication().getFilesDir(), "take.pcm");
        File wav = new File(pcm.getParent(), "take.wav");
        Files.write(pcm.toPath(), tone(500));
        AudioRecordActivity activity = Robolectric.buildActivity(AudioRecordActivity.class).get();
        // A source that does not exist gives false.
        assertFalse(activity.convertWaveFile(pcm.getPath() + ".missing", wav.getPath()));
        assertTrue(activity.convertWaveFile(pcm.getPath(), wav.getPath()));

        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            // javax.sound must read the header as 22050 Hz, 16-bit, mono, signed and little
            // endian; 22050 bytes at 2 bytes per frame are 11025 frames, and the data must equal
            // the tone unchanged.
            assertTrue(in.getFormat().toString(), in.getFormat().matches(new AudioFormat(22050, 16, 1, true, false)));
            assertEquals(11025, in.getFrameLength());
            assertArrayEquals(tone(500), in.readAllBytes());
        }
    }

    /** The text (its name and two lines) in the database, and the main list that shows it first. */
    private ListView textInMainList() {
        // newInstall leaves App.appRoot null, so the work folder is set up before the record is
        // stored.
        App.initAppRoot();
        AudioRecData rec = new AudioRecData();
        rec.name = NAME;
        rec.content = "第一行，你好\n第二行";
        rec.date = "2026-01-02 00:00:00";
        AudioDatabase.getDB(RuntimeEnvironment.getApplication()).setRec(rec);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The test's text is row 0 of this list, which open taps.
        return main.findViewById(R.id.lv_audios);
    }

    /** The text with each line recorded for 2 s, opened for recording. */
    private AudioRecordActivity openRecorded() throws Exception {
        ListView main = textInMainList();
        AudioRecData rec = AudioDatabase.getDB(RuntimeEnvironment.getApplication()).getRec(NAME);
        String[] lines = {NAME, "第一行，你好", "第二行"};
        for (int i = 0; i < lines.length; i++) {
            // Each line's take goes where the screen looks for it: AudioLineData for index i gives
            // the path under the record's temp folder, and each gets a 2 s tone.
            Files.write(Paths.get(new AudioLineData(i, lines[i], null).getAudio(rec.getTmpRoot())), tone(2000));
        }
        return open(main);
    }

    /** Taps the text in the main list, which opens its recording screen. */
    private AudioRecordActivity open(ListView main) {
        main.performItemClick(main.getChildAt(0), 0, 0);
        // The recording screen is started through the application context, so the intent is read
        // from the application's shadow.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(AudioRecordActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** Selects line i, taps record, and feeds ms of samples until the recorder has read them. */
    private View startTake(AudioRecordActivity activity, int i, int ms) throws InterruptedException {
        ListView list = activity.findViewById(R.id.lv_records);
        // Selecting the row comes before recording; the row is looked up again after the idle,
        // once the selection is handled.
        list.performItemClick(list.getChildAt(i), i, i);
        idle();
        View row = list.getChildAt(i);
        // drained and fed are reset before the new tone is set and before the tap, so the recorder
        // starts at byte 0 and drained only turns true once this whole take is read.
        drained = false;
        fed = 0;
        feed = tone(ms);
        row.findViewById(R.id.iv_btn_record).performClick();
        // Waiting for drained means every byte was read, so the take lasts exactly ms.
        waitFor(() -> drained);
        return row;
    }

    private void stopTake(View row) throws InterruptedException {
        // A second tap on the record button stops the take; the holder reports when recording has
        // ended.
        row.findViewById(R.id.iv_btn_record).performClick();
        AudioLineListViewHolder holder = (AudioLineListViewHolder) row.getTag();
        waitFor(() -> !holder.isRecording());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Allows 10 s, failing with "timed out"; the main looper is idled on each 5 ms poll and
        // once more at the end, so the last step posted by the worker has run.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            idle();
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** ms of a 440 Hz tone as the app records: 22050 Hz, mono, 16-bit little endian. */
    private static byte[] tone(int ms) {
        // 22050 samples a second at 2 bytes each is 44.1 bytes per ms, so 2000 ms gives 88200
        // bytes, that is 44100 samples.
        byte[] pcm = new byte[ms * 441 / 10];
        for (int k = 0; k < pcm.length / 2; k++) {
            // An amplitude of 8000 stays well inside the 16-bit range; each sample is stored low
            // byte first.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * k / 22050));
            pcm[2 * k] = (byte) s;
            pcm[2 * k + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** The length of an MP3 of MPEG-2 layer III mono frames at 22050 Hz (576 samples each). */
    private static double mp3Seconds(String path) throws Exception {
        byte[] mp3 = Files.readAllBytes(Paths.get(path));
        int[] kbps = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int frames = 0;
        int at = 0;
        // Walks the file frame by frame, checking each header before adding the frame's length.
        while (at < mp3.length) {
            // The first two header bytes must match the sync and version value for MPEG-2 layer
            // III, the sample-rate bits must be zero and the channel bits must say mono.
            assertEquals(0xFFF3, (mp3[at] & 0xFF) << 8 | mp3[at + 1] & 0xFF);
            assertEquals(0, mp3[at + 2] & 0x0C);
            assertEquals(0xC0, mp3[at + 3] & 0xC0);
            // The bitrate index is the top four bits of the third byte and the padding bit is bit
            // 1; at 32 kbps a frame is 72000 * 32 / 22050 = 104 bytes, plus 1 when padded.
            at += 72000 * kbps[(mp3[at + 2] & 0xF0) >> 4] / 22050 + (mp3[at + 2] >> 1 & 1);
            frames++;
        }
        // The last frame must end exactly at the end of the file, with no trailing bytes.
        assertEquals(mp3.length, at);
        // 230 frames, for example, give 230 * 576 / 22050 ≈ 6.01 s.
        return frames * 576 / 22050.0;
    }
}
