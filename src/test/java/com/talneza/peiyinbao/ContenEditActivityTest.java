/*
 * Drives the text editor from both screens that open it, under Robolectric: the launcher's add
 * item and the recording screen's edit item each start a ContenEditActivity, which the helpers
 * build from the started intent, fill in and save. The tests then check the saved database record,
 * the result code and what the calling screen shows afterwards. open and save each idle the main
 * looper, so posted work and started activities are in place before any assertion runs.
 */
package com.talneza.peiyinbao;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.peiyinbao.data.AudioRecData;
import com.talneza.peiyinbao.db.AudioDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContenEditActivityTest extends AppTestCase {
    /**
     * Takes the next intent started from the given activity, so it must be called right after the
     * tap that started it; it fails if the intent names another class, and it consumes the intent.
     */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void save(ContenEditActivity edit, String name, String content) {
        ((EditText) edit.findViewById(R.id.et_name)).setText(name);
        ((EditText) edit.findViewById(R.id.et_content)).setText(content);
        // Tapping the save item runs the screen's own checks; on an empty field it shows a tip and
        // stays open.
        shadowOf(edit).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewTextIsSavedAndReachesTheLaunchersList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_add);
        ContenEditActivity edit = open(main, ContenEditActivity.class);

        save(edit, "小兔子", "小白兔，白又白\n两只耳朵竖起来");

        assertTrue(edit.isFinishing());
        // Result code 1 is what a successful save reports; the recording screen is fed the same
        // code later on.
        assertEquals(1, shadowOf(edit).getResultCode());
        AudioRecData rec = AudioDatabase.getDB(edit).getRec("小兔子");
        assertEquals("小白兔，白又白\n两只耳朵竖起来", rec.content);
        assertEquals(0, rec.status);
        ListView list = (ListView) main.findViewById(R.id.lv_audios);
        // Two rows: the new text plus the sample text that the first start adds.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void anEditedTextReloadsTheRecordScreensLinesAndHelpOpens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AudioRecordActivity.start(main, "拉大锯");
        AudioRecordActivity record = open(main, AudioRecordActivity.class);
        ListView lines = (ListView) record.findViewById(R.id.lv_records);
        // After the edit below the count drops from 6 to 4, which proves the rows are rebuilt from
        // the saved content and not kept.
        assertEquals(5 + 1, lines.getAdapter().getCount());

        shadowOf(record).clickMenuItem(R.id.action_edit);
        // The for-result intent is peeked before open consumes it, because receiveResult needs
        // that exact intent to route the result back.
        Intent forResult = shadowOf(record).peekNextStartedActivityForResult().intent;
        ContenEditActivity edit = open(record, ContenEditActivity.class);
        EditText name = (EditText) edit.findViewById(R.id.et_name);
        assertEquals("拉大锯", name.getText().toString());
        // Opened from the recording screen, the name arrives filled in and disabled, so only the
        // content can change.
        assertFalse(name.isEnabled());
        save(edit, "拉大锯", "拉大锯，扯大锯\n姥姥家唱大戏");
        assertEquals(1, shadowOf(edit).getResultCode());

        // Delivers code 1 as the finished editor would; the idle lets the resulting reload run.
        shadowOf(record).receiveResult(forResult, 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3 + 1, lines.getAdapter().getCount());
        assertTrue(shows(record, "姥姥家唱大戏"));

        shadowOf(record).clickMenuItem(R.id.aciton_help);
        HelpMainActivity help = open(record, HelpMainActivity.class);
        // The help screen's content view holds a TextView as its first child, and its text begins
        // with the how-to heading.
        TextView text = (TextView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("如何配音"));
    }

    @Test
    public void anEmptyNameOrContentSavesNothing() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The editor is built here with no intent, after the launcher has been set up as in the
        // other tests.
        ContenEditActivity edit = Robolectric.buildActivity(ContenEditActivity.class).setup().get();

        // A name of one space counts as empty, so the name check trims before testing.
        save(edit, " ", "一句");
        assertTrue(shows(edit, "请输入名称"));
        save(edit, "空的", "");
        assertTrue(shows(edit, "请输入内容"));

        // Neither attempt finishes the screen or stores a record.
        assertFalse(edit.isFinishing());
        assertNull(AudioDatabase.getDB(edit).getRec("空的"));
    }
}
