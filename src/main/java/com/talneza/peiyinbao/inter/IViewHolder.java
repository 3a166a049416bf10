package com.talneza.peiyinbao.inter;

import android.view.View;

/**
 * A list row's holder: binds its views once, then each data item it shows.
 */
public interface IViewHolder<T> {
    void onCreateView(View view);

    void onStart(T data);

    void onFinish();
}
