/*
 * Shows a help screen whose layout the caller chooses: start puts the layout resource id into the
 * intent, and onCreate inflates it, falling back to help_audio_record_activity when no id was
 * passed.
 */
package com.talneza.peiyinbao;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 帮助界面：显示传入的布局
 */
public class HelpMainActivity extends BaseActiviy {
    private static final String EXTRA_LAYOUT_ID = "layout_id";

    public static void start(Context context, int layoutResId) {
        if (context != null) {
            Intent intent = new Intent(context, HelpMainActivity.class);
            intent.putExtra(EXTRA_LAYOUT_ID, layoutResId);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindow();
        setContentView(getIntent().getIntExtra(EXTRA_LAYOUT_ID, R.layout.help_audio_record_activity));
    }
}
