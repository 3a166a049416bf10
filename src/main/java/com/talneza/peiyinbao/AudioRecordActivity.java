/*
 * Lets the user record every text line of one stored entry and then merge those recordings into a
 * lyric-timed MP3. onCreate loads the entry from AudioDatabase by the name extra, splits its title
 * and content into AudioLineData rows and hands them to AudioLineListAdapter, whose listener
 * updates the toolbar duration and database after each recording. The footer button is enabled
 * only through the adapter's onRecordFinishAll callback. Pressing it runs AudioUnitAsynTask, which
 * concatenates the per-line files, writes an LRC file, encodes the MP3 and turns its progress
 * dialog into a success or failure prompt. onDestroy stops playback, stores the finish state and
 * posts an EventBus event if anything was recorded.
 */
package com.talneza.peiyinbao;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.quavano.encoder.Mp3Encoder;
import com.talneza.peiyinbao.adapter.AudioLineListAdapter;
import com.talneza.peiyinbao.adapter.AudioLineListViewHolder;
import com.talneza.peiyinbao.audio.ConstantAudio;
import com.talneza.peiyinbao.data.AudioLineData;
import com.talneza.peiyinbao.data.AudioRecData;
import com.talneza.peiyinbao.data.EventData;
import com.talneza.peiyinbao.data.WaveHeader;
import com.talneza.peiyinbao.db.AudioDatabase;
import com.talneza.peiyinbao.utils.FileUtil;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

/**
 * 录音
 */
public class AudioRecordActivity extends BaseActiviy {
    /**
     * Does nothing when context is null. The audio name travels as the EXTRA_AUDIO_NAME extra that
     * onCreate reads back.
     */
    public static void start(Context context, String name) {
        if (context != null) {
            Intent intent = new Intent(context, AudioRecordActivity.class);
            intent.putExtra(EXTRA_AUDIO_NAME, name);
            context.startActivity(intent);
        }
    }

    /**
     * Key shared by start, which writes the extra, and onCreate, which reads it back.
     */
    private static final String EXTRA_AUDIO_NAME = "audio_name";

    private Toolbar mToolbar;
    private Button mBtnStartUnit;

    private ListView mLvRecords;
    private List<AudioLineData> mAudioLineDatas;
    private AudioLineListAdapter mALineAdapter;
    /**
     * Reused by toolbar time formatting; its StringBuilder is cleared before each format because
     * Formatter appends.
     */
    private Formatter mFormatter = new Formatter();

    /*binding data*/
    private String audioName;
    /**
     * Entry loaded by audioName; its id keys every database update, and its path getters name
     * every output file.
     */
    private AudioRecData mAudioRecData;

    /**
     * Created in the task's onPreExecute and changed in place by onPostExecute.
     */
    private SweetAlertDialog mProgressDialog;

    /**
     * Edit screen request; onActivityResult reloads only when this code comes back with resultCode
     * 1.
     */
    private static final int REQUEST_CODE = 0x01;
    /**
     * Set by the onRecorded callback so onDestroy knows to post EVENT_ADD_AUDIO_SUCCESS.
     */
    private boolean isRecorded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindow();
        setContentView(R.layout.activity_audio_record);

        audioName = getIntent().getStringExtra(EXTRA_AUDIO_NAME);
        // When loading fails the activity finishes before the toolbar and list exist, which is why
        // onDestroy null-checks the adapter.
        if (!initDatas()) {
            finish();
        } else {
            initToolbar();
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops audio on the visible rows before the shared holder state is released.
        stopAudioRecordHolder();
        AudioLineListViewHolder.release();

        if (isRecorded) {
            EventBus.getDefault().post(new EventData(EventData.EVENT_ADD_AUDIO_SUCCESS));
        }

        // The adapter is null when onCreate finished early, so the finish state is saved only
        // after the list was built.
        if (mALineAdapter != null) {
            int state = mALineAdapter.getFinishState();
            AudioDatabase.getDB(this).setRecStatus(mAudioRecData.id, state);
        }

        mALineAdapter = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_record_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();

        // Java matches case labels regardless of order, so action_edit still works although it
        // follows default.
        switch (id) {
            case R.id.aciton_help:
                HelpMainActivity.start(this, R.layout.help_audio_record_activity);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;

            case R.id.action_edit:
                ContenEditActivity.startAndResult(this, mAudioRecData.id, REQUEST_CODE);
                break;
        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == 1) {
            initDatas();
            if (mALineAdapter != null) {
                // setDatas reports whether the edited lines differ; only then is the finish state
                // rechecked, the entry's audio removed through deleteAudio while the footer button
                // stays disabled, and the change broadcast.
                boolean change = mALineAdapter.setDatas(mAudioLineDatas);
                if (change) {
                    mALineAdapter.checkRecordFinish();
                    if (mBtnStartUnit != null && !mBtnStartUnit.isEnabled()) {
                        mAudioRecData.deleteAudio();
                    }
                    EventBus.getDefault().post(new EventData(EventData.EVENT_ADD_AUDIO_SUCCESS));
                }
            }
        }
    }

