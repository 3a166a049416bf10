/*
 * Lists saved dubbing projects, showing each project's name, its content on one line, total
 * duration, date and a status label, and supports filtering by name substring. When a filter is
 * applied, the shown list is replaced by the matches, and the list that was shown before the first
 * filter is kept in preFilterDatas. clearTextFilter puts that list back. The status label is the
 * finished label when a project is recorded; otherwise it depends on status: 0, 100, or a
 * percentage.
 */
package com.talneza.peiyinbao.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.talneza.peiyinbao.R;
import com.talneza.peiyinbao.data.AudioRecData;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

public class AudioListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<AudioRecData> mAudioRDList;
    private Resources mResources;
    /**
     * Reused for duration strings; its buffer is cleared before each use.
     */
    private Formatter mFormatter = new Formatter();
    private NameFilter mNameFilter;
    class NameFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {//过滤
            FilterResults filterResults = new FilterResults();//实例化对象

            ArrayList<AudioRecData> filterList = new ArrayList<>();//接受过滤后的数据
            for (AudioRecData recData:AudioListAdapter.this.mAudioRDList){//进行遍历过滤

                if(recData.name.contains(charSequence)) {//进行对比
                    filterList.add(recData);//满足条件 添加
                }
            }
            filterResults.values=filterList;//传入数据
            filterResults.count=filterList.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {//修改数据 显示过滤结果

            // Saved only on the first filter, so repeated filtering keeps the original list for
            // clearTextFilter.
            if(AudioListAdapter.this.preFilterDatas==null) {
                AudioListAdapter.this.preFilterDatas = AudioListAdapter.this.mAudioRDList;
            }
            AudioListAdapter.this.mAudioRDList =(ArrayList<AudioRecData>) filterResults.values;//把过滤好的数据传入

            // With no matches, the adapter is invalidated instead of being refreshed.
            if(filterResults.count>0)
            {
                notifyDataSetChanged();
            }else{
                notifyDataSetInvalidated();
            }
        }
    }

    private List<AudioRecData> preFilterDatas = null;
    public AudioListAdapter(Context context, List<AudioRecData> list) {
        // With a null context nothing is set, so the list stays null and getCount returns 0.
        if(context!=null) {
            mInflater = LayoutInflater.from(context);
            mAudioRDList = list;
            mResources = context.getResources();
        }
    }

    public void setDatas(List<AudioRecData> datas){
        // Compares references only; changes made to the same list object are not picked up here.
        if(mAudioRDList!=datas ){
            mAudioRDList = datas;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return (mAudioRDList!=null)?mAudioRDList.size():0;
    }

    @Override
    public Object getItem(int i) {
        return mAudioRDList.get(i);
    }

    @Override
    public long getItemId(int i) {
        AudioRecData ard = mAudioRDList.get(i);
        return (ard!=null)?ard.id:i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        AudioViewHolder viewHolder = null;
        if(convertView == null){
            viewHolder = new AudioViewHolder();
            convertView = mInflater.inflate(R.layout.item_audio_list_adapter,viewGroup,false);
            convertView.setTag(viewHolder);

            viewHolder.tvName = convertView.findViewById(R.id.tv_name);
            viewHolder.tvContent = convertView.findViewById(R.id.tv_content);
            viewHolder.tvFinishFlg = convertView.findViewById(R.id.tv_finish_flg);
            viewHolder.tvTotaltime = convertView.findViewById(R.id.tv_totaltime);
            viewHolder.tvDate = convertView.findViewById(R.id.tv_date);
        }else{
            viewHolder = (AudioViewHolder) convertView.getTag();
        }
        AudioRecData ard = (AudioRecData) getItem(i);
        if(ard!=null){
            if(viewHolder.tvName!=null) {
                viewHolder.tvName.setText(ard.name);
            }
            if(viewHolder.tvContent!=null){
                // Line breaks become two spaces so the content fits on a single line.
                viewHolder.tvContent.setText(ard.content.replace("\n","  "));
            }
            if(viewHolder.tvTotaltime!=null){
                viewHolder.tvTotaltime.setText(toTimeString(ard.totalTime));
            }
            if(viewHolder.tvDate!=null){
                // A date is shown only when it has more than 10 characters, and then only its
                // first 10 characters appear.
                if(!TextUtils.isEmpty(ard.date) && ard.date.length()>10) {
                    String dateStr = "日期：" + ard.date.substring(0, 10);
                    viewHolder.tvDate.setText(dateStr);
                    viewHolder.tvDate.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.tvDate.setVisibility(View.GONE);
                }
            }
            if(viewHolder.tvFinishFlg!=null){
                if(ard.isRecorded()){
                    viewHolder.tvFinishFlg.setText("已完成");
                    viewHolder.tvFinishFlg.setEnabled(true);
                    viewHolder.tvFinishFlg.setTextColor(mResources.getColor(R.color.colorFlgFinished));
                }else{
                    // Unrecorded projects map status 0 and 100 to fixed labels; any other value is
                    // shown as a percentage, so 42 gives "已配42%".
                    if(ard.status==0){
                        viewHolder.tvFinishFlg.setText("未配音");
                    }else if(ard.status==100){
                        viewHolder.tvFinishFlg.setText("未合成");
                    }else{
                        viewHolder.tvFinishFlg.setText("已配"+ard.status+"%");
                    }
                    viewHolder.tvFinishFlg.setEnabled(false);
                    viewHolder.tvFinishFlg.setTextColor(mResources.getColor(R.color.colorFlgNotFinish));
                }
            }
        }
        return convertView;
    }

    static class AudioViewHolder{
        TextView tvName;
        TextView tvContent;
        TextView tvFinishFlg;
        TextView tvTotaltime;
        TextView tvDate;
    }

    /**
     * Milliseconds to minutes and seconds, dropping the fraction. For example, 125000 gives min 2,
     * sec 5, shown as "时长：02:05".
     */
    private String toTimeString(int time){
        int min = time/1000/60;
        int sec = (time%(60*1000))/1000;
        StringBuilder timeBuilder = (StringBuilder) mFormatter.out();
        if(timeBuilder!=null)timeBuilder.setLength(0);
        return mFormatter.format("时长：%02d:%02d",min,sec).toString();
    }

    /**
     * Does nothing if no filter has been applied since the last clear.
     */
    public void clearTextFilter(){
        if(preFilterDatas!=null) {
            mAudioRDList = preFilterDatas;
            preFilterDatas = null;
            notifyDataSetChanged();
        }
    }

    /**
     * Created lazily and reused, so filter calls share one NameFilter.
     */
    public Filter getFilter(){
        if(mNameFilter==null){
            mNameFilter = new NameFilter();
        }
        return mNameFilter;
    }
}
