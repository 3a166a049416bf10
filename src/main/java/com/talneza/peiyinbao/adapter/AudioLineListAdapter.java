/*
 * Backs a list of script lines with one row per line, each driven by an AudioLineListViewHolder
 * that records or plays that line's audio. Every holder gets the same data root, taken from the
 * AudioRecData temp root, and the same record callback. When a holder reports a finished
 * recording, the adapter forwards the id to its AudioListener and then checks whether an audio
 * file exists for every non-null line, firing onRecordFinishAll if so. The selected index is
 * copied into each line's data each time a row is bound.
 */
package com.talneza.peiyinbao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talneza.peiyinbao.R;
import com.talneza.peiyinbao.data.AudioLineData;
import com.talneza.peiyinbao.data.AudioRecData;

import java.io.File;
import java.util.List;

/**
 * 包含语音播放录制的相关操作 回调接口
 */
public class AudioLineListAdapter extends BaseAdapter{
    private LayoutInflater mLayoutInflater;
    private List<AudioLineData> mAudioLineDatas;

    private AudioListener mListener;
    /**
     * Used as the audio root when the constructor receives no AudioRecData.
     */
    private String audioDataRoot="default";

    /**
     * Copied into each AudioLineData.curIndex at bind time, so changing it forces all visible rows
     * to rebind.
     */
    private int curSelect = 0;

    /**
     * One shared instance is handed to every holder; it forwards the id first and then re-checks
     * overall completion.
     */
    private AudioLineListViewHolder.AudioRecordListener listener  =new AudioLineListViewHolder.AudioRecordListener() {
        @Override
        public void onRecorded(int id) {
            if(mListener!=null){
                mListener.onRecorded(id);
            }
            checkRecordFinish();
        }
    };

    public AudioLineListAdapter(Context context,List<AudioLineData> datas,AudioRecData audioRecData) {
        mLayoutInflater = LayoutInflater.from(context);
        mAudioLineDatas = datas;
        if(audioRecData!=null) {
            audioDataRoot = audioRecData.getTmpRoot();
        }
    }

    public void setListener(AudioListener listener){
        mListener = listener;
    }

    public boolean setDatas(List<AudioLineData> datas){
        boolean ret = false;
        // Compares references only, so passing the same list object after changing its contents
        // returns false and does not refresh the view.
        if(mAudioLineDatas!=datas){
            mAudioLineDatas = datas;
            this.notifyDataSetChanged();
            ret = true;
        }
        return ret ;
    }

    public void setCurSelect(int index){
        if(curSelect!=index){
            curSelect = index;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return (mAudioLineDatas!=null)?mAudioLineDatas.size():0;
    }

    @Override
    public Object getItem(int i) {
        return mAudioLineDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        AudioLineData data = (AudioLineData)getItem(i);
        // Falls back to the position when the element at that position is null.
        return (data!=null)?data.id:i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        AudioLineListViewHolder viewHolder = null;
        if(convertView==null){
            viewHolder = new AudioLineListViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.item_audio_line_list_adapter,viewGroup,false);
            convertView.setTag(viewHolder);
            viewHolder.onCreateView(convertView);
            viewHolder.setDataRoot(audioDataRoot);
            viewHolder.audioRecordListener = listener;
        }else{
            viewHolder = (AudioLineListViewHolder)convertView.getTag();
            viewHolder.onFinish();
        }
        AudioLineData lineData = (AudioLineData) getItem(i);
        lineData.curIndex = curSelect;
        lineData.index = i;
        viewHolder.onStart(lineData);
        return convertView;
    }

    /**
     * A null list gives false, and an empty list gives true because the loop has nothing to
     * reject. Null entries are skipped, and the first missing file returns false.
     */
    public boolean isFinishAll(){
        if(mAudioLineDatas==null){
            return false;
        }
        for(AudioLineData audioLineData:mAudioLineDatas){
            if(audioLineData!=null){
                File file = new File(audioLineData.getAudio(audioDataRoot));
                if (!file.exists()){
                    return false;
                }
            }
        }

        return mAudioLineDatas!=null;
    }

    public int getFinishState(){
        int finish = 0;
        if(mAudioLineDatas==null){
            return 0;
        }
        for(AudioLineData audioLineData:mAudioLineDatas){
            if(audioLineData!=null){
                File file = new File(audioLineData.getAudio(audioDataRoot));
                if (file.exists()){
                    finish++;
                }
            }
        }
        // Integer percentage of existing files. For example, 3 files out of 7 entries gives 300/7
        // = 42. Null entries count in the divisor but never in the numerator.
        return (mAudioLineDatas!=null && mAudioLineDatas.size()>0)?(finish*100/mAudioLineDatas.size()):0;
    }

    /**
     * The array is sized by getCount, and each path keeps its list position, so a null entry
     * leaves a null slot at its index.
     */
    public String[] getAudioFileAll(){
        String []path = new String[getCount()];
        int index = 0;
        for(AudioLineData audioLineData:mAudioLineDatas){
            if(audioLineData!=null){
                path[index] =audioLineData.getAudio(audioDataRoot);
            }
            index++;
        }
        return path;
    }

    /**
     * Called after every recording; the listener fires each time all files exist, not just the
     * first time.
     */
    public void checkRecordFinish(){
        if(isFinishAll()){
            if(mListener!=null){
                mListener.onRecordFinishAll();
            }
        }
    }

    public interface AudioListener{
        void onRecordFinishAll();
        void onRecorded(int id);
    }
}
