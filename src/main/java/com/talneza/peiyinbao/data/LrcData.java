/*
 * Holds lyric-style data: title, singer, album and a list of timed lines. sort reorders the stored
 * list in place by starttime, so setInfos must be called first.
 */
package com.talneza.peiyinbao.data;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LrcData {
    private String title;
    private String singer;
    private String album;
    
    private List<LrcLineData> infos;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public void setInfos(List<LrcLineData> infos) {
        this.infos = infos;
    }

    public List<LrcLineData> getInfos() {
        return infos;
    }

    public void sort(){
        Collections.sort(infos, new Comparator<LrcLineData>() {
            @Override
            public int compare(LrcLineData lhs, LrcLineData rhs) {
                // Negative when lhs starts earlier: 1500 vs 3000 gives -1500. Collections.sort is
                // stable, so lines with equal times keep their order.
                return lhs.starttime - rhs.starttime;
            }
        });
    }


}
