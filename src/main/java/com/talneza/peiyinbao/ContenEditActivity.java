/*
 * Edits the text of one dubbing record, or creates a new record when the database gives no record
 * for the passed id. startAndResult launches the screen with the record id, and onCreate loads
 * that record from AudioDatabase and fills the fields. The save menu item runs onSave, which
 * checks both fields, writes through setRec and finishes. A new record is also announced with
 * EVENT_ADD_AUDIO_SUCCESS on the EventBus so that listening screens reload, and result code 1 is
 * set only when something was written.
 */
package com.talneza.peiyinbao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.talneza.peiyinbao.data.AudioRecData;
import com.talneza.peiyinbao.data.EventData;
import com.talneza.peiyinbao.db.AudioDatabase;
import com.talneza.peiyinbao.utils.TimeUtil;

import de.greenrobot.event.EventBus;

/**
 * 编辑配音文字：改一个已有的文字，或写一个新的（recId 不存在时）
 */
public class ContenEditActivity extends BaseActiviy {
    /**
     * Intent key that carries the record id from startAndResult to onCreate.
     */
    private static final String EXTRA_REC_ID = "rec_id";
    /**
     * A record id that no row has: the screen writes a new text.
     */
    public static final int NEW_TEXT = -1;

    private EditText mEtName;
    private EditText mEtContent;
    private AudioRecData mAudioRecData;

    /**
     * Finishes with result code 1 when it saved a change.
     */
    public static void startAndResult(Activity activity, int recId, int requestCode) {
        // A null activity launches nothing.
        if (activity != null) {
            Intent intent = new Intent(activity, ContenEditActivity.class);
            intent.putExtra(EXTRA_REC_ID, recId);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindow();
        setContentView(R.layout.activity_conten_edit);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mEtName = findViewById(R.id.et_name);
        mEtContent = findViewById(R.id.et_content);
        // A missing extra falls back to NEW_TEXT, and a null result from getRec leaves
        // mAudioRecData null, which puts the screen into create mode.
        mAudioRecData = AudioDatabase.getDB(this).getRec(getIntent().getIntExtra(EXTRA_REC_ID, NEW_TEXT));
        if (mAudioRecData != null) {
            // Records are found by name, so the name of an existing one stays.
            mEtName.setText(mAudioRecData.name);
            mEtName.setEnabled(false);
            mEtContent.setText(mAudioRecData.content);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_conten_edit_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            onSave();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onSave() {
        // Both fields are trimmed, so input that is only whitespace counts as empty and is
        // rejected below.
        String name = mEtName.getText().toString().trim();
        String content = mEtContent.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Snackbar.make(mEtName, "请输入名称", Snackbar.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(content)) {
            Snackbar.make(mEtContent, "请输入内容", Snackbar.LENGTH_LONG).show();
            return;
        }

        // A new record is stamped with the current time from TimeUtil and status 0 before it is
        // stored.
        if (mAudioRecData == null) {
            AudioRecData recData = new AudioRecData();
            recData.name = name;
            recData.content = content;
            recData.date = TimeUtil.getCurDate();
            recData.status = 0;
            AudioDatabase.getDB(this).setRec(recData);
            // MainActivity listens for this event type and reloads its list on it, without needing
            // the activity result.
            EventBus.getDefault().post(new EventData(EventData.EVENT_ADD_AUDIO_SUCCESS));
            setResult(1);
        } else if (!content.equals(mAudioRecData.content)) {
            mAudioRecData.content = content;
            AudioDatabase.getDB(this).setRec(mAudioRecData);
            setResult(1);
        }
        // Every path that passes the checks ends the screen, whether or not anything was saved.
        finish();
    }
}
