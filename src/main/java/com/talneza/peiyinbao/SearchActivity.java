/*
 * Searches the audio database by keyword and lists the matches. Clicking a match opens either the
 * preview or the recording screen. A query comes either from the keyboard's submit action or from
 * the search text button, which resubmits the field's text through setQuery. Both paths end in
 * onSearch, which queries AudioDatabase.searchRec and hands the results to the AudioListAdapter,
 * or shows a "no results" alert. preSearch is shared between onSearch and the text-change listener
 * so that repeating the same query is skipped until the field is emptied.
 */
package com.talneza.peiyinbao;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.peiyinbao.adapter.AudioListAdapter;
import com.talneza.peiyinbao.data.AudioRecData;
import com.talneza.peiyinbao.db.AudioDatabase;
import com.talneza.peiyinbao.utils.TimeUtil;

import java.util.ArrayList;

/**
 * 搜索配音界面
 */
public class SearchActivity extends BaseActiviy {
    private AudioListAdapter mAdapter;
    private SearchView mSearchView;
    private TextView mTvAlert;
    private TextView tvSearch;
    /**
     * The last submitted query; null means the next query will always run.
     */
    private String preSearch = null;
    public static void start(Context context) {
        if(context != null){
            context.startActivity(new Intent(context, SearchActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindow();
        setContentView(R.layout.activity_search);
        initSearchView();
        initListView();
    }

    private void initListView() {
        ListView lvAudios = findViewById(R.id.lv_audios);
        // The list starts empty until a search fills it.
        mAdapter = new AudioListAdapter(this, null);
        lvAudios.setAdapter(mAdapter);
        lvAudios.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final AudioRecData ard = (AudioRecData) mAdapter.getItem(position);
                if(ard != null) {
                    // A recorded item opens its MP3 and lyric in the preview. Otherwise, today's
                    // date is stored on the record before the recording screen opens for that
                    // name.
                    if(ard.isRecorded()){
                        toPreViewActivity(ard.getMp3(),ard.getLrc(),ard.name);
                    }else{
                        ard.date = TimeUtil.getCurDate();
                        AudioDatabase.getDB(SearchActivity.this).setRec(ard);
                        AudioRecordActivity.start(SearchActivity.this, ard.name);
                    }
                }
            }
        });
    }
    private void toPreViewActivity(String mp3,String lrc,String name){
        PreviewActivity.start(this,mp3,lrc,name);
    }
    private void initSearchView() {
        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTvAlert = findViewById(R.id.tv_alert);
        tvSearch = findViewById(R.id.tv_search);
        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String search = mSearchView.getQuery().toString();
                // An empty field shows a hint instead of searching. With text present, setQuery
                // with submit set to true routes it through onQueryTextSubmit.
                if (TextUtils.isEmpty(search)) {
                    Snackbar.make(mSearchView, "请输入要搜索的内容", Snackbar.LENGTH_LONG).show();
                } else {
                    mSearchView.setQuery(search, true);
                }
            }
        });
        mSearchView = findViewById(R.id.searchview);
        // Expands the view at once so the text field is visible without tapping the search icon.
        mSearchView.setIconified(false);
        mSearchView.setQueryHint("输入搜索关键字");
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning true replaces SearchView's default close behaviour of clearing and
                // collapsing, so the close button leaves the field as it is.
                return true;
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                onSearch(query);
                // Returning false lets SearchView also perform its default submit action after
                // onSearch has run.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty text disables the search button, clears the result list and forgets the
                // previous query, so searching it again shows its results.
                if (TextUtils.isEmpty(newText)) {
                    enableSearchButton(false);
                    mAdapter.setDatas(null);
                    preSearch = null;
                } else {
                    enableSearchButton(true);
                }
                return false;
            }
        });
    }

    private void enableSearchButton(boolean b) {
        if (tvSearch != null) {
            tvSearch.setEnabled(b);
            // A disabled button is dimmed to half opacity as a visual cue.
            tvSearch.setAlpha(b ? 1.0f : 0.5f);
        }
    }

    private void onSearch(String search) {
        // The same text submitted twice in a row is ignored, even if its first run found nothing.
        // preSearch is reset only when the field becomes empty.
        if(preSearch == null || !preSearch.equals(search)){
            preSearch = search;
        }else{
            return;
        }
        ArrayList<AudioRecData> datas = AudioDatabase.getDB(this).searchRec(search);
        // A null or empty result shows the alert and clears the list; any result hides the alert.
        if (datas == null || datas.size() == 0) {
            if (mTvAlert != null) {
                mTvAlert.setText("没有搜索到任何结果");
                mTvAlert.setVisibility(View.VISIBLE);
            }
            mAdapter.setDatas(null);
            return;
        }
        if (mTvAlert != null) {
            mTvAlert.setVisibility(View.GONE);
        }
        mAdapter.setDatas(datas);
    }

}
