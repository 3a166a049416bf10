package com.talneza.peiyinbao;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talneza.peiyinbao.db.AudioDatabase;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts as a new install with the permissions granted: the app's singletons of an
 * earlier test in the same sandbox are dropped.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestCase {
    @Before
    public void newInstall() throws Exception {
        setStatic(AudioDatabase.class, "mAudioDB");
        setStatic(EventBus.class, "defaultInstance");
        App.appRoot = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Constance.PERMS_WRITE);
    }

    private static void setStatic(Class<?> c, String name) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** True when a shown view of the activity's window says text (Snackbars included). */
    protected static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
