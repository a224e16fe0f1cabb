/*
 * Displays an insight background as two Ken Burns image views in a ViewSwitcher, crossfading
 * between them. setWtInsightBackground loads the hidden view with a sharp and a blurred image and
 * switches to it. It can first run a short scroll transition on the view being replaced.
 * Horizontal scroll gestures on the switcher shift the visible image, and scrollPanel and
 * setCutViewRegions also act only on the visible view.
 */
package com.belronor.wtinsight;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class WtInsightBackgroundView extends FrameLayout implements GestureDetector.OnGestureListener, View.OnTouchListener {
    private static final long SCROLL_PANEL_DURATION_MILLI = 100L;
    private static final long FADE_IN_MILLIS = 1000;
    private static final long FADE_OUT_MILLIS = 500;

    /**
     * Indexed by the switcher's displayed-child index, so kenburns_view1 and kenburns_view2 must
     * be its first and second children.
     */
    private final KenBurnsView[] kenburnViews = new KenBurnsView[2];
    private ViewSwitcher viewSwitcher;
    GestureDetector gestureDetector;

    public WtInsightBackgroundView(@NonNull Context context) {
        super(context);
        initialize();
    }

    public WtInsightBackgroundView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public WtInsightBackgroundView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.wt_insight_bg, this, true);
        viewSwitcher = findViewById(R.id.kenburns_switcher);
        // Set the duration to 1 second (1000 milliseconds)
        viewSwitcher.getInAnimation().setDuration(FADE_IN_MILLIS);
        viewSwitcher.getOutAnimation().setDuration(FADE_OUT_MILLIS);
        // The detector only observes: touches reach it through onTouch and onTouchEvent, and its
        // scroll callback pans the image.
        gestureDetector = new GestureDetector(viewSwitcher.getContext(), this);
        viewSwitcher.setOnTouchListener(this);
        kenburnViews[0] = findViewById(R.id.kenburns_view1);
        kenburnViews[1] = findViewById(R.id.kenburns_view2);
        for (KenBurnsView kenburnView : kenburnViews) {
            // Starts a transition on both views, including the one that is hidden at first.
            kenburnView.startNewTransition();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
        // Returns false so the touch is not consumed and other handlers still receive it.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        int displayChildIndex = viewSwitcher.getDisplayedChild();
        KenBurnsView bg = kenburnViews[displayChildIndex];
        bg.getTransitionGenerator();
        // Shifts the image only horizontally, by the gesture's distanceX; vertical movement is
        // ignored.
        bg.shiftViewPosition(distanceX, 0);
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    void setWtInsightBackground(@NonNull BitmapDrawable bgImage, @NonNull BitmapDrawable bgBlurredImage, Boolean scrollFwd) {
        if (scrollFwd != null) {
            // null skips the scroll; true or false picks the direction of the 100 ms transition on
            // the outgoing view.
            scrollPanel(scrollFwd, SCROLL_PANEL_DURATION_MILLI);
        }
        int displayChildIndex = viewSwitcher.getDisplayedChild();
        // Picks the hidden child: displayed 0 gives 1, and displayed 1 gives 0.
        int childIndex = (displayChildIndex + 1) % 2;
        KenBurnsView bg = kenburnViews[childIndex];
        // The reused view is released before it receives the new drawables.
        bg.release();
        bg.setBackground(bgBlurredImage);
        bg.setImageDrawable(bgImage);
        viewSwitcher.showNext();
    }

    public void scrollPanel(boolean scrollForward, long scrollDuration) {
        int displayChildIndex = viewSwitcher.getDisplayedChild();
        KenBurnsView bg = kenburnViews[displayChildIndex];
        // Cut regions are cleared before the transition, and only setCutViewRegions sets them
        // again.
        bg.clearCutViewRegions();
        bg.startNextTransition(scrollForward, scrollDuration);
    }

    public void setCutViewRegions(View topView, String cutViewId) {
        int displayChildIndex = viewSwitcher.getDisplayedChild();
        KenBurnsView bg = kenburnViews[displayChildIndex];
        // Only the currently displayed view receives the regions; the hidden one is left
        // unchanged.
        bg.setCutViewRegions(topView, cutViewId);
    }


}
