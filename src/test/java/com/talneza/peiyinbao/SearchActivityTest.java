/*
 * Checks the search screen opened from the launcher's menu, with the sample text and a second text
 * 拉大车 in the database, so two names share a prefix. search types the query into the SearchView,
 * taps the search label and idles the main looper, and the tests then read the result list, the
 * tips shown and the intent a tapped result starts.
 */
package com.talneza.peiyinbao;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.talneza.peiyinbao.data.AudioRecData;
import com.talneza.peiyinbao.db.AudioDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchActivityTest extends AppTestCase {
    private SearchActivity openSearch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AudioRecData rec = new AudioRecData();
        // No date is set here; the last check of the first test finds one after the tap.
        rec.name = "拉大车";
        rec.content = "一句";
        AudioDatabase.getDB(main).setRec(rec);
        shadowOf(main).clickMenuItem(R.id.action_search);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static void search(SearchActivity activity, String query) {
        ((SearchView) activity.findViewById(R.id.searchview)).setQuery(query, false);
        activity.findViewById(R.id.tv_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWordFindsTheTextsWhoseNamesHaveItAndTappingOneOpensIt() {
        SearchActivity activity = openSearch();
        ListView list = (ListView) activity.findViewById(R.id.lv_audios);

        search(activity, "拉大");
        // 拉大 is in both names.
        assertEquals(2, list.getAdapter().getCount());
        ((SearchView) activity.findViewById(R.id.searchview)).setQuery("", false);
        // Clearing the query empties the list without a tap on search.
        assertEquals(0, list.getAdapter().getCount());
        search(activity, "拉大");
        assertEquals(2, list.getAdapter().getCount());
        search(activity, "锯");
        // 锯 is only in the sample's name.
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The recorded sample opens the preview with its name in the extra name; the unrecorded
        // 拉大车 instead opens recording with audio_name.
        assertEquals("拉大锯", preview.getStringExtra("name"));

        search(activity, "车");
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("拉大车", shadowOf(activity).getNextStartedActivity().getStringExtra("audio_name"));
        assertNotNull(AudioDatabase.getDB(activity).getRec("拉大车").date);
    }

    @Test
    public void aWordNoNameHasFindsNothingAndAnEmptyQueryAsksForOne() {
        SearchActivity activity = openSearch();

        search(activity, "");
        // An empty query shows a tip instead of searching; a query no name contains shows another
        // tip and leaves the list empty.
        assertTrue(shows(activity, "请输入要搜索的内容"));

        search(activity, "没有的字");
        assertTrue(shows(activity, "没有搜索到任何结果"));
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv_audios)).getAdapter().getCount());
    }
}
