/*
 * Checks the launcher's list of texts: what the first start creates, reloads on an EventBus event,
 * the empty state after refused storage permissions, where a tapped row leads, deletion by long
 * press, and the three menu items. launch idles the main looper after setup, so work posted during
 * start-up has finished before any assertion. Records are written straight into AudioDatabase
 * where a test needs a second text; the list only shows them after the add event is posted.
 */
package com.talneza.peiyinbao;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.talneza.peiyinbao.data.AudioRecData;
import com.talneza.peiyinbao.data.EventData;
import com.talneza.peiyinbao.db.AudioDatabase;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {
    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.lv_audios);
    }

    /**
     * No take files exist for this name, so the record counts as not recorded and a tap opens the
     * recording screen.
     */
    private static AudioRecData newText(String name) {
        AudioRecData rec = new AudioRecData();
        rec.name = name;
        rec.content = "一句\n两句";
        rec.date = "2027-01-01 00:00:00";
        return rec;
    }

    @Test
    public void firstStartMakesTheWorkFolderWithTheSampleAndListsIt() {
        MainActivity activity = launch();

        // App.appRoot starts null in every test, so this proves the start created the work folder.
        assertTrue(new File(App.appRoot).isDirectory());
        assertTrue(new File(App.getDataRoot(), "拉大锯.mp3").isFile());
        assertTrue(new File(App.getDataRoot(), "拉大锯.lrc").isFile());
        // The sample's files carry the text's name; no demo.mp3 is left in the data folder.
        assertFalse(new File(App.getDataRoot(), "demo.mp3").exists());
        ListView list = list(activity);
        assertEquals(1, list.getAdapter().getCount());
        AudioRecData sample = (AudioRecData) list.getAdapter().getItem(0);
        assertEquals("拉大锯", sample.name);
        // The sample counts as recorded, and its row shows the finished flag 已完成.
        assertTrue(sample.isRecorded());
        assertTrue(shows(activity, "已完成"));
    }

    @Test
    public void anAddedTextEventReloadsTheList() {
        MainActivity activity = launch();
        // Writing to the database alone changes nothing on screen; the list reloads only when the
        // event below arrives.
        AudioDatabase.getDB(activity).setRec(newText("新的"));

        // The default bus is reset by newInstall, so this instance is the one the launcher
        // registered with; the idle runs any delivery posted to the main thread.
        EventBus.getDefault().post(new EventData(EventData.EVENT_ADD_AUDIO_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list(activity).getAdapter().getCount());
        // The new text is row 0, ahead of the sample.
        assertEquals("新的", ((AudioRecData) list(activity).getAdapter().getItem(0)).name);
    }

    @Test
    public void refusedPermissionsShowTheTipAndLoadNothing() {
        // Denied before launch, so the start asks for them, and the request code shows which
        // request was made.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Constance.PERMS_WRITE);
        MainActivity activity = launch();
        assertEquals(Constance.WRITE_PERMISSION_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The refusal is delivered by calling the callback directly, with both results denied.
        activity.onRequestPermissionsResult(Constance.WRITE_PERMISSION_CODE, Constance.PERMS_WRITE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shows(activity, Constance.WRITE_PERMISSION_TIP));
        // With no grant, no work folder is set and nothing is loaded.
        assertNull(App.appRoot);
        assertEquals(0, list(activity).getAdapter().getCount());
    }

    @Test
    public void tappingATextOpensPreviewWhenRecordedElseRecording() {
        MainActivity activity = launch();
        AudioDatabase.getDB(activity).setRec(newText("新的"));
        EventBus.getDefault().post(new EventData(EventData.EVENT_ADD_AUDIO_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = list(activity);

        // Row 0 is the unrecorded new text and opens recording with its name in audio_name; row 1
        // is the recorded sample and opens preview with the path of its MP3.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent record = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioRecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("新的", record.getStringExtra("audio_name"));

        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // Both sides go through File so that path separators are normalised the same way before
        // comparing.
        assertEquals(new File(App.getDataRoot(), "拉大锯.mp3").getPath(), new File(preview.getStringExtra("mp3_path")).getPath());
    }

    @Test
    public void aConfirmedLongPressDeletesTheTextAndItsFiles() {
        MainActivity activity = launch();
        ListView list = list(activity);
        File mp3 = new File(App.getDataRoot(), "拉大锯.mp3");

        // The long-click listener is called directly; the idle lets the confirmation dialog show
        // before its confirm button is tapped.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, list.getAdapter().getCount());
        assertNull(AudioDatabase.getDB(activity).getRec("拉大锯"));
        // Deleting removes the list row, the database record and the sample's MP3 file.
        assertFalse(mp3.exists());
    }

    @Test
    public void theMenuOpensSearchNewTextAndUpdate() {
        MainActivity activity = launch();
        // Parallel arrays: menu item i must start opened[i]; each getNextStartedActivity consumes
        // one intent, so every check sees only its own tap.
        String[] opened = {SearchActivity.class.getName(), ContenEditActivity.class.getName(), AppUpdateActivity.class.getName()};
        int[] items = {R.id.action_search, R.id.action_add, R.id.action_update};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(opened[i], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
