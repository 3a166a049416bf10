/*
 * Holds one saved recording plus the file paths derived from it under App.appRoot. The PCM,
 * temporary MP3 and WAV paths use id, while the final MP3 and LRC use name, so changing name
 * changes where isRecorded and the delete methods look. getTmpRoot creates its directory on the
 * first call and caches the path.
 */
package com.talneza.peiyinbao.data;

import com.talneza.peiyinbao.App;
import com.talneza.peiyinbao.utils.FileUtil;

import java.io.File;

public class AudioRecData {

    public int id;
    public int status;
    public String name;
    public String content;
    public String audio;
    public String date;
    public int totalTime = 0;

    private String tmpRoot = null;

    public String getAudio(){
        return App.appRoot + "/data/audio"+id+".pcm";
    }

    public String getLrc(){
        return App.appRoot + "/data/"+name+".lrc";
    }

    public String getMp3Tmp(){
        return App.appRoot + "/data/audio"+id+".mp3";
    }

    public String getMp3(){
        return App.appRoot + "/data/"+name+".mp3";
    }

    public String getWav(){
        return App.appRoot + "/data/audio"+id+".wav";
    }

    public String getTmpRoot(){
        if(tmpRoot==null) {
            tmpRoot = App.appRoot + "/temp/" + id;
            File file = new File(tmpRoot);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        return tmpRoot;
    }

    /**
     * Also overwrites audio with the PCM path. The result is true once that file exists.
     */
    public boolean isFinish(){
        audio = getAudio();
        File tmpFile = new File(audio);
        return tmpFile.exists();
    }

    /**
     * True only when both the name-based MP3 and the LRC exist.
     */
    public boolean isRecorded(){
        File tmpFile = new File(getMp3());
        if(tmpFile.exists()){
            File tmpFile2 = new File(getLrc());
            return tmpFile2.exists();
        }
        return false;
    }

    /**
     * Removes only the name-based MP3. deleteData also removes the LRC and the temp directory.
     */
    public void deleteAudio(){
        File tmpFile = new File(getMp3());
        FileUtil.delete(tmpFile);
    }

    public void deleteData(){
        File tmpFile = new File(getMp3());
        FileUtil.delete(tmpFile);
        File tmpFile2 = new File(getLrc());
        FileUtil.delete(tmpFile2);
        // getTmpRoot creates the directory if it is absent, just before it is deleted.
        File file = new File(getTmpRoot());
        FileUtil.delete(file);
    }
}
