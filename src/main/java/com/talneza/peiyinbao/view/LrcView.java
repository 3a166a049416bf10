/*
 * Custom view that loads an LRC lyric file, keeps its timed lines in an LrcData and draws them
 * centred with the current line highlighted. setLrcPath parses the file into title, artist, album
 * and timed lines, sorts them and resets the position. update(ms) takes the playback time and
 * picks the current line, and onDraw shifts the list so that line sits at the vertical centre.
 * Nothing is drawn until a file has been set.
 */
package com.talneza.peiyinbao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.talneza.peiyinbao.R;
import com.talneza.peiyinbao.data.LrcData;
import com.talneza.peiyinbao.data.LrcLineData;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows an LRC file's lines, the one sung at the current time highlighted in the middle among its
 * neighbours.
 */
public class LrcView extends View {
    /**
     * Matches "[mm:ss.ff]" with any number of digits in each part; parseLine turns the fraction
     * into milliseconds.
     */
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)\\.(\\d+)\\]");
    /**
     * Info tags for title, artist and album.
     */
    private static final Pattern INFO_TAG = Pattern.compile("\\[(ti|ar|al):(.*)\\]");

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mLineHeight;
    private LrcData mLrcData;
    /**
     * Index of the line sung now, -1 before the first one.
     */
    int curLine = -1;

    public LrcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 18sp to pixels for this screen's density.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        mPaint.setTextSize(textSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(Color.GRAY);
        mCurPaint.set(mPaint);
        mCurPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        // Each line takes up twice the text size vertically.
        mLineHeight = textSize * 2;
    }

    public void setLrcPath(String path) {
        LrcData lrcData = new LrcData();
        List<LrcLineData> infos = new ArrayList<>();
        try {
            // A missing or unreadable file is only logged; whatever was parsed is still applied,
            // possibly an empty list.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                parseLine(line, lrcData, infos);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        lrcData.setInfos(infos);
        // update's forward scan relies on the lines being sorted by start time.
        lrcData.sort();
        mLrcData = lrcData;
        curLine = -1;
        invalidate();
    }

    /**
     * "[mm:ss.xx]text" or an info tag [ti:], [ar:], [al:].
     */
    private void parseLine(String line, LrcData lrcData, List<LrcLineData> infos) {
        // Trimming lets an info tag match despite surrounding spaces; time tags are matched on the
        // untrimmed line.
        Matcher info = INFO_TAG.matcher(line.trim());
        if (info.matches()) {
            String value = info.group(2);
            // Only ti, ar and al can match the pattern, so the default branch handles al.
            switch (info.group(1)) {
                case "ti":
                    lrcData.setTitle(value);
                    break;
                case "ar":
                    lrcData.setSinger(value);
                    break;
                default:
                    lrcData.setAlbum(value);
                    break;
            }
            return;
        }
        Matcher time = TIME_TAG.matcher(line);
        // lookingAt requires the tag at the start of the line but lets text follow it.
        if (time.lookingAt()) {
            // Pads or cuts the fraction to three digits, so "5" becomes 500 and "45" becomes 450.
            // For example, [01:02.45] gives 60000 + 2000 + 450 = 62450 ms.
            String fraction = (time.group(3) + "00").substring(0, 3);
            int starttime = Integer.parseInt(time.group(1)) * 60000 + Integer.parseInt(time.group(2)) * 1000
                    + Integer.parseInt(fraction);
            // Only the first time tag is read; the line's text is everything after it.
            infos.add(new LrcLineData(starttime, line.substring(time.end())));
        }
    }

    /**
     * Makes the line sung at ms the current one and redraws when it changed.
     */
    public void update(int ms) {
        if (mLrcData == null) {
            return;
        }
        // Linear scan that starts before the first line and advances while the next line starts at
        // or before ms. With starts 0, 2000 and 5000, ms 3000 gives index 1, and an ms before the
        // first start gives -1.
        int index = -1;
        List<LrcLineData> infos = mLrcData.getInfos();
        while (index + 1 < infos.size() && infos.get(index + 1).starttime <= ms) {
            index++;
        }
        // Redraws only when the line changes, because update is called again and again.
        if (index != curLine) {
            curLine = index;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLrcData == null) {
            return;
        }
        List<LrcLineData> infos = mLrcData.getInfos();
        float x = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        int center = Math.max(curLine, 0);
        for (int i = 0; i < infos.size(); i++) {
            float y = centerY + (i - center) * mLineHeight;
            // Only lines within one line height of the visible area are drawn.
            if (y > -mLineHeight && y < getHeight() + mLineHeight) {
                canvas.drawText(infos.get(i).strContent, x, y, i == curLine ? mCurPaint : mPaint);
            }
        }
    }
}
