/*
 * Holds one line of script text with its recording state and audio file name. The constructor
 * strips punctuation into contentNoP, which getAudio hashes into a file name and getRecordSpeed
 * counts as characters.
 */
package com.talneza.peiyinbao.data;

import com.talneza.peiyinbao.utils.MD5Util;

public class AudioLineData {

    public int id;
    public String content;
    public String contentNoP;
    public int timeMS;
    public int index;
    public int status = -1;
    public int curIndex = 0;

    public boolean isAlone = true;
    public boolean isPlaying = false;

    private boolean isRecording = false;
    private boolean isRecorded = false;

    public String audio;

    public AudioLineData() {
        isAlone = true;
        isRecorded = false;
    }
    
    public AudioLineData(int _id, String _content, String _audio){
        isAlone = true;
        isRecorded = false;

        id = _id;
        content = _content;
        audio = _audio;
        // Removes every Unicode punctuation character plus the listed ASCII and full-width symbols
        // and spaces. For example, "你好，世界!" becomes "你好世界".
        contentNoP = content.replaceAll("[\\p{P}+ ~$`^=|<>～｀＄＾＋＝｜＜＞￥×]","");
    }

    public void setRecording(boolean b){
        isRecording = b;
        // isRecorded latches: setRecording(false) leaves it true.
        if(true==isRecording){
            isRecorded = true;
        }
    }

    public boolean isRecording(){
        return isRecording;
    }

    /**
     * On the first call with audio null, the name is the MD5 of contentNoP, with id appended when
     * isAlone. Later calls reuse audio.
     */
    public String getAudio(String root){
        if(audio==null){
            audio = MD5Util.stringToMD5(isAlone ? contentNoP + id : contentNoP);
        }
        return root+"/"+audio+".bin";
    }

    public boolean isValid(){
        return index == curIndex;
    }

    /**
     * Characters per minute. For example, 12 characters over 3000 ms gives 12*1000/3000*60 = 240.
     * Durations under one second return 0.
     */
    public int getRecordSpeed(){
        return timeMS<1000 ? 0 : (int)(contentNoP.length()*1000.0/timeMS*60.0);
    }
}
