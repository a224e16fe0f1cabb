/*
 * Runs a paged weather tour inside one FrameLayout: an intro view covers the pages while data
 * loads, a horizontal RecyclerView shows one page per item (a page may also have a child item), a
 * second RecyclerView shows one progress bar per page, and an outro view closes the tour.
 * refresh() picks the items, sets up the data fetcher and restarts the init stage machine (NONE,
 * LOADING_DATA, PERSONALIZING, LETS_GO, HIDE_INTRO, READY). The fetcher and personalizer
 * callbacks, delayed main-thread messages and the intro fade move that machine forward. Touches
 * become WtGesture objects that are performed 200 ms later on uiThreadHandler. Page finishes
 * scroll the pager or show the outro, and progress is reported to a Delegate and to a private
 * EventBus that feeds WtInsightEventsTracker.
 */
package com.belronor.wtinsight;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class WxWtInsightWidget extends FrameLayout implements LifecycleObserver {

    private static final String TAG = WxWtInsightWidget.class.getSimpleName();
    private static final int ALLOW_AD_FROM_ITEM_POSITION = 1;

    /**
     * Message codes for uiThreadHandler. Each code is one more than the one before it, so
     * MSG_PROCESS_GESTURE, MSG_LETS_GO, MSG_FAILED_LOAD_DATA and MSG_OUTRO_FINISHED are 1, 2, 3
     * and 4.
     */
    private static final int MSG_PROCESS_GESTURE = 1;
    /**
     * A detected gesture is performed this long after detection. scheduleGestureProcessing first
     * removes any pending gesture, so a burst of onScroll calls within 200 ms ends in one swipe,
     * taken from the last call.
     */
    private static final long MSG_PROCESS_GESTURE_DELAY_MILLIS = 200L;
    private static final int MSG_LETS_GO = MSG_PROCESS_GESTURE + 1;
    /**
     * Time between entering LETS_GO and moving on to HIDE_INTRO, which starts the intro fade-out.
     */
    private static final long MSG_LETS_GO_DELAY_MILLIS = 1000L;
    private static final int MSG_FAILED_LOAD_DATA = MSG_LETS_GO + 1;
    private static final int MSG_OUTRO_FINISHED = MSG_FAILED_LOAD_DATA + 1;

    /**
     * Timeout for LOADING_DATA. The fetch listener and stopWtInsightTraversing both remove the
     * pending message, so it only fires if neither runs within 30 000 ms.
     */
    private static final long MSG_WAIT_FOR_LOAD_MILLIS = 30L * 1000L;
    /**
     * How long a page pauses when a tap lands in the middle zone and the page holder does not
     * consume it.
     */
    private static final long ON_TAP_WT_INSIGHT_PAUSE_MILLIS = 2000L;

    /**
     * Duration of every intro and outro alpha fade: intro fade-out, outro fade-in and outro
     * fade-out on a backward swipe.
     */
    private static final long INTRO_OUTRO_TRANSITION_DURATION_MILLIS = 2000L;

    /**
     * Duration of the AnimatorSet that fades progress bars when switching between a page's main
     * item and its child item.
     */
    private static final long SHOW_HIDE_CHILD_PROGRESS_ANIMATION_DURATION_MILLIS = 700L;
    /**
     * Alpha given to every main progress bar while a child item is shown. swipeWtInsightToMainItem
     * animates the bars from this value back to 1.
     */
    static final float INACTIVE_ITEM_PROGRESS_BAR_ALPHA = 0.4f;

    /**
     * Duration of the close button fade-in and fade-out.
     */
    private static final long FADE_IN_FADE_OUT_CLOSE_BUTTON_DURATION = 200L;

    /**
     * Delay passed to resumeAfter when a long press ends. The page stays paused for this long
     * after the finger lifts.
     */
    private static final long ON_LONG_PRESS_UP_WT_INSIGHT_RESUME_DELAY_MILLIS = 2000L;

    /**
     * Item order for Monday to Wednesday and for Sunday from 10:00: the seven-day item comes
     * before the weekend item.
     */
    private static final WxWtInsightCategory[] MON_WED_WT_INSIGHT = new WxWtInsightCategory[] {
            WxWtInsightCategory.CURRENTS,
            WxWtInsightCategory.HOURLY,
            WxWtInsightCategory.DAY_PARTS,
            WxWtInsightCategory.SEVEN_DAY,
            WxWtInsightCategory.WEEKEND
    };

    private static WxWtInsightCategory[] getMonWedWtInsight() {
        return MON_WED_WT_INSIGHT;
    }

    /**
     * Item order for Thursday to Saturday and for Sunday before 10:00: the weekend item comes
     * before the seven-day item. Only the last two entries differ from MON_WED_WT_INSIGHT.
     */
    private static final WxWtInsightCategory[] THU_SUN_WT_INSIGHT = new WxWtInsightCategory[] {
            WxWtInsightCategory.CURRENTS,
            WxWtInsightCategory.HOURLY,
            WxWtInsightCategory.DAY_PARTS,
            WxWtInsightCategory.WEEKEND,
            WxWtInsightCategory.SEVEN_DAY
    };

    private static WxWtInsightCategory[] getThuSunWtInsight() {
        return THU_SUN_WT_INSIGHT;
    }

    /**
     * Chooses the default order from the device clock, using Calendar.getInstance() and so the
     * default time zone. On Sunday the hour decides. At 09:59 HOUR_OF_DAY is 9, so the Thursday to
     * Sunday order is used. At 10:00 it is 10, so the Monday to Wednesday order is used. Any other
     * DAY_OF_WEEK value falls back to every category in declaration order. The shared static
     * arrays are returned, not copies.
     */
    @NonNull
    private static WxWtInsightCategory[] getWtInsightForCurrentDay() {
        final Calendar calendar = Calendar.getInstance();
        final int day = calendar.get(Calendar.DAY_OF_WEEK);
        switch (day) {
            case Calendar.MONDAY:
            case Calendar.TUESDAY:
            case Calendar.WEDNESDAY:
                return getMonWedWtInsight();
            case Calendar.THURSDAY:
            case Calendar.FRIDAY:
            case Calendar.SATURDAY:
                return getThuSunWtInsight();

            case Calendar.SUNDAY:
                final int hour = calendar.get(Calendar.HOUR_OF_DAY);
                if (10 <= hour) {
                    return getMonWedWtInsight();
                } else {
                    return getThuSunWtInsight();
                }
            default:
                return WxWtInsightCategory.values();
        }
    }

    private WtInsightAlertDetailsView alertDetailsView;

    private FrameLayout introOutroHolder;

    private RecyclerView wtInsightProgress;
    private LinearLayoutManager wtInsightProgressLayoutManager;
    private WtInsightProgressAdapter wtInsightProgressAdapter;
    private int wtInsightItemProgressIndicatorWidth;

    private RecyclerView wtInsightPager;
    private LinearLayoutManager wtInsightPagerLayoutManager;
    private WtInsightAdapter wtInsightAdapter;
    private WtInsightBackgroundView backgroundView;

    private View closeWtInsightBtn;

    private ViewGroup wtInsightItemHolderNavPanel;
    private ImageView wtInsightItemHolderNavArrow;
    private TextView wtInsightItemHolderNavDestination;
    private WtInsightAd wtInsightAd;
    private FrameLayout wtInsightAdHolder;

    /**
     * Starts false and is set true only when a forward page change lays out its new page. Until
     * the first forward scroll, showOrHideAdForCurrentViewHolder therefore always hides the ad.
     */
    private boolean showAd = false;

    /**
     * While alert details are open, a click only clears the flag and fades the button out.
     * Otherwise the tour is marked closed, all pending work is stopped, and the delegate is told
     * the tour finished with no error.
     */
    private final View.OnClickListener closeWtInsightOnClickListener = v -> {
        if (isAlertDetailsShown()) {
            alertDetailsShown = false;
            hideCloseWtInsightButton();
        } else {
            ALog.d.tagFmt(TAG, "close wtInsight");
            wtInsightClosed = true;
            stopWtInsightTraversing();
            notifyWtInsightFinished(null);
        }
    };

    /**
     * Added by scrollWtInsightForward just before smoothScrollToPosition, and removes itself on
     * its first onScrolled call. The page-change work therefore runs once per forward scroll, at
     * its first scroll step, not when the scroll settles.
     */
    private final RecyclerView.OnScrollListener scrollWtInsightForwardPositionChangeListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            wtInsightPager.removeOnScrollListener(scrollWtInsightForwardPositionChangeListener);
            // While scrolling forward, the entering page is the last one partly visible. Position
            // 2 scrolling to 3 reads 3 as soon as page 3 appears.
            wtInsightPosition = wtInsightPagerLayoutManager.findLastVisibleItemPosition();
            ALog.d.tagFmt(TAG, "scrollWtInsightForwardPositionChangeListener.onScrolled :: wtInsightPosition = %d", wtInsightPosition);

            trackWtInsightMainSequenceTransition("forward"); // item being entered (swipe forward - swipe left)

            final WtInsightItemHolder currentItemViewHolder = getCurrentWtInsightItemHolder();
            if (currentItemViewHolder.hasChild()) {
                showWtInsightItemHolderNavToChildWtInsightItemPanel(currentItemViewHolder);
            } else {
                hideWtInsightItemHolderNavPanel();
            }
            currentItemViewHolder.start();
            // Waits for the next global layout, so the holder's views are measured before canFitAd
            // is asked. The listener removes itself and runs only once.
            currentItemViewHolder.itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    currentItemViewHolder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The first forward page change turns ads on for the rest of the widget's
                    // life. The field is never set back to false.
                    showAd = true;
                    showOrHideAdForCurrentViewHolder(currentItemViewHolder);
                }
            });
            // true asks the background view for a transition. The backward listener passes false
            // and the first page passes null.
            setBackgroundImages(true);
        }
    };

    /**
     * Mirror of the forward listener for smoothScrollToPosition toward a lower index. The entering
     * page is the first visible one, and it is rewound to its beginning before it starts. This
     * path never turns showAd on.
     */
    private final RecyclerView.OnScrollListener scrollWtInsightBackwardPositionChangeListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            wtInsightPager.removeOnScrollListener(scrollWtInsightBackwardPositionChangeListener);
            wtInsightPosition = wtInsightPagerLayoutManager.findFirstVisibleItemPosition();
            ALog.d.tagFmt(TAG, "scrollWtInsightBackwardPositionChangeListener.onScrolled :: wtInsightPosition = %d", wtInsightPosition);

            trackWtInsightMainSequenceTransition("backward"); // item being entered (swipe backward - swipe right)

            final WtInsightItemHolder currentItemViewHolder = getCurrentWtInsightItemHolder();
            if (currentItemViewHolder.hasChild()) {
                showWtInsightItemHolderNavToChildWtInsightItemPanel(currentItemViewHolder);
            } else {
                hideWtInsightItemHolderNavPanel();
            }
            currentItemViewHolder.rewindToBeginning();
            currentItemViewHolder.start();
            currentItemViewHolder.itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    currentItemViewHolder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    showOrHideAdForCurrentViewHolder(currentItemViewHolder);
                }
            });
            setBackgroundImages(false);
        }
    };

    /**
     * Required before the widget is attached, refreshed or saved. NONE-stage handling, refresh()
     * and ThisState all read it through getLocation().
     */
    private WxLocation location;

    private WxLanguage language = C.DEFAULT_LANGUAGE;
    private WxUnit units = C.DEFAULT_MEASUREMENT_UNITS;

    /**
     * Pending item list written by setWtInsightItems. refresh() moves it into wtInsightItems and
     * empties it, so the next refresh picks the order by weekday again unless items are set in
     * between.
     */
    private final List<WtInsightItem> newWtInsightItems = new ArrayList<>();
    /**
     * Items of the running tour. The fetcher and the personalizer are set up from this list.
     */
    private final List<WtInsightItem> wtInsightItems = new ArrayList<>();
    /**
     * Personalized tour that supplies page count, items, states and backgrounds. It is null until
     * personalization finishes or a saved state is restored. The widget's synchronized accessors
     * read it.
     */
    private WtInsight wtInsight;
    /**
     * Adapter position of the page being shown. The scroll listeners update it, refresh() sets it
     * to 0, and restore sets it to the saved value.
     */
    private int wtInsightPosition;

    // states
    private boolean alertDetailsShown = false;

    /**
     * Set by the close button. Cleared by refresh() and by every scheduled gesture. While set, an
     * early item finish reports the tour finished.
     */
    private boolean wtInsightClosed;

    /**
     * Error passed to the delegate when the OUTRO item finishes. The load timeout sets it. The
     * outro timer clears it before reporting, so a normal end reports null.
     */
    private WxWorksInitializationException initException = null;
    /**
     * Start time of the last tour whose summary was reported. notifyWtInsightFinished can run more
     * than once for one tour, for example from the close button and then from the outro timer, but
     * the summary and the finish analytics event go out once per start time.
     */
    private long lastNotifyStartTimeMilli = 0;

    @SuppressWarnings("Convert2Lambda")
    private final Handler uiThreadHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            boolean handled = false;
            switch (msg.what) {
                case MSG_PROCESS_GESTURE:
                    final WtGesture gesture = (WtGesture) msg.obj;
                    gesture.perform(WxWtInsightWidget.this);
                    // Remembered so the pager touch listener can turn the ACTION_UP that ends a
                    // long press into a LongPressUpGesture.
                    lastProcessedGesture = gesture;

                    handled = true;
                    break;
                case MSG_LETS_GO:
                    // One second after LETS_GO this moves to HIDE_INTRO and starts the intro fade.
                    setNextWtInsightInitStage();
                    performWtInsightInitStage();
                    handled = true;
                    break;
                // Fires MSG_WAIT_FOR_LOAD_MILLIS (30 000 ms) after LOADING_DATA begins, unless
                // onFetchCompleted or stopWtInsightTraversing removes it first. The delegate then
                // gets the timeout exception through the OUTRO path, and the intro shows the
                // failure.
                case MSG_FAILED_LOAD_DATA:
                    initException = new WxWorksInitializationException("Data load timed out");
                    ALog.e.tagMsg(WxWtInsightWidget.this, initException);
                    onWtInsightItemFinished(WtInsightItem.OUTRO, true);
                    showLoadFailure();
                    handled = true;
                    break;
                case MSG_OUTRO_FINISHED:
                    // Clearing the error first means a tour that reached the outro after a timeout
                    // is reported without an exception.
                    initException = null;
                    onWtInsightItemFinished(WtInsightItem.OUTRO, false);
                    handled = true;
                    break;
                default:
                    // intentionally empty
            }
            return handled;
        }
    });

    /**
     * Keeps the page holder and the close button in step with the alert details panel. Collapsing
     * gives the holder back the context value, clears alertDetailsShown so gestures work again,
     * and fades the close button in.
     */
    private final WtInsightAlertDetailsView.AlertDetailsViewListener alertDetailsViewListener = new WtInsightAlertDetailsView.AlertDetailsViewListener() {
        @Override
        public void onDetailsExpanded() {
            getCurrentWtInsightItemHolder().onAlertDetailsShown();
        }

        @Override
        public void onDetailsCollapsed(int context) {
            final WtInsightItemHolder itemHolder = getCurrentWtInsightItemHolder();
            itemHolder.onAlertDetailsHidden(context);
            alertDetailsShown = false;
            showCloseWtInsightButton();
        }

        @Override
        public void onCloseButtonClicked() {
            alertDetailsView.hideDetails();
        }
    };

    /**
     * The current page holder sees each touch first and can consume it. Otherwise an ACTION_UP
     * following a performed long press becomes a LongPressUpGesture, and every other event goes to
     * the gesture detector. The listener always returns true, so the RecyclerView never handles
     * the touch itself and pages only move through smoothScrollToPosition.
     */
    private final View.OnTouchListener wtInsightPagerTouchListener = new View.OnTouchListener() {
        final String tag = TAG + ".wtInsightPagerTouchListener";

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            final WtInsightItemHolder itemHolder = getCurrentWtInsightItemHolder();
            if (itemHolder.onTouchEvent(event)) {
                return true;
            }
            // handle the end of long press
            if (lastProcessedGesture instanceof LongPressGesture && event.getAction() == MotionEvent.ACTION_UP) {
                ALog.d.tagFmt(tag, "onTouch :: event = %s; processing end of long press", event);

                scheduleGestureProcessing(new LongPressUpGesture());
            } else {
                ALog.d.tagFmt(tag, "onTouch :: event = %s", event);
                gestureDetector.onTouchEvent(event);
            }
            return true;
        }
    };

    /**
     * Held so stopWtInsightTraversing can cancel fades that are still running. Each end listener
     * sets its field back to null.
     */
    private Animator introAnimator;
    private Animator outroAnimator;

    /**
     * Fades progress bars between main and child items. A new switch cancels the running one
     * before building its own.
     */
    private AnimatorSet progressBarAnimator;

    @SuppressWarnings("UnusedAssignment")
    private final View.OnTouchListener introOutroHolderOnTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean handled = false;
            if (isShowingIntro()) {
                handled = true;
            } else if (isShowingOutro()) {
                gestureDetector.onTouchEvent(event);
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Turns raw touches into WtGesture objects and schedules them. It is built during field
     * initialization, after the FrameLayout constructor has set the context. A drag of 300 px left
     * and 20 px up gives SwipeGesture(-300, -20), which swipes forward. A tap keeps the raw screen
     * coordinates.
     */
    private final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
        final String tag = TAG + ".gestureDetector";

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            ALog.d.tagFmt(tag, "onSingleTapConfirmed :: e = %s", e);

            scheduleGestureProcessing(new TapGesture((int) e.getRawX(), (int) e.getRawY()));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            ALog.d.tagFmt(tag, "onFling :: e1 = %s, e2 = %s, velocityX = %f, velocityY = %f", e1, e2, velocityX, velocityY);
            scheduleGestureProcessing(new SwipeGesture(e2.getX() - e1.getX(), e2.getY() - e1.getY()));
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            ALog.d.tagFmt(tag, "onScroll :: e1 = %s, e2 = %s, distanceX = %f, distanceY = %f", e1, e2, distanceX, distanceY);
            scheduleGestureProcessing(new SwipeGesture(e2.getX() - e1.getX(), e2.getY() - e1.getY()));
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press over the outro would pause a page that is not visible, so it is
            // dropped.
            if (isShowingOutro()) {
                ALog.d.tagFmt(tag, "onLongPress :: e = %s; skipping, showing outro", e);
                return;
            }

            ALog.d.tagFmt(tag, "onLongPress :: e = %s", e);
            scheduleGestureProcessing(new LongPressGesture());
        }
    });

    /**
     * The fetcher is set up with items, location, language and units in refresh() or restore. The
     * personalizer then reads the fetched data from it to build wtInsight.
     */
    private final WtInsightDataFetcher dataFetcher = new WtInsightDataFetcher();
    private final WtInsightPersonalizer personalizer = new WtInsightPersonalizer();

    /**
     * Current step of the init sequence. setNextWtInsightInitStage advances it and
     * performWtInsightInitStage acts on it.
     */
    private WtInsightInitStage initStage = WtInsightInitStage.NONE;

    /**
     * Ends the load step. The timeout message is removed first. An error stops the tour, reports
     * the throwable to the delegate and shows the failure on the intro. A success advances only
     * while the stage is still LOADING_DATA, so a completion that arrives after a restart or a
     * restore does nothing.
     */
    private final WtInsightDataFetcher.OnFetchCompletedListener wtInsightDataFetchListener = new WtInsightDataFetcher.OnFetchCompletedListener() {
        @Override
        public void onFetchCompleted(Throwable throwable) {
            ALog.d.tagMsg(TAG, "onFetchCompleted :: initStage ", initStage, throwable);
            uiThreadHandler.removeMessages(MSG_FAILED_LOAD_DATA);
            if (throwable != null) {
                ALog.e.tagMsg(TAG, "onFetchCompleted error", throwable);
                stopWtInsightTraversing();
                notifyWtInsightFinished(throwable);
                showLoadFailure();
            } else if (initStage == WtInsightInitStage.LOADING_DATA) {
                setNextWtInsightInitStage();
                performWtInsightInitStage();
            }
        }
    };

    /**
     * Stores the personalized tour and moves on to LETS_GO, but only from PERSONALIZING. A
     * restored widget calls personalize while the stage is already LETS_GO, so this callback then
     * leaves the restored wtInsight in place.
     */
    private final WtInsightPersonalizer.OnPersonalizationCompletedListener personalizationCompletedListener = new WtInsightPersonalizer.OnPersonalizationCompletedListener() {
        @Override
        public void onPersonalizationCompleted() {
            ALog.d.tagMsg(TAG, "onPersonalizationCompleted");
            if (initStage == WtInsightInitStage.PERSONALIZING) {
                synchronized (this) {
                    wtInsight = personalizer.getWtInsight();
                }
                setNextWtInsightInitStage();
                performWtInsightInitStage();
            }
        }
    };

    /**
     * A bus built for this widget alone. Only the events tracker, registered while the widget is
     * attached, receives what is posted here.
     */
    private final EventBus eventBus = EventBus.builder().build();

    private final WtInsightEventsTracker eventsTracker = new WtInsightEventsTracker();
    /**
     * Tracker counts taken from a saved state. They are applied at the next tour start and then
     * dropped, so the restored tour goes on counting from them.
     */
    @Nullable private Parcelable restoredEventsTrackerState;

    boolean isAutoAdvanceWtInsight() {
        return false;
    }

    private final boolean autoAdvanceWtInsight = false;

    /**
     * Set when LOADING_DATA begins. analyticDataLoadMilli is the time from here to LETS_GO. A 4
     * 500 ms load is reported as InitializationTime "4" in the finish event.
     */
    private long analyticDataLoadStartMilli;
    private long analyticDataLoadMilli;

    /**
     * Every constructor runs init after the superclass constructor, so the child views exist
     * before onAttachedToWindow wires their listeners.
     */
    public WxWtInsightWidget(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public WxWtInsightWidget(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WxWtInsightWidget(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private WxWtInsightWidget(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Takes effect on the next refresh(). The fetcher and the intro only read the location then.
     */
    public void setLocation(@NonNull WxLocation location) {
        ALog.d.tagFmt(TAG, "setLocation :: location = %s", location);
        this.location = location;
    }

    @NonNull
    public WxLocation getLocation() {
        // Callers rely on a non-null result. WxPreconditions.checkNotNull is applied to the field
        // before it is returned.
        WxPreconditions.checkNotNull(location, "location cannot be null");
        return location;
    }

    public void setUnits(@NonNull WxUnit units) {
        ALog.d.tagFmt(TAG, "setUnits :: units = %s", units);
        this.units = units;
    }

    public WxUnit getUnits() {
        return this.units;
    }

    public void setLanguage(@NonNull WxLanguage language) {
        ALog.d.tagFmt(TAG, "setLanguage :: language = %s", language);
        this.language = language;
    }

    @NonNull
    public WxLanguage getLanguage() {
        return language;
    }

    /**
     * Replaces the pending list with each category's item, in the given order. Nothing changes on
     * screen until refresh().
     */
    private void setWtInsightItems(@NonNull WxWtInsightCategory... categories) {
        ALog.d.tagFmt(TAG, "setWtInsightItems :: items = %s", Arrays.toString(categories));
        newWtInsightItems.clear();
        for (WxWtInsightCategory category : categories) {
            newWtInsightItems.add(category.item);
        }
    }
    
    /**
     * Maps the running items back to categories, keeping their order.
     */
    private List<WxWtInsightCategory> getWtInsightItems() {
        List<WxWtInsightCategory> items = new ArrayList<>();
        for (WtInsightItem item : wtInsightItems) {
            items.add(WxWtInsightCategory.valueOf(item));
        }
        return items;
    }

    /**
     * Restarts the tour from scratch. Pending messages, scroll listeners and animations are
     * cleared first so nothing from the old tour fires afterward. The item list is then chosen,
     * and the position, close flag and recorded path are reset. With the stage at NONE,
     * performWtInsightInitStage puts up a new intro and starts fetching. getLocation() throws here
     * if no location was set.
     */
    public void refresh() {
        ALog.d.tagMsg(TAG, "refresh");
        stopWtInsightTraversing();

        // With no items set since the last refresh, the order comes from the current weekday.
        if (newWtInsightItems.isEmpty()) {
            setWtInsightItems(getWtInsightForCurrentDay());
        }

        wtInsightItems.clear();
        wtInsightItems.addAll(newWtInsightItems);
        newWtInsightItems.clear();

        wtInsightClosed = false;

        wtInsightPosition = 0;
        wtInsightPager.scrollToPosition(0);
        tourPath.setLength(0);

        dataFetcher.initialize(wtInsightItems, getLocation(), language, units);

        initStage = WtInsightInitStage.NONE;
        performWtInsightInitStage();
    }

    private Delegate delegate;

    public void setDelegate(@Nullable Delegate delegate) {
        ALog.d.tagFmt(TAG, "setDelegate :: delegate = %s", delegate);
        this.delegate = delegate;
    }

    /**
     * Listeners are attached only while the widget is in a window, and the current stage is run
     * again. After a restore the stage is LETS_GO, so this refreshes the pager and schedules the
     * intro fade. With the stage still NONE it calls getLocation(), so a location must be set
     * before attaching.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        eventsTracker.startTracking(eventBus);

        wtInsightPager.setOnTouchListener(wtInsightPagerTouchListener);
        introOutroHolder.setOnTouchListener(introOutroHolderOnTouchListener);
        closeWtInsightBtn.setOnClickListener(closeWtInsightOnClickListener);

        dataFetcher.addOnFetchCompletedListener(wtInsightDataFetchListener);
        personalizer.addOnPersonalizationCompletedListener(personalizationCompletedListener);

        performWtInsightInitStage();
    }

    /**
     * Stops the events tracker, cancels every pending message and animation, and detaches all
     * listeners that onAttachedToWindow and the nav panel installed. Nothing can then call back
     * into a widget that is no longer shown.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        eventsTracker.stopTracking(eventBus);
        stopWtInsightTraversing();
        dataFetcher.removeOnFetchCompletedListener(wtInsightDataFetchListener);
        personalizer.removeOnPersonalizationCompletedListener(personalizationCompletedListener);
        wtInsightItemHolderNavArrow.setOnClickListener(null);
        wtInsightPager.setOnTouchListener(null);
        introOutroHolder.setOnTouchListener(null);
        closeWtInsightBtn.setOnClickListener(null);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // ThisState holds the tour snapshot and State pairs it with the FrameLayout's own saved
        // state. Building ThisState calls getLocation(), so saving also needs a location.
        return new State(new ThisState(this), super.onSaveInstanceState());
    }

    /**
     * Restores the tour from its snapshot, with the fetchers' data, so nothing is fetched again. A
     * tour past personalization is personalized again from that data and resumes at LETS_GO on the
     * saved page; an unfinished load starts over.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the State object produced by onSaveInstanceState.
        final State savedState = (State) state;
        super.onRestoreInstanceState(savedState.superState);
        final ThisState thisState = savedState.thisState;
        language = thisState.language;
        units = thisState.units;
        location = thisState.location;
        newWtInsightItems.addAll(thisState.newWtInsightItems);
        wtInsightItems.addAll(thisState.wtInsightItems);
        wtInsight = thisState.wtInsight;
        wtInsightPosition = thisState.wtInsightPosition;
        wtInsightClosed = thisState.wtInsightClosed;
        dataFetcher.initialize(wtInsightItems, location, language, units);
        dataFetcher.onRestoreInstanceState(thisState.wtInsightDataFetcherState);
        restoredEventsTrackerState = thisState.eventsTrackerState;
        initStage = WtInsightInitStage.NONE;
        // Stage ids 3 to 5 (LETS_GO, HIDE_INTRO, READY) resume at LETS_GO. A save taken in READY
        // (5) comes back at LETS_GO (3). Ids 0 to 2 leave the stage at NONE, and
        // onAttachedToWindow then puts up the intro and loads again.
        if (thisState.initStage.id >= WtInsightInitStage.LETS_GO.id) {
            personalizer.personalize(getContext(), wtInsightItems, location, language, units, dataFetcher);
            initStage = WtInsightInitStage.LETS_GO;
            wtInsightPager.scrollToPosition(wtInsightPosition);
        }
    }

    /**
     * The six lifecycle handlers all forward their event to the page on screen through
     * dispatchLifecycleEvent.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreateLifecycleEvent() {
        dispatchLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStartLifecycleEvent() {
        dispatchLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResumeLifecycleEvent() {
        dispatchLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPauseLifecycleEvent() {
        dispatchLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStopLifecycleEvent() {
        dispatchLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroyLifecycleEvent() {
        dispatchLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    /**
     * Only the current page gets the event. If no holder is bound at that position the event is
     * dropped without error.
     */
    private void dispatchLifecycleEvent(Lifecycle.Event event) {
        final WtInsightItemHolder itemViewHolder = (WtInsightItemHolder) wtInsightPager.findViewHolderForAdapterPosition(wtInsightPosition);
        if (itemViewHolder != null) {
            itemViewHolder.onLifecycleEvent(event);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ALog.d.tagFmt(TAG, "onLayout :: changed = %b, left = %d, top = %d, right = %d, bottom = %d", changed, left, top, right, bottom);
        super.onLayout(changed, left, top, right, bottom);
        // Progress widths depend on the widget width, so they are recomputed only when the bounds
        // changed.
        if (changed) {
            updateWtInsightItemProgressBarDimens();
        }
    }

    int getWtInsightItemProgressIndicatorWidth() {
        return wtInsightItemProgressIndicatorWidth;
    }

    /**
     * Looks the holder up by layout position and casts it to the caller's type. If nothing is
     * bound there it throws NullPointerException with a message such as "Missing page 3 of 5", or
     * "of -1" when the RecyclerView has no adapter.
     */
    @NonNull
    private static <E extends RecyclerView.ViewHolder> E findViewHolderForAdapterPosition(@NonNull RecyclerView recyclerView, int position) {
        //noinspection unchecked
        return (E) Objects.requireNonNull(
                recyclerView.findViewHolderForLayoutPosition(position),
                "Missing page " + position + " of " + (recyclerView.getAdapter() != null ? recyclerView.getAdapter().getItemCount() : -1));
    }

    /**
     * Throws through findViewHolderForAdapterPosition when the progress item at that position is
     * not bound.
     */
    ProgressBar getWtInsightItemProgressBar(int position) {
        ALog.d.tagFmt(TAG, "getWtInsightItemProgressBar :: position = %d", position);

        final WtInsightItemProgressViewHolder viewHolder = findViewHolderForAdapterPosition(wtInsightProgress, position);
        return viewHolder.progressBar;
    }

    ProgressBar getWtInsightItemChildProgressBar(int position) {
        ALog.d.tagFmt(TAG, "getWtInsightItemChildProgressBar :: position = %d", position);

        final WtInsightItemProgressViewHolder viewHolder = findViewHolderForAdapterPosition(wtInsightProgress, position);
        return viewHolder.childProgressBar;
    }

    /**
     * Synchronized on the widget like the other wtInsight readers. It needs wtInsight to be set,
     * while getWtInsightSize returns 0 when it is null.
     */
    synchronized WtInsightItem getWtInsightItem(int position) {
        ALog.d.tagFmt(TAG, "getWtInsightItem :: position = %d", position);
        return wtInsight.getItemAt(position);
    }

    synchronized int getWtInsightSize() {
        return wtInsight == null ? 0 : wtInsight.size();
    }

    WxWeatherEvent.WxWeatherEvents getWeatherEvents() {
        return personalizer.getWeatherEvents();
    }

    /**
     * Per-page state kept in the personalized tour. The current-page variant below reads it at
     * wtInsightPosition.
     */
    @NonNull
    synchronized WtInsightItemHolder.State getWtInsightItemHolderState(int position) {
        final WtInsightItemHolder.State state = wtInsight.getItemStateAt(position);
        ALog.d.tagFmt(TAG, "getWtInsightItemHolderState :: position = %s, state = %s", position, state);
        return state;
    }

    @NonNull
    WtInsightItemHolder.State getCurrentWtInsightItemHolderState() {
        final WtInsightItemHolder.State state = getWtInsightItemHolderState(wtInsightPosition);
        ALog.d.tagFmt(TAG, "getCurrentWtInsightItemHolderState :: wtInsightPosition = %s, state = %s", wtInsightPosition, state);
        return state;
    }

    @NonNull
    private WtInsightItemHolder getCurrentWtInsightItemHolder() {
        ALog.d.tagFmt(TAG, "getCurrentWtInsightItemHolder :: wtInsightPosition = %d", wtInsightPosition);
        return getWtInsightItemHolder(wtInsightPosition);
    }

    @NonNull
    private WtInsightItemHolder getWtInsightItemHolder(int position) {
        ALog.d.tagFmt(TAG, "getWtInsightItemHolder :: position = %d", position);
        return findViewHolderForAdapterPosition(wtInsightPager, position);
    }

    /**
     * Posts the chicklet-shown event with the index of the first personalized state whose main
     * state equals the given state. That list is also the one getPercentShown divides by. If no
     * state matches, nothing is posted.
     */
    public void onWtInsightItemShown(WtInsightItemViewHolder viewHolder, WtInsightItemState state) {
        final WtInsightItem item = viewHolder.item;
        final List<WtInsightItemHolder.State> states = personalizer.getPersonalizedStateList();
        for (int i = 0; i < states.size(); i++) {
            if (states.get(i).getMainItemState() == state) {
                eventBus.post(new WtInsightEventsTracker.WtInsightChickletShownEvent(item, i));
                break;
            }
        }
    }

    void onWtInsightItemViewAttachedToWindow(WtInsightItemHolder viewHolder) {
        ALog.d.tagFmt(TAG, "onWtInsightItemViewAttachedToWindow[%s] :: viewHolder = %s, wtInsightClosed = %b, wtInsightPosition = %d", viewHolder.getItem(), viewHolder, wtInsightClosed, wtInsightPosition);
    }

    /**
     * Central hand-off when an item ends, synchronized on the widget. OUTRO reports the tour
     * finished with initException. INTRO announces the start and either starts page 0 or goes
     * straight to the outro for an empty tour. Other early finishes only report when the tour was
     * closed. A normal finish moves the main item to the next page, or to the outro after the last
     * page, and sends a child item back to its main item.
     */
    synchronized void onWtInsightItemFinished(@NonNull WtInsightItem item, boolean earlyFinish) {
        ALog.d.tagFmt(TAG, "onWtInsightItemFinished :: item = %s, finishedEarly = %b, wtInsightClosed = %b", item, earlyFinish, wtInsightClosed);
        if (WtInsightItem.OUTRO == item) {
            notifyWtInsightFinished(initException);
            return;
        }

        if (WtInsightItem.INTRO == item) {
            notifyWtInsightStarted(); // starting insight

            if (wtInsight.isEmpty()) {
                showOutro();
            } else {
                final WtInsightItemHolder currentWtInsightItemHolder = getCurrentWtInsightItemHolder();
                setBackgroundImages(null);
                currentWtInsightItemHolder.start();
                eventBus.post(new WtInsightEventsTracker.WtInsightItemStartedEvent(wtInsight.getItemAt(wtInsightPosition), currentWtInsightItemHolder.isShowingChild(), "forward"));
            }
            return;
        }

        if (earlyFinish) {
            if (wtInsightClosed) {
                notifyWtInsightFinished(null);
            }
            return;
        }

        if (getCurrentWtInsightItemHolder().isShowingMain()) {
            // With 5 pages and the main item of position 4 finishing, scrollWtInsightForward sees
            // 5 <= 5 and returns false, so the outro is shown.
            if (!scrollWtInsightForward()) { // we are out of items to show; announce the completion of insight by showing outro
                showOutro();
            }
        } else {
            swipeWtInsightToMainItem();
        }
    }

    /**
     * Reports a page change as the previous item finishing and the new one starting. The previous
     * item is the neighbour on the side the page came from: entering position 2 forward looks at
     * 1, entering 0 backward looks at 1. An index outside the tour gives null, which never equals
     * the current item, so the events are still posted. When the neighbour holds the same item as
     * the current page, nothing is reported.
     */
    private void trackWtInsightMainSequenceTransition(@NonNull String currentItemEnterDirection) {
        synchronized (this) {
            WtInsightItem prevItem = null;

            final int prevItemIndex = "forward".equals(currentItemEnterDirection) ? wtInsightPosition - 1 : wtInsightPosition + 1;
            if (0 <= prevItemIndex && prevItemIndex < wtInsight.size()) {
                prevItem = wtInsight.getItemAt(prevItemIndex);
            }

            final WtInsightItem currentWtInsightItem = wtInsight.getItemAt(wtInsightPosition);
            ALog.d.tagFmt(TAG, "trackWtInsightMainSequenceTransition :: currentItemEnterDirection = %s, prevItem = %s, currentWtInsightItem = %s", currentItemEnterDirection, prevItem, currentWtInsightItem);
            if (currentWtInsightItem.equals(prevItem)) {
                return;
            }

            eventBus.post(new WtInsightEventsTracker.WtInsightItemFinishedEvent(currentItemEnterDirection));
            notifyWtInsightItemFinishedInfo(false);
            eventBus.post(new WtInsightEventsTracker.WtInsightItemStartedEvent(currentWtInsightItem, false, currentItemEnterDirection));
        }
    }

    @SuppressWarnings("SynchronizeOnNonFinalField")
    private synchronized void setBackgroundImages(Boolean applyTransition) {
        final String backgroundResourceName = wtInsight.getItemBackgroundAt(wtInsightPosition);
        BitmapDrawable hd = Utils.getBitmapDrawable(getContext(), language, backgroundResourceName);

        String lowRes = backgroundResourceName + "_blur";
        BitmapDrawable lr = Utils.getBitmapDrawable(getContext(), language, lowRes);
        backgroundView.setWtInsightBackground(hd, lr, applyTransition);

        backgroundView.setCutViewRegions(wtInsightPager, "mask");
    }

    /**
     * Checks the bounds with getWtInsightSize and registers the one-shot forward listener before
     * starting the smooth scroll, so the first scroll step triggers the page-change work.
     * wtInsightPosition is not changed here; the listener sets it. With 5 pages, position 3
     * scrolls to 4, while position 4 returns false.
     */
    private boolean scrollWtInsightForward() {
        final int newItemIndex = wtInsightPosition + 1;

        if (getWtInsightSize() <= newItemIndex) {
            ALog.d.tagFmt(TAG, "scrollWtInsightForward :: cannot scroll further, showing last item");
            return false;
        }

        ALog.d.tagFmt(TAG, "scrollWtInsightForward :: wtInsightPosition = %d, nextPosition = %d", wtInsightPosition, newItemIndex);
        wtInsightPager.addOnScrollListener(scrollWtInsightForwardPositionChangeListener);
        wtInsightPager.smoothScrollToPosition(newItemIndex);
        return true;
    }

    /**
     * Mirror of scrollWtInsightForward. At position 0 it returns false and registers nothing.
     */
    private boolean scrollWtInsightBackward() {
        final int newItemIndex = wtInsightPosition - 1;
        if (newItemIndex < 0) {
            ALog.d.tagFmt(TAG, "scrollWtInsightBackward :: cannot scroll backwards, showing first item");
            return false;
        }

        ALog.d.tagFmt(TAG, "scrollWtInsightBackward :: wtInsightPosition = %d, nextPosition = %d", wtInsightPosition, newItemIndex);
        wtInsightPager.addOnScrollListener(scrollWtInsightBackwardPositionChangeListener);
        wtInsightPager.smoothScrollToPosition(newItemIndex);
        return true;
    }

    /**
     * Posts the start event with the tour's expected duration, applies any saved tracker counts
     * after that event, then calls the delegate.
     */
    private void notifyWtInsightStarted() {
        ALog.d.tagFmt(TAG, "notifyWtInsightStarted :: delegate = %s", delegate);
        eventBus.post(new WtInsightEventsTracker.WtInsightStartedEvent(wtInsight.getExpectedDurationMillis()));
        // A restored tour goes on with the counts it had when it was saved.
        if (restoredEventsTrackerState != null) {
            eventsTracker.onRestoreInstanceState(restoredEventsTrackerState);
            restoredEventsTrackerState = null;
        }
        if (delegate != null) {
            delegate.onWtInsightStarted(this);
        }
    }

    /**
     * Sends the tracker's summary of the item that just ended to the delegate and appends it to
     * tourPath as direction, name and whole seconds. A forward entry seen for 7 300 ms adds "|F:"
     * + name + ":7". A child item is summarized when finishedExpandedItem is true.
     */
    private void notifyWtInsightItemFinishedInfo(boolean finishedExpandedItem) {
        final WtInsightEventsTracker.ItemInfo ii = eventsTracker.getItemInfo(finishedExpandedItem);

        ALog.d.tagFmt(TAG, "notifyWtInsightItemFinishedInfo :: delegate = %s, child = %b, itemInfo = %s", delegate, finishedExpandedItem, ii);
        if (delegate != null) {
            delegate.onWtInsightItemFinishedInfo(ii.itemName, ii.enterDirection, ii.exitDirection, ii.expectedViewTimeMillis, ii.elapsedViewTimeMillis);
        }
        tourPath.append("forward".equals(ii.enterDirection) ? "|F:" : "|B:");
        tourPath.append(ii.itemName);
        tourPath.append(String.format(Locale.US, ":%d", ii.elapsedViewTimeMillis / 1000));
    }

    private void notifyWtInsightFinishedInfo() {
        final WtInsightEventsTracker.WtInsightInfo wi = eventsTracker.getWtInsightInfo();

        // The guard that keeps each tour's summary from being sent twice, keyed by the tracker's
        // start time.
        if (wi.startTimeMilli != lastNotifyStartTimeMilli) {
            lastNotifyStartTimeMilli = wi.startTimeMilli;
            ALog.d.tagFmt(TAG, "notifyWtInsightFinishedInfo :: delegate = %s, WtInsightInfo = %s", delegate, wi);
            if (delegate != null) {
                delegate.onWtInsightFinishedInfo(wi.expectedTimeMillis, wi.elapsedTimeMillis);
            }

            // Times are reported as whole seconds by integer division. Path drops every
            // underscore, so a segment "|F:A_B:7" is sent as "|F:AB:7".
            final Map<String, String> extraParams = new HashMap<>();
            extraParams.put("TimeSpent", String.valueOf(wi.elapsedTimeMillis / 1000));
            extraParams.put("InitializationTime", String.valueOf(analyticDataLoadMilli / 1000));
            extraParams.put("Events", String.valueOf(getWeatherEvents() != null ? getWeatherEvents().size() : 0));
            extraParams.put("TappableEvents", String.valueOf(wi.weatherEventsShownCount));
            extraParams.put("TappedEvents", String.valueOf(wi.weatherEventsTappedCount));
            extraParams.put("PercentViewed", String.valueOf(getPercentShown(wi.chickletsShown)));
            extraParams.put("Path", tourPath.toString().replaceAll("_", ""));
            ALog.d.tagFmt(TAG, "notifyWtInsightFinishedInfo :: notifyWtInsightFinishedInfo = %s", extraParams);
            final WtAnalyticEvent wtEvent = new WtAnalyticEvent(WtAnalyticEvent.EventType.WtInsight, extraParams);
            if (delegate != null) { // Instrumentation Event for Weather Insight
                delegate.onWtInsightEvent("finish", wtEvent);
            }
        }
    }

    /**
     * Share of personalized states that were shown, as a whole percent rounded down. 3 of 8 gives
     * 300 / 8 = 37. An empty list gives 0 and avoids dividing by zero.
     */
    private int getPercentShown(Set<Integer> integers) {
        final List<WtInsightItemHolder.State> list = personalizer.getPersonalizedStateList();
        if (list.size() > 0) {
            return (integers.size() * 100) / list.size();
        } else {
            return 0;
        }
    }

    /**
     * The finish event is posted before the summary is read from the events tracker. The delegate
     * field is copied to a local so the null check and the call use the same reference.
     */
    private void notifyWtInsightFinished(Throwable throwable) {
        ALog.d.tagFmt(TAG, "notifyWtInsightFinished :: delegate = %s", delegate);
        eventBus.post(new WtInsightEventsTracker.WtInsightFinishedEvent());
        final Delegate delegate = this.delegate;
        if (delegate != null) {
            delegate.onWtInsightFinished(this, throwable);
        }
        notifyWtInsightFinishedInfo();
    }

    private boolean isAlertDetailsShown() {
        return alertDetailsShown;
    }

    /**
     * Hides the close button and sets alertDetailsShown, which makes every WtGesture and both
     * swipe methods return without acting while the panel is open.
     */
    void showAlertDetails(List<AlertInfo> alertInfoList, int alertIndex, int context) {
        ALog.d.tagMsg(TAG, "showAlertDetails :: current alert index = %s :: alert list = %s", alertInfoList, alertIndex);
        hideCloseWtInsightButton();
        alertDetailsShown = true;
        alertDetailsView.setItems(alertInfoList);
        alertDetailsView.setSelectedAlert(alertIndex);
        alertDetailsView.showDetails(context);
    }

    /**
     * The ad is hidden when the callout rectangle overlaps the ad holder's left, top, right and
     * bottom. It comes back through onWeatherEventCalloutHidden.
     */
    void onWeatherEventCalloutShown(@NonNull RectF calloutBounds) {
        ALog.d.tagFmt(TAG, "onWeatherEventCalloutShown :: calloutBounds = %s", calloutBounds);
        if (calloutBounds.intersects(wtInsightAdHolder.getLeft(), wtInsightAdHolder.getTop(), wtInsightAdHolder.getRight(), wtInsightAdHolder.getBottom())) {
            hideAdHolder();
        }
    }

    /**
     * Records a callout shown for the current page's item.
     */
    void onTap() {
        final WtInsightItemHolder itemHolder = getCurrentWtInsightItemHolder();
        eventBus.post(new WtInsightEventsTracker.WtInsightWeatherEventCalloutShownEvent(itemHolder.getItem()));
    }

    /**
     * Re-checks the ad with the same rules as a page change, so it can return after a callout
     * closes.
     */
    void onWeatherEventCalloutHidden() {
        ALog.d.tagFmt(TAG, "onWeatherEventCalloutHidden");
        final WtInsightItemHolder itemHolder = getCurrentWtInsightItemHolder();
        showOrHideAdForCurrentViewHolder(itemHolder);
    }

    /**
     * Records how many weather events the current page highlighted.
     */
    void onWeatherEventsHighlighted() {
        final WtInsightItemHolder itemHolder = getCurrentWtInsightItemHolder();
        eventBus.post(new WtInsightEventsTracker.WtInsightWeatherEventsHighlightedEvent(itemHolder.getItem(), itemHolder.getNumberOfHighlightedWeatherEvents()));
    }

    /**
     * Running trail of visited items built by notifyWtInsightItemFinishedInfo. refresh() empties
     * it and the finish event sends it as Path.
     */
    private final StringBuilder tourPath = new StringBuilder();

    /**
     * Inflates the layout without attaching it and adds it as this FrameLayout's only child, then
     * looks up every view the widget drives. The alert details listener is set here; the touch and
     * click listeners are set on attach.
     */
    private void init(@NonNull Context context, @Nullable AttributeSet attrs) {
        ALog.d.tagFmt(TAG, "init :: context = %s, attrs = %s", context, attrs);

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View wtInsightWidget = inflater.inflate(R.layout.wt_insight_widget, this, false);
        addView(wtInsightWidget);

        backgroundView = findViewById(R.id.wt_insight_background);

        alertDetailsView = findViewById(R.id.wt_insight_alert_bar_details);
        alertDetailsView.setListener(alertDetailsViewListener);

        introOutroHolder = findViewById(R.id.wt_insight_intro_outro_holder);
        wtInsightPager = findViewById(R.id.wt_insight_pager);
        wtInsightProgress = findViewById(R.id.wt_insight_progress);
        closeWtInsightBtn = findViewById(R.id.close_wt_insight_btn);

        wtInsightItemHolderNavPanel = findViewById(R.id.wt_insight_item_holder_nav_panel);
        wtInsightItemHolderNavArrow = findViewById(R.id.wt_insight_item_holder_nav_arrow);
        wtInsightItemHolderNavDestination = findViewById(R.id.wt_insight_item_holder_nav_panel_destination);
        wtInsightAdHolder = findViewById(R.id.wt_insight_ad_holder);
        wtInsightAd = findViewById(R.id.wt_insight_ad);

        initWtInsightPager();
    }

    /**
     * Pager and progress strip both use horizontal LinearLayoutManagers and adapters that call
     * back into this widget. Each progress item gets a right offset of
     * wt_insight_item_progress_separation, the same size updateWtInsightItemProgressBarDimens
     * subtracts once per item.
     */
    private void initWtInsightPager() {
        ALog.d.tagMsg(TAG, "initWtInsightPager");
        wtInsightPagerLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        wtInsightPager.setLayoutManager(wtInsightPagerLayoutManager);

        wtInsightAdapter = new WtInsightAdapter(this);
        wtInsightPager.setAdapter(wtInsightAdapter);

        wtInsightProgressLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        wtInsightProgress.setLayoutManager(wtInsightProgressLayoutManager);

        wtInsightProgressAdapter = new WtInsightProgressAdapter(this);
        wtInsightProgress.setAdapter(wtInsightProgressAdapter);
        wtInsightProgress.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                outRect.set(0, 0, getResources().getDimensionPixelSize(R.dimen.wt_insight_item_progress_separation), 0);
            }
        });

    }

    /**
     * Called at LETS_GO once wtInsight exists. Widths are computed before the adapters rebind, so
     * newly bound progress items can read the current width.
     */
    private void updateWtInsightPager() {
        ALog.d.tagFmt(TAG, "updateWtInsightPager :: wtInsightProgressAdapter = %s, wtInsightAdapter = %s", wtInsightProgressAdapter, wtInsightAdapter);
        updateWtInsightItemProgressBarDimens();
        if (wtInsightProgressAdapter != null) {
            wtInsightProgressAdapter.notifyDataSetChanged();
        }
        if (wtInsightAdapter != null){
            wtInsightAdapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings("SynchronizeOnNonFinalField")
    private synchronized void updateWtInsightItemProgressBarDimens() {
        if (wtInsight == null || wtInsight.isEmpty()) {
            ALog.d.tagMsg(TAG, "updateWtInsightItemProgressBarDimens :: weather tour items are not set");
            return;
        }

        ALog.d.tagMsg(TAG, "updateWtInsightItemProgressBarDimens");
        final MarginLayoutParams marginLayoutParams = (MarginLayoutParams) wtInsightProgress.getLayoutParams();
        final int separationsWidth = wtInsight.size() * getResources().getDimensionPixelSize(R.dimen.wt_insight_item_progress_separation);
        wtInsightItemProgressIndicatorWidth = (getWidth() - getPaddingStart() - getPaddingEnd() - wtInsightProgress.getPaddingStart() - wtInsightProgress.getPaddingEnd()
                - marginLayoutParams.getMarginStart() - marginLayoutParams.getMarginEnd() - separationsWidth) / wtInsight.size();

        for (int i = 0; i < wtInsight.size(); i++) {
            final WtInsightItemProgressViewHolder viewHolder = (WtInsightItemProgressViewHolder) wtInsightProgress.findViewHolderForAdapterPosition(i);
            if (viewHolder != null) {
                viewHolder.setProgressBarWidth(wtInsightItemProgressIndicatorWidth);
            }
        }
    }

    /**
     * Last gesture actually performed, not merely scheduled. It is set 200 ms after detection.
     */
    private WtGesture lastProcessedGesture;

    /**
     * Cancels everything that could still move the tour. That covers the one-shot scroll
     * listeners, the current page if it is bound, pending gestures, running fades, the outro
     * timer, the LETS_GO step and the load timeout. The init stage is left unchanged.
     */
    private void stopWtInsightTraversing() {
        ALog.d.tagMsg(TAG, "stopWtInsightTraversing");
        wtInsightPager.removeOnScrollListener(scrollWtInsightForwardPositionChangeListener);
        wtInsightPager.removeOnScrollListener(scrollWtInsightBackwardPositionChangeListener);

        final WtInsightItemHolder itemViewHolder = (WtInsightItemHolder) wtInsightPager.findViewHolderForAdapterPosition(wtInsightPosition);
        if (itemViewHolder != null) {
            itemViewHolder.stop();
        }
        cancelGestureProcessing();
        cancelRunningAnimations();
        cancelHidingOutro();
        cancelLetsGo();
        uiThreadHandler.removeMessages(MSG_FAILED_LOAD_DATA);
    }

    /**
     * Animator.cancel() calls onAnimationCancel and then onAnimationEnd. For the intro and the
     * outro fade-in, the canceled flag keeps their end listeners from moving on to the next step.
     */
    private void cancelRunningAnimations() {
        ALog.d.tagFmt(TAG, "cancelRunningAnimations :: introAnimator = %s, outroAnimator = %s, progressBarAnimator = %s", introAnimator, outroAnimator, progressBarAnimator);
        if (introAnimator != null) {
            introAnimator.cancel();
            introAnimator = null;
        }
        if (outroAnimator != null) {
            outroAnimator.cancel();
            outroAnimator = null;
        }
        if (progressBarAnimator != null) {
            progressBarAnimator.cancel();
            progressBarAnimator = null;
        }
    }

    /**
     * Any newer gesture replaces the pending one. Scheduling also clears wtInsightClosed.
     * Message.obtain reuses a pooled message.
     */
    private void scheduleGestureProcessing(@NonNull WtGesture gesture) {
        cancelGestureProcessing();

        ALog.d.tagFmt(TAG, "scheduleGestureProcessing :: gesture = %s", gesture);
        wtInsightClosed = false;

        final Message msg = Message.obtain();
        msg.what = MSG_PROCESS_GESTURE;
        msg.obj = gesture;
        uiThreadHandler.sendMessageDelayed(msg, MSG_PROCESS_GESTURE_DELAY_MILLIS);
    }

    private void cancelGestureProcessing() {
        ALog.d.tagMsg(TAG, "cancelGestureProcessing");
        uiThreadHandler.removeMessages(MSG_PROCESS_GESTURE);
    }

    /**
     * Forward swipes are ignored while alert details are open or a child item is shown. On the
     * outro, the delayed hide is dropped and the tour ends at once. Otherwise the page is stopped
     * and wound to its end before the scroll. On the last page, scrollWtInsightForward fails and,
     * since isAutoAdvanceWtInsight returns false, the item is reported finished, which leads to
     * the outro.
     */
    private void swipeWtInsightForward() {
        ALog.d.tagMsg(TAG, "swipeWtInsightForward");

        if (isAlertDetailsShown()) {
            ALog.d.tagMsg(TAG, "swipeWtInsightForward :: skip swipe forward because of alert details container is shown");
            return;
        }

        if (isShowingOutro()) {
            ALog.d.tagMsg(TAG, "swipeWtInsightForward :: showing outro");
            cancelHidingOutro(); // we intentionally hide outro after a delay; though we can move forward anytime
            notifyWtInsightFinished(null);
            return;
        }

        final WtInsightItemHolder itemHolder = getCurrentWtInsightItemHolder();
        if (itemHolder.isShowingChild()) {
            ALog.d.tagMsg(TAG, "swipeWtInsightForward :: skipping, showing child item at the moment");
            return;
        }

        itemHolder.stop();
        itemHolder.rewindToEnd();

        if (!scrollWtInsightForward()) {
            if (isAutoAdvanceWtInsight()) {
                itemHolder.start();
            } else {
                onWtInsightItemFinished(itemHolder.getItem(), false);
            }
        }
    }

    /**
     * Backward swipes are ignored while alert details are open or a child item is shown. The page
     * is stopped and rewound. On the outro the last page stays put: it is wound to its end, the
     * outro fades out over 2 s, and the page starts again once the views are removed. Otherwise it
     * scrolls back, or restarts page 0 from the beginning when there is no earlier page.
     */
    private void swipeWtInsightBackward() {
        ALog.d.tagMsg(TAG, "swipeWtInsightBackward");

        if (isAlertDetailsShown()) {
            ALog.d.tagMsg(TAG, "swipeWtInsightBackward :: skip swipe backward because of alert details container is shown");
            return;
        }

        final WtInsightItemHolder itemHolder = getCurrentWtInsightItemHolder();
        if (itemHolder.isShowingChild()) {
            ALog.d.tagMsg(TAG, "swipeWtInsightBackward :: skipping, showing child item at the moment");
            return;
        }
        itemHolder.stop();
        itemHolder.rewindToBeginning();

        if (isShowingOutro()) {
            ALog.d.tagMsg(TAG, "swipeWtInsightBackward :: hiding outro");

            // without auto advance the last item is shown at its end
            if(!isAutoAdvanceWtInsight()){
                itemHolder.rewindToEnd();
            }

            if (outroAnimator != null) {
                outroAnimator.cancel();
                outroAnimator = null;
            }
            cancelHidingOutro();
            final WtInsightOutroView outroView = getOutroView();
            if (outroView == null) {
                ALog.d.tagMsg(TAG, "swipeWtInsightBackward :: outro view is null, nothing to hide");
                itemHolder.start();
                return;
            }
            outroAnimator = ObjectAnimator.ofFloat(outroView, View.ALPHA, 1.0f, 0.0f);
            outroAnimator.setDuration(INTRO_OUTRO_TRANSITION_DURATION_MILLIS);
            outroAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // intentionally empty
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    introOutroHolder.removeAllViews();
                    itemHolder.start();
                    outroAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // intentionally empty
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // intentionally empty
                }
            });
            outroAnimator.start();
            return;
        }

        if (!scrollWtInsightBackward()) {
            itemHolder.start();
        }
    }

    /**
     * Switches the current page to its child item. All main bars fade to 0.4 and the current
     * page's child bar fades in from 0 over 700 ms, becoming visible when its fade starts. When
     * the set ends the child is started and announced and the nav panel points back to the main
     * item. Every progress holder must be bound, or findViewHolderForAdapterPosition throws.
     */
    private void swipeWtInsightToChildItem() {
        if (isShowingOutro()) {
            ALog.d.tagMsg(TAG, "swipeWtInsightToChildItem :: skipping, showing outro");
            return;
        }

        final WtInsightItemHolder itemHolder = getCurrentWtInsightItemHolder();
        if (!itemHolder.hasChild()) {
            ALog.d.tagMsg(TAG, "swipeWtInsightToChildItem :: skipping, item does not have child item to show");
            return;
        }

        if (itemHolder.isShowingChild()) {
            ALog.d.tagMsg(TAG, "swipeWtInsightToChildItem :: skipping, showing child already");
            return;
        }
        ALog.d.tagMsg(TAG, "swipeWtInsightToChildItem");

        if (progressBarAnimator != null) {
            progressBarAnimator.cancel();
            progressBarAnimator = null;
        }

        final List<Animator> progressBarAnimators = new ArrayList<>(2);
        synchronized (this) {
            for (int i = 0; i < wtInsight.size(); i++) {
                final WtInsightItemProgressViewHolder viewHolder = findViewHolderForAdapterPosition(wtInsightProgress, i);
                progressBarAnimators.add(ObjectAnimator.ofFloat(viewHolder.progressBar, View.ALPHA, 1.0f, INACTIVE_ITEM_PROGRESS_BAR_ALPHA));
                if (i == wtInsightPosition) {
                    final Animator animator = ObjectAnimator.ofFloat(viewHolder.childProgressBar, View.ALPHA, 0.0f, 1.0f);
                    progressBarAnimators.add(animator);
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            viewHolder.childProgressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // intentionally empty
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // intentionally empty
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            // intentionally empty
                        }
                    });
                }
            }
        }

        progressBarAnimator = new AnimatorSet();
        progressBarAnimator.setDuration(SHOW_HIDE_CHILD_PROGRESS_ANIMATION_DURATION_MILLIS);
        progressBarAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // intentionally empty
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                eventBus.post(new WtInsightEventsTracker.WtInsightItemStartedEvent(itemHolder.getItem().child, true, "forward"));
                itemHolder.showChild();
                showWtInsightItemHolderNavToMainWtInsightItemPanel(itemHolder);
                progressBarAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // intentionally empty
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // intentionally empty
            }
        });
        progressBarAnimator.playTogether(progressBarAnimators);
        progressBarAnimator.start();
    }

    /**
     * Reverse of swipeWtInsightToChildItem. The main bars return to full alpha and the child bar
     * fades out and is set GONE. When the set ends, the child item is reported finished as an
     * expanded item, the main item is shown, and the nav panel points down to the child again.
     */
    private void swipeWtInsightToMainItem() {
        if (isShowingOutro()) {
            ALog.d.tagMsg(TAG, "swipeWtInsightToMainItem :: skipping, showing outro");
            return;
        }

        final WtInsightItemHolder itemHolder = getCurrentWtInsightItemHolder();
        if (!itemHolder.hasChild()) {
            ALog.d.tagMsg(TAG, "swipeWtInsightToMainItem :: skipping, item does not have child item to show");
            return;
        }

        if (itemHolder.isShowingMain()) {
            ALog.d.tagMsg(TAG, "swipeWtInsightToMainItem :: skipping, showing main already");
            return;
        }
        ALog.d.tagMsg(TAG, "swipeWtInsightToMainItem");

        if (progressBarAnimator != null) {
            progressBarAnimator.cancel();
            progressBarAnimator = null;
        }

        final List<Animator> progressBarAnimators = new ArrayList<>(2);
        synchronized (this) {
            for (int i = 0; i < wtInsight.size(); i++) {
                final WtInsightItemProgressViewHolder viewHolder = findViewHolderForAdapterPosition(wtInsightProgress, i);
                progressBarAnimators.add(ObjectAnimator.ofFloat(viewHolder.progressBar, View.ALPHA, INACTIVE_ITEM_PROGRESS_BAR_ALPHA, 1.0f));
                if (i == wtInsightPosition) {
                    final Animator animator = ObjectAnimator.ofFloat(viewHolder.childProgressBar, View.ALPHA, 1.0f, 0.0f);
                    progressBarAnimators.add(animator);
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // intentionally empty
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewHolder.childProgressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // intentionally empty
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            // intentionally empty
                        }
                    });
                }
            }
        }

        progressBarAnimator = new AnimatorSet();
        progressBarAnimator.setDuration(SHOW_HIDE_CHILD_PROGRESS_ANIMATION_DURATION_MILLIS);
        progressBarAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // intentionally empty
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                eventBus.post(new WtInsightEventsTracker.WtInsightItemFinishedEvent("forward"));
                notifyWtInsightItemFinishedInfo(true);
                itemHolder.showMain();
                showWtInsightItemHolderNavToChildWtInsightItemPanel(itemHolder);
                progressBarAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // intentionally empty
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // intentionally empty
            }
        });
        progressBarAnimator.playTogether(progressBarAnimators);
        progressBarAnimator.start();
    }

    /**
     * The panel text is the child item's enum name. The arrow click runs the same guarded switch
     * as an upward swipe.
     */
    private void showWtInsightItemHolderNavToChildWtInsightItemPanel(@NonNull WtInsightItemHolder itemHolder) {
        ALog.d.tagFmt(TAG, "showWtInsightItemHolderNavToChildWtInsightItemPanel :: itemHolder = %s", itemHolder);
        wtInsightItemHolderNavDestination.setText(itemHolder.getItem().child.name());
        wtInsightItemHolderNavArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_arrowdownbutton));
        wtInsightItemHolderNavArrow.setOnClickListener(view -> swipeWtInsightToChildItem());
        wtInsightItemHolderNavPanel.setVisibility(View.VISIBLE);
    }

    /**
     * The panel text is the page's own item name. The arrow click runs the same guarded switch as
     * a downward swipe.
     */
    private void showWtInsightItemHolderNavToMainWtInsightItemPanel(@NonNull WtInsightItemHolder itemHolder) {
        ALog.d.tagFmt(TAG, "showWtInsightItemHolderNavToMainWtInsightItemPanel :: itemHolder = %s", itemHolder);
        wtInsightItemHolderNavDestination.setText(itemHolder.getItem().name());
        wtInsightItemHolderNavArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_arrowupbutton));
        wtInsightItemHolderNavArrow.setOnClickListener(view -> swipeWtInsightToMainItem());
        wtInsightItemHolderNavPanel.setVisibility(View.VISIBLE);
    }

    private void hideWtInsightItemHolderNavPanel() {
        ALog.d.tagMsg(TAG, "showWtInsightItemHolderNavToMainWtInsightItemPanel");
        wtInsightItemHolderNavPanel.setVisibility(View.GONE);
    }

    /**
     * Only shown while the intro is on screen. The view returned by showFailure ends the tour with
     * no error when clicked.
     */
    private void showLoadFailure() {
        final WtInsightIntroView intro = getIntroView();
        if (intro != null) {
            intro.showFailure().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopWtInsightTraversing();
                    notifyWtInsightFinished(null);
                }
            });
        }
    }

    /**
     * Performs the current stage's work. NONE and a HIDE_INTRO without an intro view advance and
     * recurse at once. LOADING_DATA and PERSONALIZING wait for their listeners. LETS_GO waits for
     * MSG_LETS_GO, and HIDE_INTRO for its fade to end. READY starts the first page.
     */
    private void performWtInsightInitStage() {
        ALog.d.tagFmt(TAG, "performWtInsightInitStage :: initStage = %s", initStage);
        switch (initStage) {
            // Replaces whatever the holder showed with a new intro, then falls straight into
            // LOADING_DATA.
            case NONE: {
                introOutroHolder.removeAllViews();
                final WtInsightIntroView introView = new WtInsightIntroView(getContext());
                introView.setLanguage(language);
                introView.setLocation(getLocation());
                introOutroHolder.addView(introView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                setNextWtInsightInitStage();
                performWtInsightInitStage();
                break;
            }
            // The 30 s timeout is queued before the fetch starts, so a fetch that fails at once
            // still finds a message to remove.
            case LOADING_DATA:
                logInitStage();
                uiThreadHandler.sendEmptyMessageDelayed(MSG_FAILED_LOAD_DATA, MSG_WAIT_FOR_LOAD_MILLIS);
                analyticDataLoadStartMilli = System.currentTimeMillis();
                dataFetcher.fetchData();
                break;
            // Builds wtInsight from the fetched data. personalizationCompletedListener advances
            // the stage.
            case PERSONALIZING:
                logInitStage();
                personalizer.personalize(getContext(), wtInsightItems, getLocation(), language, units, dataFetcher);
                break;
            case LETS_GO:
                logInitStage();
                updateWtInsightPager();
                scheduleLetsGo();
                analyticDataLoadMilli = System.currentTimeMillis() - analyticDataLoadStartMilli;
                break;
            // Fades the intro out over 2 s. When the fade ends the holder is emptied and the stage
            // moves to READY, but READY is performed only if the fade was not canceled.
            case HIDE_INTRO: {
                final WtInsightIntroView introView = getIntroView();
                if (introView != null) {
                    introAnimator = ObjectAnimator.ofFloat(introView, View.ALPHA, 1.0f, 0.0f);
                    introAnimator.setDuration(INTRO_OUTRO_TRANSITION_DURATION_MILLIS);
                    introAnimator.addListener(new Animator.AnimatorListener() {
                        boolean canceled = false;

                        @Override
                        public void onAnimationStart(Animator animation) {
                            // intentionally empty
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            introOutroHolder.removeAllViews();
                            setNextWtInsightInitStage();
                            if (!canceled && wtInsightPager != null) {
                                performWtInsightInitStage();
                            }
                            introAnimator = null;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            canceled = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            // intentionally empty
                        }
                    });
                    introAnimator.start();
                } else {
                    setNextWtInsightInitStage();
                    performWtInsightInitStage();
                }
                break;
            }
            // Reporting INTRO as finished announces the tour start and starts page 0, or shows the
            // outro for an empty tour.
            case READY:
                onWtInsightItemFinished(WtInsightItem.INTRO, false);
                break;
            default:
                // intentionally empty
        }
    }

    /**
     * Moves one step along NONE, LOADING_DATA, PERSONALIZING, LETS_GO, HIDE_INTRO, READY. READY
     * maps to itself, so repeated calls stay there.
     */
    private void setNextWtInsightInitStage() {
        WtInsightInitStage nextStage = null;
        switch (initStage) {
            case NONE:
                nextStage = WtInsightInitStage.LOADING_DATA;
                break;
            case LOADING_DATA:
                nextStage = WtInsightInitStage.PERSONALIZING;
                break;
            case PERSONALIZING:
                nextStage = WtInsightInitStage.LETS_GO;
                break;
            case LETS_GO:
                nextStage = WtInsightInitStage.HIDE_INTRO;
                break;
            case HIDE_INTRO:
                nextStage = WtInsightInitStage.READY;
                break;
            case READY:
                nextStage = WtInsightInitStage.READY;
                break;
        }
        ALog.d.tagFmt(TAG, "setNextWtInsightInitStage :: [%s] -> [%s]", initStage, nextStage);
        initStage = nextStage;
    }

    /**
     * Replaces the holder's content with a transparent outro view that carries the delegate's
     * extra views, or none without a delegate, and hides the ad. The view fades in over 2 s.
     * Unless canceled, the end schedules MSG_OUTRO_FINISHED after OUTRO.displayTimeMillis, which
     * reports the tour finished.
     */
    private void showOutro() {
        ALog.d.tagMsg(TAG, "showOutro");
        hideAdHolder();
        final WtInsightOutroView outroView = new WtInsightOutroView(getContext());
        outroView.setAlpha(0.0f);
        outroView.setExternalViews(delegate == null ? Collections.<View>emptyList() : delegate.getWtInsightOutroViews());
        outroView.setLanguage(language);
        introOutroHolder.removeAllViews();
        introOutroHolder.addView(outroView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (outroAnimator != null) {
            outroAnimator.cancel();
            outroAnimator = null;
        }

        outroAnimator = ObjectAnimator.ofFloat(outroView, View.ALPHA, 0.0f, 1.0f);
        outroAnimator.setDuration(INTRO_OUTRO_TRANSITION_DURATION_MILLIS);
        outroAnimator.addListener(new Animator.AnimatorListener() {
            boolean canceled = false;

            @Override
            public void onAnimationStart(Animator animation) {
                // intentionally empty
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled) {
                    scheduleHidingOutro();
                }
                outroAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // intentionally empty
            }
        });
        outroAnimator.start();
    }

    /**
     * Cancels first so at most one outro end is pending.
     */
    private void scheduleHidingOutro() {
        cancelHidingOutro();
        ALog.d.tagMsg(TAG, "scheduleHidingOutro");
        uiThreadHandler.sendEmptyMessageDelayed(MSG_OUTRO_FINISHED, WtInsightItem.OUTRO.displayTimeMillis);
    }

    private void cancelHidingOutro() {
        ALog.d.tagMsg(TAG, "cancelHidingOutro");
        uiThreadHandler.removeMessages(MSG_OUTRO_FINISHED);
    }

    /**
     * Passes each waiting stage to the intro view. Without an intro, only a log line is written.
     */
    private void logInitStage() {
        ALog.d.tagFmt(TAG, "logInitStage :: initStage = %s", initStage);
        final WtInsightIntroView introView = getIntroView();
        if (introView != null) {
            introView.setInitStage(initStage);
        } else {
            ALog.d.tagFmt(TAG, "logInitStage :: initStage = %s; skipping, intro view is null", initStage);
        }
    }

    /**
     * Cancels first so a re-run of LETS_GO, for example on re-attach, leaves one pending step.
     */
    private void scheduleLetsGo() {
        cancelLetsGo();
        ALog.d.tagMsg(TAG, "scheduleLetsGo");
        uiThreadHandler.sendEmptyMessageDelayed(MSG_LETS_GO, MSG_LETS_GO_DELAY_MILLIS);
    }

    private void cancelLetsGo() {
        ALog.d.tagMsg(TAG, "cancelLetsGo");
        uiThreadHandler.removeMessages(MSG_LETS_GO);
    }

    @SuppressWarnings("ConstantConditions")
    private WtInsightIntroView getIntroView() {
        return isShowingIntro() ? (WtInsightIntroView) introOutroHolder.getChildAt(0) : null;
    }

    /**
     * The holder carries one view at a time, since every addView follows removeAllViews, so
     * checking the first child's type tells intro from outro.
     */
    private boolean isShowingIntro() {
        return introOutroHolder.getChildCount() > 0 && introOutroHolder.getChildAt(0) instanceof WtInsightIntroView;
    }

    @SuppressWarnings("ConstantConditions")
    private WtInsightOutroView getOutroView() {
        return isShowingOutro() ? (WtInsightOutroView) introOutroHolder.getChildAt(0) : null;
    }

    private boolean isShowingOutro() {
        return introOutroHolder.getChildCount() > 0 && introOutroHolder.getChildAt(0) instanceof WtInsightOutroView;
    }

    /**
     * Callbacks for the host. Every method has an empty default, so subclasses override only what
     * they need. The default outro list is empty.
     */
    public abstract static class Delegate {

        public void onWtInsightStarted(@NonNull WxWtInsightWidget wtInsightWidget) {}

        public void onWtInsightItemFinishedInfo(@NonNull String itemName, @NonNull String enterDirection, @NonNull String exitDirection, long expectedViewTime, long elapsedViewTime) {}

        public void onWtInsightFinishedInfo(long expectedViewTime, long elapsedViewTime) {}

        public void onWtInsightFinished(@NonNull WxWtInsightWidget wtInsightWidget, Throwable throwable) {}

        public void onWtInsightEvent(String eventName, WtAnalyticEvent wtAnalyticEvent) {}

        @Nullable
        public List<View> getWtInsightOutroViews() {
            return Collections.emptyList();
        }
    }

    /**
     * Fades the close button out and makes it INVISIBLE. A canceled fade also restores alpha 1
     * while the button stays invisible, so a later fade-in starts from a known value. "alpha" is
     * resolved as a property name on the view.
     */
    private void hideCloseWtInsightButton() {
        ObjectAnimator closeButtonFadeOutAnimator = ObjectAnimator.ofFloat(closeWtInsightBtn, "alpha", 1f, 0.0f);
        closeButtonFadeOutAnimator.setDuration(FADE_IN_FADE_OUT_CLOSE_BUTTON_DURATION);
        closeButtonFadeOutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                //intentionally empty
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                closeWtInsightBtn.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                closeWtInsightBtn.setAlpha(1f);
                closeWtInsightBtn.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                //intentionally empty
            }
        });
        closeButtonFadeOutAnimator.start();
    }

    /**
     * The button is made visible at alpha 0 when the fade starts. A canceled fade jumps to full
     * alpha so the button is never left half visible.
     */
    private void showCloseWtInsightButton() {
        ObjectAnimator closeButtonFadeInAnimator = ObjectAnimator.ofFloat(closeWtInsightBtn, "alpha", 0f, 1f);
        closeButtonFadeInAnimator.setDuration(FADE_IN_FADE_OUT_CLOSE_BUTTON_DURATION);
        closeButtonFadeInAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                closeWtInsightBtn.setVisibility(View.VISIBLE);
                closeWtInsightBtn.setAlpha(0f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // intentionally empty
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                closeWtInsightBtn.setAlpha(1f);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // intentionally empty
            }
        });
        closeButtonFadeInAnimator.start();
    }

    Rect getAdHolderRect() {
        return Extensions.getRectOnScreen(wtInsightAdHolder);
    }

    /**
     * The ad is shown only when showAd is on, the page's item has an ad size other than
     * WtInsightAd.NO_AD, and the holder reports room for it. Otherwise the ad is hidden. A null
     * holder changes nothing.
     */
    private void showOrHideAdForCurrentViewHolder(WtInsightItemHolder itemHolder) {
        if (itemHolder == null) return;
        final AdSize adSize = itemHolder.getItem().adType();
        if (showAd && adSize != WtInsightAd.NO_AD && itemHolder.canFitAd()) {
            wtInsightAd.setVisibility(VISIBLE);
            wtInsightAd.show(adSize);
        } else hideAdHolder();
    }

    private void hideAdHolder() {
        wtInsightAd.hide();
        wtInsightAd.setVisibility(INVISIBLE);
    }

    /**
     * Stage ids are written to the saved state and compared numerically on restore, so they must
     * keep rising in stage order. valueOfId maps an unknown id to NONE. NONE, HIDE_INTRO and READY
     * carry 0 as descriptionStringRes.
     */
    enum WtInsightInitStage {

        NONE(0, 0),
        LOADING_DATA(1, C.StringResNames.WT_INSIGHT_INIT_STAGE_LOADING_DATA),
        PERSONALIZING(2, C.StringResNames.WT_INSIGHT_INIT_STAGE_PERSONALIZING),
        LETS_GO(3, C.StringResNames.WT_INSIGHT_INIT_STAGE_LETS_GO),
        HIDE_INTRO(4, 0),
        READY(5, 0);
        final int id;
        final int descriptionStringRes;

        WtInsightInitStage(int id, int descriptionStringRes) {
            this.id = id;
            this.descriptionStringRes = descriptionStringRes;
        }

        static WtInsightInitStage valueOfId(int id) {
            for (WtInsightInitStage stage : values()) {
                if (stage.id == id) {
                    return stage;
                }
            }
            return NONE;
        }
    }

    /**
     * Base of the deferred gestures carried in handler messages. perform runs on the main thread
     * 200 ms after detection. Parcelable support writes nothing here, and subclasses write their
     * own fields after calling super.
     */
    private static abstract class WtGesture implements Parcelable {
        final String tag = TAG + "." + this.getClass().getSimpleName();

        WtGesture() {
            // intentionally empty
        }

        WtGesture(Parcel in) {
            // intentionally empty
        }

        void perform(@NonNull WxWtInsightWidget wtInsightWidget) {
            ALog.d.tagFmt(tag, "perform :: widget = %s", wtInsightWidget);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // intentionally empty
        }
    }

    /**
     * Tap split into three zones by the wt_insight_horizontal_nav_tappable_area_width dimension,
     * compared against the widget width. With a 1 080 px widget and a 200 px zone, x from 0 to 200
     * goes back and x from 880 to 1 080 goes forward. In between, the page holder handles the tap,
     * or the page pauses for 2 s if it does not. A middle tap on the outro is ignored.
     */
    private static class TapGesture extends WtGesture {
        public static final Creator<TapGesture> CREATOR = new Creator<TapGesture>() {
            @Override
            public TapGesture createFromParcel(Parcel in) {
                return new TapGesture(in);
            }

            @Override
            public TapGesture[] newArray(int size) {
                return new TapGesture[size];
            }
        };
        final int x;
        final int y;

        TapGesture(int x, int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public void perform(@NonNull WxWtInsightWidget wtInsightWidget) {
            super.perform(wtInsightWidget);
            if (wtInsightWidget.isAlertDetailsShown()) {
                return;
            }

            final float dimen = wtInsightWidget.getResources().getDimension(R.dimen.wt_insight_horizontal_nav_tappable_area_width);
            final int width = (int) dimen;
            final int widgetWidth = wtInsightWidget.getWidth();

            if (0 <= this.x && width >= this.x) {
                wtInsightWidget.swipeWtInsightBackward();
            } else if (widgetWidth - width <= this.x && widgetWidth >= this.x) {
                wtInsightWidget.swipeWtInsightForward();
            } else {
                if (wtInsightWidget.isShowingOutro()) {
                    return;
                }
                final WtInsightItemHolder itemHolder = wtInsightWidget.getCurrentWtInsightItemHolder();
                if (!itemHolder.onTap(this.x, this.y)) {
                    itemHolder.pauseFor(ON_TAP_WT_INSIGHT_PAUSE_MILLIS);
                }
            }
        }

        /**
         * Reads x and then y, the order writeToParcel writes them.
         */
        TapGesture(Parcel in) {
            super(in);
            this.x = in.readInt();
            this.y = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.x);
            dest.writeInt(this.y);
        }
    }

    /**
     * Pauses the current page with no time limit. Only the LongPressUpGesture sent on the finger's
     * ACTION_UP resumes it.
     */
    private static class LongPressGesture extends WtGesture {
        public static final Creator<LongPressGesture> CREATOR = new Creator<LongPressGesture>() {
            @Override
            public LongPressGesture createFromParcel(Parcel in) {
                return new LongPressGesture(in);
            }

            @Override
            public LongPressGesture[] newArray(int size) {
                return new LongPressGesture[size];
            }
        };

        LongPressGesture() {
        }

        LongPressGesture(Parcel in) {
            super(in);
        }

        @Override
        public void perform(@NonNull WxWtInsightWidget wtInsightWidget) {
            super.perform(wtInsightWidget);
            if (wtInsightWidget.isAlertDetailsShown()) {
                return;
            }
            final WtInsightItemHolder itemHolder = wtInsightWidget.getCurrentWtInsightItemHolder();
            itemHolder.pause();
        }
    }

    /**
     * Resumes the page paused by a long press, after a 2 s delay.
     */
    private static class LongPressUpGesture extends WtGesture {
        public static final Creator<LongPressUpGesture> CREATOR = new Creator<LongPressUpGesture>() {
            @Override
            public LongPressUpGesture createFromParcel(Parcel in) {
                return new LongPressUpGesture(in);
            }

            @Override
            public LongPressUpGesture[] newArray(int size) {
                return new LongPressUpGesture[size];
            }
        };

        LongPressUpGesture() {
        }

        LongPressUpGesture(Parcel in) {
            super(in);
        }

        @Override
        public void perform(@NonNull WxWtInsightWidget wtInsightWidget) {
            super.perform(wtInsightWidget);
            if (wtInsightWidget.isAlertDetailsShown()) {
                return;
            }
            final WtInsightItemHolder itemHolder = wtInsightWidget.getCurrentWtInsightItemHolder();
            itemHolder.resumeAfter(ON_LONG_PRESS_UP_WT_INSIGHT_RESUME_DELAY_MILLIS);
        }
    }

    /**
     * The larger axis of movement decides the action: right goes back, left goes forward, up opens
     * the child item, down returns to the main item. Equal movement on both axes, or zero movement
     * on the winning axis, does nothing. SwipeGesture(120, -40) goes back; SwipeGesture(10, -90)
     * opens the child.
     */
    private static class SwipeGesture extends WtGesture {
        public static final Creator<SwipeGesture> CREATOR = new Creator<SwipeGesture>() {
            @Override
            public SwipeGesture createFromParcel(Parcel in) {
                return new SwipeGesture(in);
            }

            @Override
            public SwipeGesture[] newArray(int size) {
                return new SwipeGesture[size];
            }
        };
        private final float xChange;
        private final float yChange;

        SwipeGesture(float xChange, float yChange) {
            this.xChange = xChange;
            this.yChange = yChange;
        }

        @Override
        public void perform(@NonNull WxWtInsightWidget wtInsightWidget) {
            super.perform(wtInsightWidget);
            if (wtInsightWidget.isAlertDetailsShown()) {
                return;
            }

            if (Math.abs(xChange) > Math.abs(yChange)) {
                ALog.d.tagFmt(tag, "perform :: xChange = %f, yChange = %f; swiping horizontally", xChange, yChange);
                if (xChange > 0) {
                    ALog.d.tagFmt(tag, "perform :: xChange = %f, yChange = %f; swiping backwards", xChange, yChange);
                    wtInsightWidget.swipeWtInsightBackward();
                } else if (xChange < 0) {
                    ALog.d.tagFmt(tag, "perform :: xChange = %f, yChange = %f; swiping forward", xChange, yChange);
                    wtInsightWidget.swipeWtInsightForward();
                }
            } else if (Math.abs(xChange) < Math.abs(yChange)) {
                ALog.d.tagFmt(tag, "perform :: xChange = %f, yChange = %f; swiping vertically", xChange, yChange);
                if (yChange < 0) {
                    ALog.d.tagFmt(tag, "perform :: xChange = %f, yChange = %f; swiping up", xChange, yChange);
                    wtInsightWidget.swipeWtInsightToChildItem();
                } else if (yChange > 0) {
                    ALog.d.tagFmt(tag, "perform :: xChange = %f, yChange = %f; swiping down", xChange, yChange);
                    wtInsightWidget.swipeWtInsightToMainItem();
                }
            }
        }

        /**
         * Reads the two floats in the order writeToParcel writes them.
         */
        SwipeGesture(Parcel in) {
            super(in);
            this.xChange = in.readFloat();
            this.yChange = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeFloat(this.xChange);
            dest.writeFloat(this.yChange);
        }

        @NonNull
        @Override
        public String toString() {
            return "SwipeGesture{" +
                    "xChange=" + xChange +
                    ", yChange=" + yChange +
                    "} " + super.toString();
        }
    }

    /**
     * Snapshot of a tour for saving. The parcel constructor must read fields in exactly the order
     * writeToParcel writes them. Items are written as their ids, language as its API value, units
     * as their id, the closed flag as 1 or 0 and the stage as its id.
     */
    private static class ThisState implements Parcelable {

        public static final Creator<ThisState> CREATOR = new Creator<ThisState>() {
            @Override
            public ThisState createFromParcel(Parcel in) {
                return new ThisState(in);
            }

            @Override
            public ThisState[] newArray(int size) {
                return new ThisState[size];
            }
        };

        private final WxLanguage language;
        private final WxUnit units;
        private final WxLocation location;
        private final List<WtInsightItem> newWtInsightItems = new ArrayList<>();
        private final List<WtInsightItem> wtInsightItems = new ArrayList<>();
        private final WtInsight wtInsight;
        private final int wtInsightPosition;
        private final boolean wtInsightClosed;
        private final WtInsightInitStage initStage;
        private final Parcelable wtInsightDataFetcherState;
        private final Parcelable eventsTrackerState;

        /**
         * Items come back through WtInsightItem.valueOfID and the stage through valueOfId, which
         * turns an unknown stage id into NONE.
         */
        private ThisState(Parcel source) {
            language = WxLanguage.valueOfApiValue(source.readString());
            units = WxUnit.fromId(source.readString());
            location = source.readParcelable(getClass().getClassLoader());
            {
                final int size = source.readInt();
                for (int i = 0; i < size; ++i) {
                    newWtInsightItems.add(WtInsightItem.valueOfID(source.readInt()));
                }
            }
            {
                final int size = source.readInt();
                for (int i = 0; i < size; ++i) {
                    wtInsightItems.add(WtInsightItem.valueOfID(source.readInt()));
                }
            }
            synchronized (this) {
                wtInsight = source.readParcelable(WtInsight.class.getClassLoader());
            }
            wtInsightPosition = source.readInt();
            wtInsightClosed = source.readInt() == 1;
            initStage = WtInsightInitStage.valueOfId(source.readInt());
            wtInsightDataFetcherState = source.readParcelable(getClass().getClassLoader());
            eventsTrackerState = source.readParcelable(getClass().getClassLoader());
        }

        @SuppressWarnings({"SynchronizeOnNonFinalField", "WeakerAccess"})
        private ThisState(WxWtInsightWidget widget) {
            this.language = widget.getLanguage();
            this.units = widget.getUnits();
            this.location = widget.getLocation();
            this.newWtInsightItems.addAll(widget.newWtInsightItems);
            this.wtInsightItems.addAll(widget.wtInsightItems);
            synchronized (this) {
                this.wtInsight = widget.wtInsight;
            }
            this.wtInsightPosition = widget.wtInsightPosition;
            this.wtInsightClosed = widget.wtInsightClosed;
            this.initStage = widget.initStage;
            this.wtInsightDataFetcherState = widget.dataFetcher.onSaveInstanceState();
            this.eventsTrackerState = widget.eventsTracker.onSaveInstanceState();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.language.apiValue());
            dest.writeString(this.units.id);
            dest.writeParcelable(this.location, flags);
            {
                dest.writeInt(this.newWtInsightItems.size());
                for (WtInsightItem item : newWtInsightItems) {
                    dest.writeInt(item.id);
                }
            }
            {
                dest.writeInt(this.wtInsightItems.size());
                for (WtInsightItem item : wtInsightItems) {
                    dest.writeInt(item.id);
                }
            }
            dest.writeParcelable(this.wtInsight, flags);
            dest.writeInt(this.wtInsightPosition);
            dest.writeInt(this.wtInsightClosed ? 1 : 0);
            dest.writeInt(this.initStage.id);
            dest.writeParcelable(this.wtInsightDataFetcherState, flags);
            dest.writeParcelable(this.eventsTrackerState, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Compares every saved field, matching hashCode, which combines the same fields with the
         * factor 31.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ThisState thisState = (ThisState) o;

            if (wtInsightPosition != thisState.wtInsightPosition) {
                return false;
            }
            if (wtInsightClosed != thisState.wtInsightClosed) {
                return false;
            }
            if (language != thisState.language) {
                return false;
            }
            if (units != thisState.units) {
                return false;
            }
            if (location != null ? !location.equals(thisState.location) : thisState.location != null) {
                return false;
            }
            if (newWtInsightItems != null ? !newWtInsightItems.equals(thisState.newWtInsightItems) : thisState.newWtInsightItems != null) {
                return false;
            }
            if (wtInsightItems != null ? !wtInsightItems.equals(thisState.wtInsightItems) : thisState.wtInsightItems != null) {
                return false;
            }
            if (wtInsight != null ? !wtInsight.equals(thisState.wtInsight) : thisState.wtInsight != null) {
                return false;
            }
            if (initStage != thisState.initStage) {
                return false;
            }
            if (wtInsightDataFetcherState != null ? !wtInsightDataFetcherState.equals(thisState.wtInsightDataFetcherState) : thisState.wtInsightDataFetcherState != null) {
                return false;
            }
            return eventsTrackerState != null ? eventsTrackerState.equals(thisState.eventsTrackerState) : thisState.eventsTrackerState == null;
        }

        @Override
        public int hashCode() {
            int result = language != null ? language.hashCode() : 0;
            result = 31 * result + (units != null ? units.hashCode() : 0);
            result = 31 * result + (location != null ? location.hashCode() : 0);
            result = 31 * result + (newWtInsightItems != null ? newWtInsightItems.hashCode() : 0);
            result = 31 * result + (wtInsightItems != null ? wtInsightItems.hashCode() : 0);
            result = 31 * result + (wtInsight != null ? wtInsight.hashCode() : 0);
            result = 31 * result + wtInsightPosition;
            result = 31 * result + (wtInsightClosed ? 1 : 0);
            result = 31 * result + (initStage != null ? initStage.hashCode() : 0);
            result = 31 * result + (wtInsightDataFetcherState != null ? wtInsightDataFetcherState.hashCode() : 0);
            result = 31 * result + (eventsTrackerState != null ? eventsTrackerState.hashCode() : 0);
            return result;
        }

        @NonNull
        @Override
        public String toString() {
            return "ThisState{" +
                    "language=" + language +
                    ", units=" + units +
                    ", location=" + location +
                    ", newWtInsightItems=" + newWtInsightItems +
                    ", wtInsightItems=" + wtInsightItems +
                    ", wtInsight=" + wtInsight +
                    ", wtInsightPosition=" + wtInsightPosition +
                    ", wtInsightClosed=" + wtInsightClosed +
                    ", initStage=" + initStage +
                    ", wtInsightDataFetcherState=" + wtInsightDataFetcherState +
                    ", eventsTrackerState=" + eventsTrackerState +
                    '}';
        }
    }

    /**
     * Pairs the widget snapshot with the FrameLayout's own saved state. Both are written and read
     * in the same order: snapshot first, then superState.
     */
    private static class State implements Parcelable {
        public static final Creator<State> CREATOR = new Creator<State>() {
            @Override
            public State createFromParcel(Parcel in) {
                return new State(in);
            }

            @Override
            public State[] newArray(int size) {
                return new State[size];
            }
        };
        private final ThisState thisState;
        private final Parcelable superState;

        private State(Parcel source) {
            this.thisState = source.readParcelable(ThisState.class.getClassLoader());
            this.superState = source.readParcelable(getClass().getClassLoader());
        }

        private State(ThisState thisState, Parcelable superState) {
            this.thisState = thisState;
            this.superState = superState;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(this.thisState, flags);
            dest.writeParcelable(this.superState, flags);
        }

        @NonNull
        @Override
        public String toString() {
            return "State{" +
                    "thisState=" + thisState +
                    ", superState=" + superState +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof State)) {
                return false;
            }
            State state = (State) o;
            return Objects.equals(thisState, state.thisState) &&
                    Objects.equals(superState, state.superState);
        }

        @Override
        public int hashCode() {
            return Objects.hash(thisState, superState);
        }
    }
}
