/*
 * RecyclerView that hands its touch listener every event in onInterceptTouchEvent, so the listener
 * sees events before child views and its return value decides interception. A per-event flag,
 * reset in dispatchTouchEvent, lets the wrapped listener reuse the intercept result instead of
 * calling the listener twice for one event.
 */
package com.belronor.wtinsight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class WtInsightPager extends RecyclerView {

    private View.OnTouchListener onTouchListener;
    private boolean listenerCalledInIntercept;
    private boolean interceptResult;

    public WtInsightPager(@NonNull Context context) {
        super(context);
    }

    public WtInsightPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WtInsightPager(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        listenerCalledInIntercept = false;
        return super.dispatchTouchEvent(e);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Without a listener, normal RecyclerView interception applies.
        if (onTouchListener != null) {
            interceptResult = onTouchListener.onTouch(this, e);
            listenerCalledInIntercept = true;
            return interceptResult;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        onTouchListener = l;
        // The wrapper stops the caller's listener from running again when the view's own touch
        // dispatch follows interception for the same event.
        super.setOnTouchListener(l == null ? null
                : (v, ev) -> listenerCalledInIntercept ? interceptResult : l.onTouch(v, ev));
    }

}
