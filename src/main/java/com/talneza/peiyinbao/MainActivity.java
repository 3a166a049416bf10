/*
 * Start screen that lists the dubbing records from AudioDatabase. onCreate builds the list and
 * registers with EventBus, then loads data once the permissions in Constance.PERMS_WRITE are
 * granted, either at once or after the permission dialog. The isInited flag keeps loadDatas from
 * reading the database before App.initAppRoot has run. Tapping a row previews a recorded item or
 * opens recording for an unrecorded one, a long press deletes it after confirmation, and an add
 * event from ContenEditActivity reloads the list.
 */
package com.talneza.peiyinbao;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.talneza.peiyinbao.adapter.AudioListAdapter;
import com.talneza.peiyinbao.data.AudioRecData;
import com.talneza.peiyinbao.data.EventData;
import com.talneza.peiyinbao.db.AudioDatabase;

import de.greenrobot.event.EventBus;

/**
 * 配音列表（启动界面）
 */
public class MainActivity extends BaseActiviy {
    /**
     * Request code passed when opening ContenEditActivity to add a new text.
     */
    private static final int REQUEST_CODE = 0x02;
    private ListView mLvAudios;
    private AudioListAdapter mAdapter;
    /**
     * Set by initDatas; until then loadDatas does nothing, so events that arrive before permission
     * is granted don't reach the database.
     */
    private boolean isInited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindow();
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        initListView();
        // Registers onEventMainThread with the bus; the unregister in onDestroy must pair with
        // this, or the bus keeps holding the activity.
        EventBus.getDefault().register(this);

        if (hasPermissions()) {
            initDatas();
        } else {
            ActivityCompat.requestPermissions(this, Constance.PERMS_WRITE, Constance.WRITE_PERMISSION_CODE);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * True only if every permission in PERMS_WRITE is granted; the first missing one returns
     * false.
     */
    private boolean hasPermissions() {
        for (String perm : Constance.PERMS_WRITE) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are ignored. A denial leaves the list empty and isInited false, and
        // shows a Snackbar that stays until dismissed.
        if (requestCode == Constance.WRITE_PERMISSION_CODE) {
            if (hasPermissions()) {
                initDatas();
            } else {
                Snackbar.make(mLvAudios, Constance.WRITE_PERMISSION_TIP, Snackbar.LENGTH_INDEFINITE).show();
            }
        }
    }

    /**
     * Prepares the app root folder first, then allows and performs the first load.
     */
    private void initDatas() {
        App.initAppRoot();
        isInited = true;
        loadDatas();
    }

    private void loadDatas() {
        if (isInited) {
            mAdapter.setDatas(AudioDatabase.getDB(this).getRecAll());
        }
    }

    private void initListView() {
        mLvAudios = findViewById(R.id.lv_audios);
        // Starts with no data; the rows arrive later through setDatas in loadDatas.
        mAdapter = new AudioListAdapter(this, null);
        mLvAudios.setAdapter(mAdapter);
        mLvAudios.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AudioRecData ard = (AudioRecData) mAdapter.getItem(position);
                // A recorded item opens playback of its mp3 together with its lrc; otherwise
                // recording starts for that name.
                if (ard.isRecorded()) {
                    PreviewActivity.start(MainActivity.this, ard.getMp3(), ard.getLrc(), ard.name);
                } else {
                    AudioRecordActivity.start(MainActivity.this, ard.name);
                }
            }
        });
        mLvAudios.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmDelete((AudioRecData) mAdapter.getItem(position));
                return true;
            }
        });
    }

    private void confirmDelete(final AudioRecData ard) {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("删除“" + ard.name + "”？")
                .setContentText("文字和录音都会删除")
                .setCancelText("取消")
                .setConfirmText("删除")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        // Removes the database row by id, then the item's own data through
                        // deleteData, then reloads so the row disappears from the list.
                        AudioDatabase.getDB(MainActivity.this).delete(ard.id);
                        ard.deleteData();
                        loadDatas();
                    }
                })
                .show();
    }

    /**
     * EventBus calls this on the main thread for each posted EventData; only the add event
     * triggers a reload.
     */
    public void onEventMainThread(EventData event) {
        if (event.isType(EventData.EVENT_ADD_AUDIO_SUCCESS)) {
            loadDatas();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                SearchActivity.start(this);
                return true;
            case R.id.action_add:
                ContenEditActivity.startAndResult(this, ContenEditActivity.NEW_TEXT, REQUEST_CODE);
                return true;
            case R.id.action_update:
                AppUpdateActivity.start(this, null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
