/*
 * One timed text line: a start time and its content, ordered by starttime in LrcData.
 */
package com.talneza.peiyinbao.data;

public class LrcLineData {
    
    public int starttime;
    public String strContent;

    public LrcLineData(int _starttime, String _strContent) {
        starttime = _starttime;
        strContent = _strContent;
    }
}