    private void initToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (mAudioRecData != null) {
            setTitle(mAudioRecData.name);
            setTotalTime(mAudioRecData.totalTime);
        }
    }

    /**
     * Takes milliseconds; for example 75500 shows as 01:15.
     */
    private void setTotalTime(int time) {
        if (mToolbar != null) {
            mToolbar.setSubtitle("时长：" + toTimeString(time));
        }
    }

    private boolean initDatas() {
        boolean ret = false;
        mAudioRecData = AudioDatabase.getDB(this).getRec(audioName);
        String content = mAudioRecData.name + "\n" + mAudioRecData.content;

        if (content != null) {
            String lines[] = content.split("\n");
            if (lines != null && lines.length != 0) {
                mAudioLineDatas = new ArrayList<>();
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];

                    if (!TextUtils.isEmpty(line)) {
                        mAudioLineDatas.add(new AudioLineData(i, line, null));
                    }
                }

                ret = true;
            }
        }

        return ret;
    }

    /**
     * The footer is added before setAdapter, which ListView requires on older platform versions.
     */
    private void initViews() {
        mLvRecords = findViewById(R.id.lv_records);
        addFooterView(mLvRecords);
        mALineAdapter = new AudioLineListAdapter(this, mAudioLineDatas, mAudioRecData);
        mLvRecords.setAdapter(mALineAdapter);
        mLvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mALineAdapter.setCurSelect(position);
            }
        });
        mALineAdapter.setListener(new AudioLineListAdapter.AudioListener() {
            @Override
            public void onRecordFinishAll() {
                if (mBtnStartUnit != null) {
                    mBtnStartUnit.setEnabled(true);
                }
            }

            @Override
            public void onRecorded(int id) {
                // Sums every line's timeMS, then shows and persists the total so the list screen
                // and database agree.
                int time = getAudioTotaltime();
                setTotalTime(time);
                AudioDatabase.getDB(AudioRecordActivity.this).setRecTotaltime(mAudioRecData.id, time);
                isRecorded = true;
            }
        });
        // Checks the already loaded recordings once, so the finish callback can enable the footer
        // button without a new recording.
        mALineAdapter.checkRecordFinish();
    }

    /**
     * Converts milliseconds to mm:ss, dropping leftover milliseconds: 125000 gives 2 minutes and 5
     * seconds, shown as 02:05.
     */
    private String toTimeString(int totaltime) {
        int minute = totaltime / 60000;
        int second = (totaltime % 60000) / 1000;
        // A Formatter built without arguments writes into a StringBuilder, so this cast holds, and
        // clearing it stops results from piling up.
        StringBuilder builder = (StringBuilder) mFormatter.out();
        if (builder != null) {
            builder.setLength(0);
        }
        return mFormatter.format("%02d:%02d", minute, second).toString();
    }

    /**
     * Only visible rows carry a holder in their tag; the footer row has no tag set here, so the
     * null check skips it.
     */
    private void stopAudioRecordHolder() {
        if (mLvRecords != null) {
            int count = mLvRecords.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = mLvRecords.getChildAt(i);
                if (view != null) {
                    AudioLineListViewHolder holder = (AudioLineListViewHolder) view.getTag();
                    if (holder != null) {
                        holder.stopAudio();
                    }
                }
            }
        }
    }

    /**
     * Same visible-row scan as stopAudioRecordHolder; any recording row blocks synthesis.
     */
    private boolean isRecording() {
        if (mLvRecords != null) {
            int count = mLvRecords.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = mLvRecords.getChildAt(i);
                if (view != null) {
                    AudioLineListViewHolder holder = (AudioLineListViewHolder) view.getTag();
                    if (holder != null && holder.isRecording()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Reads each holder's isPlaying field; any playing row blocks synthesis.
     */
    private boolean isPlaying() {
        if (mLvRecords != null) {
            int count = mLvRecords.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = mLvRecords.getChildAt(i);
                if (view != null) {
                    AudioLineListViewHolder holder = (AudioLineListViewHolder) view.getTag();
                    if (holder != null && holder.isPlaying) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Total in milliseconds over all lines, recorded or not.
     */
    private int getAudioTotaltime() {
        int time = 0;
        for (AudioLineData data : mAudioLineDatas) {
            if (data != null) {
                time += data.timeMS;
            }
        }

        return time;
    }

    private void addFooterView(ListView listview) {
        View footView = LayoutInflater.from(this).inflate(R.layout.floot_audio_record_activity, listview, false);

        mBtnStartUnit = footView.findViewById(R.id.btn_start_unit);
        mBtnStartUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAudioUnit();
            }
        });

        // Starts disabled; onRecordFinishAll is the only code that enables it.
        mBtnStartUnit.setEnabled(false);

        listview.addFooterView(footView);
        listview.setFooterDividersEnabled(false);
    }

    private void onAudioUnit() {
        if (mALineAdapter != null) {
            if (isRecording()) {
                Snackbar.make(mBtnStartUnit, "正在录音不能合成", Snackbar.LENGTH_LONG).show();
                return;
            }

            if (isPlaying()) {
                Snackbar.make(mBtnStartUnit, "正在播放不能合成", Snackbar.LENGTH_LONG).show();
                return;
            }

            new AudioUnitAsynTask().execute();
        }
    }

    /**
     * Writes a 44-byte WAV header sized from the PCM file length and copies the PCM after it in
     * 10240-byte chunks; an existing WAV file is deleted first. Returns true only when the PCM
     * file exists and the copy finishes without an IOException.
     */
    public boolean convertWaveFile(String pcmPath, String wavPath) {
        FileInputStream in = null;
        FileOutputStream out = null;
        long totalAudioLen = 0;
        boolean ret = false;
        byte[] data = new byte[10240];
        try {
            File file = new File(pcmPath);
            if (file.exists()) {
                in = new FileInputStream(file);

                file = new File(wavPath);
                if (file.exists()) {
                    file.delete();
                }

                file.createNewFile();
                out = new FileOutputStream(wavPath);
                // The byte count must be known before copying because the header is written first.
                totalAudioLen = in.getChannel().size();

                writeWavHead(out, totalAudioLen);
                int len;
                while ((len = in.read(data)) != -1) {
                    out.write(data, 0, len);
                }

                in.close();
                out.close();
                ret = true;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Describes mono 16-bit PCM at ConstantAudio.FREQUENCY: BlockAlign is 1*16/8 = 2 and
     * AvgBytesPerSec is twice the rate. The RIFF size excludes its own 8 bytes, so 88200 PCM bytes
     * give fileLength 88236. An IOException here is only printed, so the caller still copies the
     * data.
     */
    private void writeWavHead(FileOutputStream out, long pcmAudioLen) {
        WaveHeader wavHeader = new WaveHeader();

        wavHeader.fileLength = (int) (pcmAudioLen + (44 - 8));
        wavHeader.FmtHdrLeth = 16;
        wavHeader.BitsPerSample = 16;
        wavHeader.Channels = 1;
        wavHeader.FormatTag = 0x0001;
        wavHeader.SamplesPerSec = ConstantAudio.FREQUENCY;
        wavHeader.BlockAlign = (short) (wavHeader.Channels * wavHeader.BitsPerSample / 8);
        wavHeader.AvgBytesPerSec = wavHeader.BlockAlign * wavHeader.SamplesPerSec;
        wavHeader.DataHdrLeth = (int) pcmAudioLen;

        byte[] header;
        try {
            header = wavHeader.getHeader();

            if (out != null) {
                out.write(header, 0, header.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * onPreExecute shows a non-cancelable progress dialog, doInBackground builds the files off the
     * UI thread, and onPostExecute changes the dialog into a success or retry prompt. It keeps its
     * own Formatter, separate from the activity's.
     */
    class AudioUnitAsynTask extends AsyncTask<Void, Void, Boolean>{
        private Formatter mFormatter = new Formatter();

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ret = false;
            File file = new File(App.getDataRoot());
            if (!file.exists()) {
                file.mkdir();
            }

            // Merging must come first because encodeMp3 reads the merged file; the task succeeds
            // only if both the LRC and MP3 files exist at the end.
            if (!onUnit()) {
                ret = false;
            } else {
                createLrc();
                encodeMp3();
                ret = new File(mAudioRecData.getLrc()).exists() && new File(mAudioRecData.getMp3()).exists();
            }
            return ret;
        }

        /**
         * Encodes into a temporary path, deletes the merged file, then renames the temporary file
         * to the final MP3 path, so the final name appears only after encoding returned.
         */
        private void encodeMp3() {
            File mp3Tmp = new File(mAudioRecData.getMp3Tmp());

            if (mp3Tmp.exists()) {
                mp3Tmp.delete();
            }

            try {
                mp3Tmp.createNewFile();
                Mp3Encoder encoder = new Mp3Encoder();
                encoder.convertmp3(mAudioRecData.getAudio(), mAudioRecData.getMp3Tmp());

                FileUtil.delete(mAudioRecData.getAudio());
                mp3Tmp.renameTo(new File(mAudioRecData.getMp3()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Each line is stamped with the total duration of the lines before it, so stamps match the
         * order used by the merged audio; written as UTF-8.
         */
        private void createLrc() {
            File lrcFile = new File(mAudioRecData.getLrc());

            if (lrcFile.exists()) {
                lrcFile.delete();
            }

            int totaltime = 0;

            try {
                lrcFile.createNewFile();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(lrcFile), "UTF-8"));

                try {
                    for (AudioLineData data : mAudioLineDatas) {
                        String line = formatLrcLine(totaltime, data);
                        writer.write(line + "\n");
                        totaltime += data.timeMS;
                    }
                } finally {
                    writer.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Formats the start time as minutes, seconds and hundredths: 65430 ms gives 1, 5 and
         * 430/10 = 43, i.e. [01:05.43] followed by the line text; null data gives null.
         */
        private String formatLrcLine(int totaltime, AudioLineData data) {
            String str = null;
            if (data == null) {
                return str;
            }

            int minute = totaltime / 60000;
            int second = (totaltime % 60000) / 1000;
            // Taking % 1000 after % 60000 equals totaltime % 1000, leaving the sub-second part.
            int msecond = ((totaltime % 60000) % 1000) / 10;
            StringBuilder builder = (StringBuilder) mFormatter.out();
            if (builder != null) {
                builder.setLength(0);
            }

            String time = "["+mFormatter.format("%02d:%02d.%02d", minute, second, msecond).toString()+"]";
            str = time + data.content;
            return str;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the confirm button closes this screen and opens PreviewActivity with the
            // MP3, LRC and name; on failure it retries through onAudioUnit, which starts a new
            // task and a new dialog.
            if (result) {
                mProgressDialog.setTitleText("合成成功");
                mProgressDialog.setConfirmText("预览");
                mProgressDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();

                        finish();
                        PreviewActivity.start(AudioRecordActivity.this, mAudioRecData.getMp3(), mAudioRecData.getLrc(), mAudioRecData.name);
                        EventBus.getDefault().post(new EventData(EventData.EVENT_ADD_AUDIO_SUCCESS));
                    }
                });
                mProgressDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            } else {
                mProgressDialog.setTitleText("合成失败");
                mProgressDialog.setConfirmText("重新合成");
                mProgressDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        onAudioUnit();
                    }
                });
                mProgressDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
            }

            // Both outcomes make the dialog dismissible, undoing the lock set in onPreExecute.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(true);
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = new SweetAlertDialog(AudioRecordActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            mProgressDialog.setTitleText("正在合成声音...");
            // Cannot be dismissed while the background work runs.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        /**
         * Replaces the merged file with a byte-for-byte concatenation of every per-line file,
         * creating parent directories if needed. Returns true unless an IOException occurs.
         */
        private boolean onUnit() {
            boolean ret = false;
            File unitFile = new File(mAudioRecData.getAudio());
            if (unitFile.exists()) {
                unitFile.delete();
            }

            File parent = unitFile.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }

            try {
                unitFile.createNewFile();
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(unitFile));
                DataOutputStream dos = new DataOutputStream(bos);

                // The array order sets the order inside the merged file, which the LRC timestamps
                // assume matches the line list.
                String[] files = mALineAdapter.getAudioFileAll();

                try {
                    for (String file : files) {
                        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                        DataInputStream dis = new DataInputStream(bis);
                        try {
                            int length = dis.available();
                            byte[] buffer = new byte[length];
                            dis.read(buffer);
                            dos.write(buffer);
                        } finally {
                            dis.close();
                        }
                    }
                } finally {
                    dos.close();
                }
                ret = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return ret;
        }
    }
}
