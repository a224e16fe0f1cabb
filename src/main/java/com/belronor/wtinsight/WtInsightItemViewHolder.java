package com.belronor.wtinsight;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.joda.time.Interval;

/**
 * Abstract base whose hooks default to empty (getWeatherEventPeriods, updateHighlightableFields,
 * updateHighlightableFieldViews, getAlertsInfo), so a subclass that overrides none of them shows
 * no highlighting and no alert bar; subclasses supply fields, views, alerts and the scaling and
 * divider choices through these package-private methods.
 */
abstract class WtInsightItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * Taken from the runtime class, so each subclass logs under its own simple name rather than
     * this base class's.
     */
    final String tag = getClass().getSimpleName();

    /**
     * What code of the only message this handler acts on; resumeAfter posts it to run resume()
     * later, and cancelDelayedActions removes it.
     */
    private static final int MSG_RESUME = 1;
    /**
     * Used for both the highlight slide-in set and the callout show set; the callout hide set uses
     * HIGHLIGHTING_POP_OUT_DURATION_MILLIS instead.
     */
    private static final long HIGHLIGHTING_DURATION_MILLIS = 150;
    private static final long HIGHLIGHTING_POP_OUT_DURATION_MILLIS = 150;
    /**
     * Default pop-out scale for both axes: with 1.15 a 100 px wide field targets 115 px, the float
     * product being cast to int in showWeatherEventCallout.
     */
    private static final float DEFAULT_HIGHLIGHTABLE_FIELD_POP_OUT_WIDTH_SCALING_RATIO = 1.15f;
    private static final float DEFAULT_HIGHLIGHTABLE_FIELD_POP_OUT_HEIGHT_SCALING_RATIO = 1.15f;
    /**
     * Callout width as a share of the item view width: a 400 px wide item gets 220 px wide weather
     * event callouts.
     */
    private static final float WEATHER_EVENT_CALLOUT_CHICKLET_WIDTH_RATIO = 0.55f;

    /**
     * One shared instance for every callout; each callout's layout listener overwrites its custom
     * top and bottom, and the shadow follows those custom bounds because setUseCustomShadowBounds
     * is enabled in the constructor.
     */
    private final WtInsightHighlightingOutlineProvider calloutOutlineProvider;
    /**
     * Given to the overlay views of fields popped out by a callout, so their raised elevation
     * casts a shadow using the field offsets.
     */
    private final ViewOutlineProvider fieldOutlineProvider;

    /**
     * Handler with deferred actions
     */
    final Handler uiThreadHandler = new Handler(Looper.getMainLooper(), msg -> {
        // Returning true for MSG_RESUME tells the Handler the message was consumed, so its own
        // handleMessage is not called; any other code returns false.
        boolean result = true;

        switch (msg.what) {
            case MSG_RESUME:
                resume();
                break;

            default:
                result = false;
        }

        return result;
    });

    /**
     * {@link WtInsightItem} backing this item
     */
    @NonNull
    final WtInsightItem item;

    /**
     * Starts progress animation once {@link #progressBar} is laid out
     */
    final View.OnLayoutChangeListener progressBarLayoutChangedListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Removing itself first keeps this listener one-shot; otherwise every later layout of
            // the bar would call start() again. start() re-adds it only if the width is still
            // zero.
            progressBar.removeOnLayoutChangeListener(this);
            start();
        }
    };

    /**
     * {@link android.animation.Animator.AnimatorListener} to callback on animation events
     */
    final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        /**
         * Flag indicating that the animation was canceled prior to finishing execution
         */
        boolean animationCanceled;

        @Override
        public void onAnimationStart(Animator animation) {
            ALog.d.tagFmt(tag, "onAnimationStart :: item = %s, animation = %s", item, animation);
        }

        // On cancel Android calls onAnimationCancel before onAnimationEnd, so the flag set there
        // reaches the widget here. Progress is saved before the widget is told, so a rebind
        // restores the bar, and the flag is reset for the next run.
        @Override
        public void onAnimationEnd(Animator animation) {
            ALog.d.tagFmt(tag, "onAnimationEnd :: item = %s, animation = %s", item, animation);
            wtInsightItemState.setProgress(progressBar.getProgress());
            widget.onWtInsightItemFinished(item, animationCanceled);
            animationCanceled = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            ALog.d.tagFmt(tag, "onAnimationCancel :: item = %s, animation = %s", item, animation);
            animationCanceled = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            ALog.d.tagFmt(tag, "onAnimationRepeat :: item = %s, animation = %s", item, animation);
        }
    };

    /**
     * Horizontal progress bar displaying chicklet visibility time
     */
    ProgressBar progressBar;

    /**
     * Animator that animates {@link #progressBar} progress value
     */
    ObjectAnimator progressAnimator;

    /**
     * {@link WxLocation} backing this item
     */
    WxLocation location;

    /**
     * {@link WxUnit} backing this item
     */
    WxUnit units;

    /**
     * {@link WxLanguage} backing this item item
     */
    WxLanguage language;

    /**
     * {@link WtInsightItemState} for this view holder
     */
    WtInsightItemState wtInsightItemState;

    /**
     * Parent {@link WxWtInsightWidget wt insight widget}
     */
    WxWtInsightWidget widget;

    /**
     * Mapping between time periods, weather event categories and collections of {@link WtInsightHighlightableField}'s on which weather views can be highlighted
     */
    private final Map<WxWeatherEvent.WxWeatherEventPeriod, Map<WxWeatherEvent.WxWeatherEventCategory, List<WtInsightHighlightableField>>> highlightableFields = new HashMap<>();
    /**
     * Mapping between {@link WtInsightHighlightableField}'s and the views displaying them
     */
    private final Map<WtInsightHighlightableField, View> highlightableFieldViews = new HashMap<>();

    /**
     * Set containing {@link WxWeatherEvents}'s for each {@link WxWeatherEventPeriod}
     */
    private final Map<WxWeatherEvent.WxWeatherEventPeriod, WxWeatherEvent.WxWeatherEvents> weatherEvents = new HashMap<>();

    /**
     * Mapping between {@link Interval}'s and collection of {@link WxWeatherEvent}'s that overlaps tah given interval
     */
    private final Map<Interval, List<WxWeatherEvent>> highlightableTimeRangeWeatherEvents = new TreeMap<>(new Comparator<Interval>() {
        @Override
        public int compare(Interval x, Interval y) {
            // Intervals are ordered by start millis, then by end millis, so two fields whose
            // intervals start at the same instant but end differently get separate entries.
            final int result = Long.compare(x.getStartMillis(), y.getStartMillis());
            return (result != 0) ? result : Long.compare(x.getEndMillis(), y.getEndMillis());
        }
    });

    /**
     * Mapping between {@link WxWeatherEvent}'s and {@link WtInsightHighlightableField}'s on which that events are highlighted
     */
    private final Map<WxWeatherEvent, List<WtInsightHighlightableField>> weatherEventsHighlighting = new LinkedHashMap<>();

    /**
     * Mapping between {@link WtInsightHighlightableField}'s and {@link WxWeatherEvent}'s they are highlighted with
     */
    private final Map<WtInsightHighlightableField, Set<WxWeatherEvent>> highlightableFieldWeatherEvents = new HashMap<>();

    /**
     * Collection of overlay items displaying underlying {@link WtInsightHighlightableField}'s with their background highlighted, each item is backed by corresponding {@link WtInsightHighlightingOverlayItem}
     */
    private final Map<WtInsightHighlightableField, WtInsightHighlightingOverlayItem> wtInsightHighlightableFieldsOverlayItems = new HashMap<>();

    /**
     * {@link WtInsightHighlightableField} who's weather event callout is currently shown or being shown, will be {@code null} when callout is not shown
     */
    private WtInsightHighlightableField calloutHighligthableField;

    /**
     * {@link WxWeatherEvent} who's callout is currently shown or being shown, will be {@code null} when callout is not shown
     */
    private WxWeatherEvent calloutWeatherEvent;
    /**
     * View containing weather event callout currently shown
     */
    private View weatherEventCalloutView;

    /**
     * {@link AnimatorSet} that show weather event description callout above or below the field on which corresponding weather event is highlighted
     */
    private AnimatorSet showHighlightingCalloutAnimation;

    /**
     * {@link AnimatorSet} that hides currently shown weather event description callout
     */
    private AnimatorSet hideHighlightingCalloutAnimation;

    /**
     * {@link RectF} describing bounds of the area of the item view's content where weather event callout can be shown
     */
    private final RectF weatherEventCalloutViewArea = new RectF();

    /**
     * List of {@link AlertInfo} for this view holder
     */
    private List<AlertInfo> alerts = null;

    /**
     * Flag indicating if full-screen view with alert details is shown
     */
    private boolean alertDetailsShown = false;

    /**
     * Forwards item view layout changes to {@link #onLayoutChange}
     */
    private final View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Kept in a field so the very same instance is added in onAttachedToWindow and removed
            // in onDetachedFromWindow.
            WtInsightItemViewHolder.this.onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }
    };

    /**
     * {@link AnimatorSet} for animating weather event highlighting
     */
    private AnimatorSet showHighlightingAnimation;

    /**
     * {@link FrameLayout} that is used to display highlighting of some of the fields
     */
    private final FrameLayout highlightingOverlay;

    /**
     * Looks up the highlighting overlay once and builds both outline providers from dimension
     * resources; they share the shadow radius and differ only in offsets. The overlay can be
     * absent from the layout, which updateHighlightingOverlay and resetHighlighting check before
     * using it.
     */
    WtInsightItemViewHolder(@NonNull View itemView, @NonNull WtInsightItem item) {
        super(itemView);
        highlightingOverlay = itemView.findViewById(R.id.wt_insight_item_content_highlighting_overlay);
        this.item = item;
        final Resources resource = itemView.getContext().getResources();
        final float shadowRadius = resource.getDimension(R.dimen.wt_insight_highlighting_shadow_radius);

        final int calloutOutlineHorizontalOffset = (int) resource.getDimension(R.dimen.wt_insight_callout_shadow_horizontal_offset);
        final int calloutOutlineVerticalOffset = (int) resource.getDimension(R.dimen.wt_insight_callout_shadow_vertical_offset);
        calloutOutlineProvider = new WtInsightHighlightingOutlineProvider(calloutOutlineHorizontalOffset, calloutOutlineVerticalOffset, shadowRadius);
        // Only the callout provider uses custom shadow bounds; its top and bottom are set later
        // from each callout's measured content and arrow.
        calloutOutlineProvider.setUseCustomShadowBounds(true);

        final int fieldOutlineHorizontalOffset = (int) resource.getDimension(R.dimen.wt_insight_highlighted_field_shadow_horizontal_offset);
        final int fieldOutlineVerticalOffset = (int) resource.getDimension(R.dimen.wt_insight_highlighted_field_shadow_vertical_offset);
        fieldOutlineProvider = new WtInsightHighlightingOutlineProvider(fieldOutlineHorizontalOffset, fieldOutlineVerticalOffset, shadowRadius);
    }

    /**
     * Called by {@link RecyclerView} when item is being bound
     *
     * @param widget                      currently bound {@link WxWtInsightWidget}
     * @param wtInsightItemState          {@link WtInsightItemState state of this view holder}
     * @param progressBar                 {@link ProgressBar} displaying {@link com.belronor.wtinsight.WtInsightItem} visibility time
     * @param location                    {@link WxLocation} backing this item
     * @param units                       {@link WxUnit} to display data in
     * @param language                    {@link WxLanguage} to use when retrieving localized strings for this item
     * @param selectedRecentWeatherEvents {@link WxWeatherEvent.WxWeatherEvents} to highlight for view being bound
     */
    void onBind(@NonNull final WxWtInsightWidget widget,
                @NonNull final WtInsightItemState wtInsightItemState,
                @NonNull ProgressBar progressBar,
                @NonNull WxLocation location,
                @NonNull WxUnit units,
                @NonNull WxLanguage language,
                @NonNull WxWeatherEvent.WxWeatherEvents selectedRecentWeatherEvents) {
        ALog.d.tagFmt(tag, "onBind :: widget = %s, state = %s, progressBar = %s, location = %s, units = %s, language = %s, weatherEvents = %s", widget, wtInsightItemState, progressBar, location, units, language, selectedRecentWeatherEvents);
        this.widget = widget;

        // Order matters: alerts are fetched before initAlertBar reads them, and the widget is
        // stored before anything can call back into it. setWeatherEvents at the end only stores
        // the events; fields are linked to them later in updateHighlighting, run by start() or by
        // a layout change.
        alerts = getAlertsInfo();
        adjustTitleStyles();
        this.wtInsightItemState = wtInsightItemState;
        this.progressBar = progressBar;

        // Restores the progress saved in the state, so an item paused at 40 shows 40 again when
        // rebound and start() animates on from there.
        progressBar.setProgress(wtInsightItemState.getProgress());

        this.location = location;
        this.units = units;
        this.language = language;

        initAlertBar();
        setWeatherEvents(selectedRecentWeatherEvents);
    }

    /**
     * Called by {@link RecyclerView} when item is released by view holder
     */
    void onRecycled() {
        ALog.d.tagFmt(tag, "onRecycled");
        cancelDelayedActions();
        // stop() still needs progressBar to remove its layout listener, so it runs before that
        // reference is dropped.
        stop();

        // Release references held by the view holder
        progressBar = null;
        wtInsightItemState = null;
        location = null;
        units = null;
        language = null;

        // Events are cleared before resetHighlighting cancels animations and removes overlay items
        // and callout state; widget is nulled last because animations canceled during the reset
        // may still call their end listeners, which use it.
        weatherEvents.clear();
        resetHighlighting();

        widget = null;
    }

    /**
     * Called when the View previously created by this ViewHolder has been attached to a window
     */
    void onAttachedToWindow() {
        ALog.d.tagMsg(tag, "onAttachedToWindow");
        // Registered only while attached, so a detached view's layout changes never trigger a
        // highlighting rebuild.
        itemView.addOnLayoutChangeListener(onLayoutChangeListener);
    }

    /**
     * Called when the View previously created by this ViewHolder has been detached from a window
     */
    void onDetachedFromWindow() {
        ALog.d.tagMsg(tag, "onDetachedFromWindow");
        itemView.removeOnLayoutChangeListener(onLayoutChangeListener);
    }

    /**
     * Only on small devices: keeps the title section's start and end padding, replaces top and
     * bottom padding with the small dimensions and swaps both labels to the small text styles. It
     * stops quietly if any of the three views is missing, and running again on each bind applies
     * the same values. Reassigning the same layout params requests a new layout pass.
     */
    void adjustTitleStyles() {
        final boolean isSmallDevice = Extensions.isSmallDevice(getContext());

        if (!isSmallDevice) {
            return;
        }

        final LinearLayout titleSection = itemView.findViewById(R.id.title_section);
        final CustomFontTextViewCompat locationLabel = itemView.findViewById(R.id.wt_insight_location_label);
        final CustomFontTextViewCompat itemTitleLabel = itemView.findViewById(R.id.wt_insight_item_title_label);

        if ((titleSection == null) || (locationLabel == null) || (itemTitleLabel == null)) {
            return;
        }

        Resources r = getContext().getResources();

        final int titleSectionPadStart = titleSection.getPaddingStart();
        final int titleSectionPadEnd = titleSection.getPaddingEnd();
        final int titleSectionPadTop = (int) r.getDimension(R.dimen.wt_insight_item_title_padding_top_small);
        final int titleSectionPadBottom = (int) r.getDimension(R.dimen.wt_insight_item_title_padding_bottom_small);
        final ViewGroup.LayoutParams titleSectionLayoutParams = titleSection.getLayoutParams();

        titleSection.setPadding(titleSectionPadStart, titleSectionPadTop, titleSectionPadEnd, titleSectionPadBottom);
        titleSection.setLayoutParams(titleSectionLayoutParams);

        itemTitleLabel.setTextAppearance(R.style.WtInsightChicletTitleLabelSmall);
        locationLabel.setTextAppearance(R.style.WtInsightLocationLabelSmall);
    }

    /**
     * Called when an touch event is dispatched to this item view
     *
     * @param event The MotionEvent object containing full information about
     *              the event.
     * @return {@code true} if the event was handled, {@code false} otherwise.
     */
    boolean onTouchEvent(MotionEvent event) {
        // Logs the event and returns false, so nothing is consumed here; tap handling happens in
        // onTap.
        ALog.d.tagFmt(tag, "onTouchEvent :: event = %s", event);
        boolean handled = false;

        return handled;
    }

    /**
     * Called when item view was tapped
     *
     * @param x Horizontal coordinate of tap
     * @param y Vertical coordinate of tap
     * @return {@code true} if tap is handled, {@code false} otherwise
     */
    boolean onTap(int x, int y) {
        // Priority: a tap on a highlighted field other than the one whose callout is open shows
        // that field's callout; otherwise any open callout, event or hint, is hidden; otherwise a
        // tap on the alert bar opens details at the alert now visible. Tapping the field whose
        // callout is open therefore closes it. x and y are screen coordinates, as both
        // getTappedHighlightableField and the alert bar's screen rect compare them.
        ALog.d.tagFmt(tag, "onTap :: x = %d, y = %d", x, y);
        boolean handled = false;
        final WtInsightHighlightableField tappedField = getTappedHighlightableField(x, y);

        if ((tappedField != null) && !tappedField.equals(calloutHighligthableField)) {
            showWeatherEventCallout(tappedField);
            handled = true;
            // The widget is told only when a callout is opened, not when one is closed or alert
            // details open.
            widget.onTap();
        } else if (isWeatherEventCalloutShown()) {
            hideWeatherEventCallout();
            handled = true;
        } else if (isAlertBarTapped(x, y)) {
            final int currentlyVisibleAlertIndex = alertBarView.getCurrentlyVisibleItemIndex();

            showAlertDetails(alerts, currentlyVisibleAlertIndex);
            handled = true;
        }

        return handled;
    }

    /**
     * Clears highlightable fields and makes their views visible again
     */
    void clearHighlightableFields() {
        ALog.d.tagFmt(tag, "clearHighlightableFields :: highlightableFields = %s, highlightableFieldViews = %s", highlightableFields, highlightableFieldViews);
        highlightableFields.clear();

        // Views hidden by onFieldHighlighted are made visible again before the map is cleared;
        // otherwise they would stay invisible once their overlay copies are removed.
        for (final View fieldView : highlightableFieldViews.values()) {
            fieldView.setVisibility(View.VISIBLE);
        }
        highlightableFieldViews.clear();
    }

    /**
     * Called when an item view's layout bound change
     *
     * @param v        The view whose state has changed.
     * @param left     The new value of the view's left property.
     * @param top      The new value of the view's top property.
     * @param right    The new value of the view's right property.
     * @param bottom   The new value of the view's bottom property.
     * @param oldLeft  The previous value of the view's left property.
     * @param oldTop   The previous value of the view's top property.
     * @param oldRight The previous value of the view's right property.
     * @param oldBottom The previous value of the view's bottom property.
     */
    void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ALog.d.tagFmt(tag, "onLayoutChange :: v = %s, left = %d, top = %d, right = %d, bottom = %d, oldLeft = %d, oldTop = %d, oldRight = %d, oldBottom = %d", v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);

        // Rebuilds only when the subclass reports changed fields, which the default never does;
        // the rebuild closes any callout and replays the slide-in.
        if (highlightableFieldsChanged()) {
            updateHighlighting();
            showHighlighting();
        }
    }

    /**
     * Starts item view visibility animation
     */
    void start() {
        ALog.d.tagFmt(tag, "start :: item = %s, progressAnimator = %s, progressBar.getWidth() = %d", item, progressAnimator, progressBar.getWidth());
        cancelDelayedActions();
        // Highlighting is rebuilt on every start(), so the overlay matches the current events and
        // fields and any open callout is closed.
        updateHighlighting();

        // A zero width means the bar is not laid out yet; the one-shot listener calls start()
        // again after layout. An existing animator is left alone, so a second start() does not
        // restart progress.
        if (progressBar.getWidth() == 0) {
            progressBar.addOnLayoutChangeListener(progressBarLayoutChangedListener);
        } else if (progressAnimator == null) {
            if (widget.isAutoAdvanceWtInsight()) {
                // Animates the bar's progress property from its current value to 100 over the time
                // left, so starting from 40 the remaining 60 steps fill the whole remaining
                // visible time.
                progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", new int[] {progressBar.getProgress(), 100});
                progressAnimator.setDuration(wtInsightItemState.getTimeLeftVisibleMillis());
                progressAnimator.addListener(animatorListener);
                progressAnimator.start();
            } else {
                // Without auto-advance the bar is filled at once and no animator is created, so no
                // finished callback comes from animatorListener.
                progressBar.setProgress(100);
                wtInsightItemState.setProgress(100);
            }
        }

        // Reported on every call, including the retry made from the progress bar's layout
        // listener.
        widget.onWtInsightItemShown(this, wtInsightItemState);
    }

    /**
     * Called when {@link LifecycleOwner lifecycle owner} that owns item changes lifecycle state
     *
     * @param lifecycleEvent to handle
     */
    void onLifecycleEvent(Lifecycle.Event lifecycleEvent) {
        // Only logs; a subclass can override this to react to lifecycle events.
        ALog.d.tagFmt(tag, "onLifecycleEvent :: lifecycleEvent = %s", lifecycleEvent);
    }

    /**
     * Populate an alert bar views with alerts from this item
     * If no alerts are applicable for this item, then alert bar will be hidden and not started
     */
    void onChickletShown() {
        ALog.d.tagMsg(tag, "onChickletShown");
        // The alert bar restarts from its first alert each time the item is shown; a missing view
        // or a null list leaves it untouched.
        if ((alertBarView != null) && (alerts != null)) {
            if (alerts.isEmpty()) {
                alertBarView.setVisibility(View.INVISIBLE);
            } else {
                alertBarView.setVisibility(View.VISIBLE);
                alertBarView.moveToFirst();
                alertBarView.startAnimation();
            }
        }
        // Does nothing unless updateHighlighting prepared an animation, which needs at least one
        // field linked to an event.
        showHighlighting();

        // Runs after the slide-in starts; the hint anchors to overlay items that start() built
        // through updateHighlighting.
        showHintIfNecessary();
    }

    /**
     * Stops animation on item to be hidden
     */
    void onChickletHidden() {
        ALog.d.tagMsg(tag, "onChickletHidden");
        // Only the alert bar is stopped here; progress and highlighting are left as they are.
        if (alertBarView != null) {
            alertBarView.stopAnimation();
        }
    }

    /**
     * List of items to be displayed by alert bar
     * By default this function returns {@code null} which disables the alert bar from being displayed.
     * To enable and populate the alert bar, provide non-null set of applicable {@link AlertInfo alerts}
     * in this method.
     */
    @Nullable
    List<AlertInfo> getAlertsInfo() {
        return null;
    }

    /**
     * Animated bar displaying alerts
     */
    private WtInsightAnimatedAlertBarView alertBarView;

    /**
     * Init an alert bar views from alerts returned by {@link WtInsightItemViewHolder#getAlertsInfo()}
     * If no alerts are applicable for this item, then alert bar will be hidden and not started
     */
    void initAlertBar() {
        // Looked up on every bind because a layout without the bar leaves it null, which each
        // alert method checks. An empty or null list hides the bar with INVISIBLE, which keeps its
        // space in the layout.
        alertBarView = itemView.findViewById(R.id.wt_insight_animated_alert_bar);

        if (alertBarView == null) {
            return;
        }

        if ((alerts != null) && !alerts.isEmpty()) {
            alertBarView.setVisibility(View.VISIBLE);
            alertBarView.setItems(alerts);
        } else {
            alertBarView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called when alert details are hidden, resumes alert bar from the given alert index
     */
    void onAlertDetailsHidden(int index) {
        // The flag is cleared only when the bar exists, which matches showAlertDetails, the only
        // place that sets it, and that requires the bar to be present.
        if (alertBarView != null) {
            alertDetailsShown = false;
            alertBarView.updateCurrentIndex(index);
            alertBarView.startAnimation();
        }
    }

    /**
     * Stops item view visibility animation
     */
    void stop() {
        // When the animator is running, cancel() makes animatorListener report the item finished
        // as canceled before removeAllListeners detaches it; the animator is then dropped so the
        // next start() builds a new one from the saved progress.
        ALog.d.tagFmt(tag, "stop :: item = %s, progressAnimator = %s", item, progressAnimator);
        cancelDelayedActions();
        // Removing the one-shot listener keeps a pending layout of the bar from restarting the
        // item after it was stopped.
        progressBar.removeOnLayoutChangeListener(progressBarLayoutChangedListener);

        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator.removeAllListeners();
            progressAnimator = null;
        }
    }

    /**
     * Pauses item view visibility animation
     */
    void pause() {
        ALog.d.tagMsg(tag, "pause");
        // -1 means pause with no automatic resume, because pauseFor schedules one only for
        // positive durations.
        pauseFor(-1L);
    }

    /**
     * Pauses item view visibility animation for specified duration, and resumes back when time expires
     *
     * @param millis Time to pause for
     */
    void pauseFor(long millis) {
        // Progress is saved at the pause so the state matches the bar. With no animator, before
        // layout or with auto-advance off, nothing is paused and no resume is scheduled.
        // pauseFor(3000) pauses now and posts MSG_RESUME so resume() runs 3 seconds later.
        ALog.d.tagFmt(tag, "pauseFor :: progressAnimator = %s, millis = %d", progressAnimator, millis);
        cancelDelayedActions();

        if (progressAnimator != null) {
            progressAnimator.pause();
            wtInsightItemState.setProgress(progressBar.getProgress());

            if (millis > 0) {
                resumeAfter(millis);
            }
        }
    }

    /**
     * Starts item view visibility animation
     */
    void resume() {
        // Dropping any pending delayed resume first keeps a manual resume and a scheduled one from
        // both firing; resuming an animator that is not paused has no effect.
        ALog.d.tagMsg(tag, "resume :: progressAnimator = %s", progressAnimator);
        cancelDelayedActions();

        if (progressAnimator != null) {
            progressAnimator.resume();
        }
    }

    /**
     * Resume item view animation after specified duration. Previously scheduled resume is canceled.
     *
     * @param millis millis duration
     */
    void resumeAfter(long millis) {
        // Zero or negative durations resume immediately; otherwise MSG_RESUME is posted to the
        // main looper and handled by uiThreadHandler's callback.
        ALog.d.tagFmt(tag, "resumeAfter :: progressAnimator = %s, millis = %d", progressAnimator, millis);
        cancelDelayedActions();

        if (millis > 0) {
            uiThreadHandler.removeMessages(MSG_RESUME);
            uiThreadHandler.sendEmptyMessageDelayed(MSG_RESUME, millis);
        } else {
            resume();
        }
    }

    /**
     * Rewinds chicklet to the beginning
     */
    void rewindToBeginning() {
        // Only the saved state and the bar's displayed value change here; the progress animator,
        // if any, is not touched.
        ALog.d.tagMsg(tag, "rewindToBeginning");
        cancelDelayedActions();
        wtInsightItemState.rewindToBeginning();
        progressBar.setProgress(wtInsightItemState.getProgress());
    }

    /**
     * Jumps chicklet to the end
     */
    void rewindToEnd() {
        // Like rewindToBeginning, this changes the saved state and the bar value but not the
        // animator.
        ALog.d.tagMsg(tag, "rewindToEnd");
        cancelDelayedActions();
        wtInsightItemState.rewindToEnd();
        progressBar.setProgress(wtInsightItemState.getProgress());
    }


    /**
     * Getter for rootView's context
     *
     * @return rootView's context
     */
    Context getContext() {
        return itemView.getContext();
    }

    /**
     * Set {@link WxWeatherEvents} for current {@link WxWeatherEventPeriod}s to highlight
     *
     * @param weatherEvents to set
     */
    void setWeatherEvents(@NonNull WxWeatherEvent.WxWeatherEvents weatherEvents) {
        ALog.d.tagFmt(tag, "setWeatherEvents :: weatherEvents = %s", this.weatherEvents);
        // Keeps only events whose period is in getWeatherEventPeriods and groups them by period;
        // with the default empty list nothing is kept and no field gets highlighted. The map is
        // replaced on each call, not merged.
        final List<WxWeatherEvent.WxWeatherEventPeriod> selectedPeriods = getWeatherEventPeriods();
        this.weatherEvents.clear();

        for (WxWeatherEvent event : weatherEvents) {
            if (selectedPeriods.contains(event.period)) {
                // A period's container is created on its first event, so periods without events
                // get no key and updateHighlighting skips them.
                WxWeatherEvent.WxWeatherEvents eventsPerPeriod = this.weatherEvents.get(event.period);
                if (eventsPerPeriod == null) {
                    eventsPerPeriod = new WxWeatherEvent.WxWeatherEvents(2);
                    this.weatherEvents.put(event.period, eventsPerPeriod);
                }
                eventsPerPeriod.add(event);
            }
        }
        ALog.d.tagFmt(tag, "setWeatherEvents :: selected weatherEvents = %s", this.weatherEvents);
    }

    /**
     * Getter for weather event periods for which weather events should be highlighted on this item
     *
     * @return list range for which weather events should be highlighted on this item, empty list of none
     */
    @NonNull
    List<WxWeatherEvent.WxWeatherEventPeriod> getWeatherEventPeriods() {
        // Default: no periods, so setWeatherEvents keeps no events for this item.
        return new ArrayList<>();
    }

    /**
     * Fills the list with this item's {@link WtInsightHighlightableField}'s for the given period and category
     *
     * @param period                {@link WxWeatherEventPeriod} for which highlightable fields should be updated
     * @param category              {@link WxWeatherEventCategory} for which highlightable fields should be updated
     * @param highlightableFields {@link List} of {@link WtInsightHighlightableField} to fill
     */
    void updateHighlightableFields(@NonNull WxWeatherEvent.WxWeatherEventPeriod period, @NonNull WxWeatherEvent.WxWeatherEventCategory category, @NonNull List<WtInsightHighlightableField> highlightableFields) {
        // Hook called by updateHighlighting once for each period that has events and for each
        // category; the list is already stored in highlightableFields, so whatever a subclass adds
        // is kept and later matched against events.
        ALog.d.tagFmt(tag, "updateHighlightableFields :: period = %s, category = %s, highlightableFields = %s", period, category, highlightableFields);
    }

    /**
     * Maps {@link WtInsightHighlightableField}'s to their corresponding {@link View}'s
     *
     * @param highlightableFieldViews {@link Map} to fill
     */
    void updateHighlightableFieldViews(@NonNull Map<WtInsightHighlightableField, View> highlightableFieldViews) {
        // Hook: a subclass puts each field's displayed view into the map; onFieldHighlighted hides
        // those views while their overlays show, and clearHighlightableFields shows them again.
        ALog.d.tagFmt(tag, "updateHighlightableFieldViews :: highlightableFieldViews = %s", highlightableFieldViews);
    }

    /**
     * Returns {@code true} if ad can be embedded into this item
     *
     * @return {@code true} id ad can be embedded, {@code false} otherwise
     */
    boolean canFitAd() {
        // Default allows an ad in this item; a subclass can return false.
        return true;
    }

    /**
     * The count of fields popping out together is passed so a subclass can scale groups
     * differently; the default ignores it.
     */
    float getHighlightableFieldPopOutWidthScaling(int highlightableFieldsGroupSize) {
        return DEFAULT_HIGHLIGHTABLE_FIELD_POP_OUT_WIDTH_SCALING_RATIO;
    }

    float getHighlightableFieldPopOutHeightScaling(int highlightableFieldsGroupSize) {
        return DEFAULT_HIGHLIGHTABLE_FIELD_POP_OUT_HEIGHT_SCALING_RATIO;
    }

    /**
     * Default: no dividers; showWeatherEventCallout also requires more than one field in the group
     * before adding any.
     */
    boolean showDividersForHighlightableFieldsGroup() {
        return false;
    }

    private boolean shouldShowHintCallout() {

        // Reads the hint flag from the private preferences file; a missing key counts as true, so
        // the hint keeps showing until setHideHintCallout writes false.
        final SharedPreferences preferences = getContext().getSharedPreferences("wt_insights_prefs",
                Context.MODE_PRIVATE);
        return preferences.getBoolean("wt_insights_pref_key_show_hint", true);
    }

    private void setHideHintCallout() {
        // Called when an event callout finishes showing; apply() writes to disk in the background,
        // while the next read already sees false.
        final SharedPreferences preferences = getContext().getSharedPreferences("wt_insights_prefs",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("wt_insights_pref_key_show_hint", false);
        editor.apply();
    }

    private void showHintIfNecessary() {
        // Runs only when some field is highlighted and the hint flag is still set; the hint
        // anchors to the highlighted field with the smallest y.
        if (!wtInsightHighlightableFieldsOverlayItems.isEmpty() && shouldShowHintCallout()) {
            final List<WtInsightHighlightableField> fields = new ArrayList<>(wtInsightHighlightableFieldsOverlayItems.keySet());

            // Sort fields by y position
            Collections.sort(fields, (left, right) -> Float.compare(left.getY(), right.getY()));

            final WtInsightHighlightableField topField = fields.get(0);
            final WtInsightHighlightingOverlayItem item = wtInsightHighlightableFieldsOverlayItems.get(topField);

            if (null == item) {
                return;
            }

            // Registering the hint as the current callout lets a tap outside fields hide it
            // through onTap, and makes a new event callout play the hint's hide set first.
            final View calloutView = createHintTextCallout(R.layout.wt_insight_hint_callout);
            weatherEventCalloutView = calloutView;
            final View calloutContent = calloutView.findViewById(R.id.wt_insight_weather_event_callout_content);
            final View.OnLayoutChangeListener calloutLayoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    final int arrowHeight = (int) getContext().getResources().getDimension(R.dimen.wt_insight_weather_event_callout_arrow_height);
                    final int calloutHeight = calloutContent.getHeight() + arrowHeight;

                    // Shadow bounds for the hint: custom top is the arrow height and custom bottom
                    // adds it to the content height, so an arrow of 12 and content of 80 give 12
                    // and 92. The outline is invalidated only when these values change.
                    if ((arrowHeight != calloutOutlineProvider.getCustomTop()) ||
                            (calloutHeight != calloutOutlineProvider.getCustomBottom())) {
                        calloutOutlineProvider.setCustomTop(arrowHeight);
                        calloutOutlineProvider.setCustomBottom(calloutHeight);
                        calloutView.invalidateOutline();
                    }

                    final int[] location = new int[2];
                    calloutView.getLocationOnScreen(location);
                    final RectF bounds = new RectF(location[0], location[1], location[0] + calloutView.getWidth(), location[1] + calloutView.getHeight());

                    // Reports the hint's current screen bounds on each layout pass while it grows;
                    // the listener is removed when the show set ends.
                    widget.onWeatherEventCalloutShown(bounds);
                }
            };

            calloutView.addOnLayoutChangeListener(calloutLayoutListener);
            final RectF fieldBounds = item.getBounds();
            // Centres the hint under the field, then clamps it into the callout area: field centre
            // 100, width 300 and area left 16 give -50, raised to 16. If the right edge then
            // passes the area's right edge, the hint is shifted left to end exactly there.
            float calloutLeft = fieldBounds.centerX() - (calloutView.getMeasuredWidth() / 2.0f);
            calloutLeft = calloutLeft > weatherEventCalloutViewArea.left ? calloutLeft : weatherEventCalloutViewArea.left;

            float calloutRight = calloutLeft + calloutView.getMeasuredWidth();
            if (calloutRight > weatherEventCalloutViewArea.right) {
                calloutLeft = weatherEventCalloutViewArea.right - calloutView.getMeasuredWidth();
                calloutRight = weatherEventCalloutViewArea.right;
            }

            final View calloutArrow = calloutView.findViewById(R.id.wt_insight_weather_event_callout_arrow);
            final int calloutArrowHeight = calloutArrow.getMeasuredHeight();
            // Arrow x is relative to the callout, so it stays under the field centre after
            // clamping: 100 - 16 - 10, half an arrow width of 20, gives 74.
            calloutArrow.setX(fieldBounds.centerX() - calloutLeft - (calloutArrow.getMeasuredWidth() / 2.0f));

            // The hint's top overlaps the field's bottom by the arrow height.
            float calloutTop = fieldBounds.bottom - calloutArrowHeight;

            final RectF calloutBounds = new RectF();
            calloutBounds.set(calloutLeft, calloutTop, calloutRight, calloutTop + calloutView.getMeasuredHeight());
            calloutView.setX(calloutLeft);
            calloutView.setY(calloutTop);
            // Added at zero size; the show animators grow its layout width and height up to the
            // measured size.
            highlightingOverlay.addView(calloutView, new FrameLayout.LayoutParams(0, 0));

            final List<Animator> showAnimators = new ArrayList<>();
            final List<Animator> hideAnimators = new ArrayList<>();

            ValueAnimator val = ValueAnimator.ofInt(0, (int) calloutBounds.width());
            val.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = calloutView.getLayoutParams();
                    layoutParams.width = val;
                    calloutView.setLayoutParams(layoutParams);
                }
            });
            showAnimators.add(val);

            val = ValueAnimator.ofInt(0, (int) calloutBounds.height());
            val.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = calloutView.getLayoutParams();
                    layoutParams.height = val;
                    calloutView.setLayoutParams(layoutParams);
                }
            });
            showAnimators.add(val);

            // Once fully shown, the hint fades out over 400 ms after a 5 second delay.
            ObjectAnimator calloutFadeOutAnimator = ObjectAnimator.ofFloat(calloutView, View.ALPHA, 1f, 0f);
            calloutFadeOutAnimator.setDuration(400);
            calloutFadeOutAnimator.setStartDelay(5000);

            calloutFadeOutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clears the references only if this hint is still the current callout, so a
                    // newer callout that replaced it keeps its state.
                    if (calloutView.equals(weatherEventCalloutView)) {
                        hideHighlightingCalloutAnimation = null;
                        weatherEventCalloutView = null;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            val = ValueAnimator.ofInt((int) calloutBounds.width(), 0);
            val.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = calloutView.getLayoutParams();
                    layoutParams.width = val;
                    calloutView.setLayoutParams(layoutParams);
                }
            });
            hideAnimators.add(val);
            val = ValueAnimator.ofInt((int) calloutBounds.height(), 0);
            val.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = calloutView.getLayoutParams();
                    layoutParams.height = val;
                    calloutView.setLayoutParams(layoutParams);
                }
            });
            hideAnimators.add(val);

            final AnimatorSet showAnimatorSet = new AnimatorSet();
            showAnimatorSet.playTogether(showAnimators);

            final AnimatorSet hideAnimatorSet = new AnimatorSet();
            hideAnimatorSet.playTogether(hideAnimators);
            hideAnimatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Hiding the hint early cancels the pending fade-out.
                    calloutFadeOutAnimator.cancel();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    hideHighlightingCalloutAnimation = null;
                    weatherEventCalloutView = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            final float calloutElevation = getContext().getResources().getDimension(R.dimen.wt_insight_callout_elevation);
            showAnimatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // When fully grown the hint is raised, stops tracking layouts, reports its
                    // final bounds (computed in the overlay's coordinates) and starts the delayed
                    // fade.
                    calloutView.setElevation(calloutElevation);
                    calloutView.removeOnLayoutChangeListener(calloutLayoutListener);
                    widget.onWeatherEventCalloutShown(calloutBounds);
                    calloutFadeOutAnimator.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            // Storing both sets lets showWeatherEventCallout chain the hint's hide set and
            // resetHighlighting cancel them.
            showHighlightingCalloutAnimation = showAnimatorSet;
            hideHighlightingCalloutAnimation = hideAnimatorSet;
            showAnimatorSet.start();
        }
    }

    /**
     * Getter for the count of number of highlighted weather events
     */
    int getNumberOfHighlightedWeatherEvents() {
        // Counts events that highlight at least one field, since highlightWeatherEvent stores no
        // event without matching fields.
        return weatherEventsHighlighting.size();
    }

    /**
     * Called after the {@link #wtInsightHighlightableFieldsOverlayItems highlighted field overlay} of {@code field} has been added, hides the field's own view
     *
     * @param field for which event has occurred
     */
    void onFieldHighlighted(@NonNull WtInsightHighlightableField field) {
        // Hides the field's own view with INVISIBLE, so its overlay copy shows in the same place
        // without changing the layout.
        ALog.d.tagFmt(tag, "onFieldHighlighted :: field = %s", field);
        final View fieldView = highlightableFieldViews.get(field);

        if (fieldView != null) {
            fieldView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * @return {@code true} if any weather event callout is being shown, {@code false} otherwise
     */
    private boolean isWeatherEventCalloutShown() {
        // The hint also counts as a shown callout, because it is stored in the same field.
        return weatherEventCalloutView != null;
    }

    /**
     * Shows weather event callout above or below anchor field
     * Callout is shown for the first weather event highlighted on {@code tappedField}
     *
     * @param tappedField {@link WtInsightHighlightableField} to show callout for
     */
    private void showWeatherEventCallout(@NonNull WtInsightHighlightableField tappedField) {
        // The field's events are a TreeSet, so the first one is the lowest in WxWeatherEvent's
        // natural order, the same event updateHighlighting used for the field's colors. Tapping
        // another field of the same event's group keeps the open callout.
        final Set<WxWeatherEvent> tappedWeatherEvents = highlightableFieldWeatherEvents.get(tappedField);
        logTappedWeatherEvents(tappedField, tappedWeatherEvents);
        final WxWeatherEvent tappedWeatherEvent = tappedWeatherEvents.iterator().next();

        if (tappedWeatherEvent.equals(calloutWeatherEvent)) {
            ALog.d.tagFmt(tag, "showWeatherEventCallout :: tappedField = %s, tappedWeatherEvent = %s; callout already shown, skipping", tappedField, tappedWeatherEvent);
            // Callout for this event is already shown
            return;
        }

        ALog.d.tagFmt(tag, "showWeatherEventCallout :: tappedField = %s, tappedWeatherEvent = %s", tappedField, tappedWeatherEvent);

        // This is the list stored for the event in weatherEventsHighlighting, so the sorts below
        // reorder it in place.
        final List<WtInsightHighlightableField> anchorFields = weatherEventsHighlighting.get(tappedWeatherEvent);

        // Sort fields by y position
        Collections.sort(anchorFields, (left, right) -> Float.compare(left.getY(), right.getY()));

        // Both variants are built and measured so their heights can be compared with the free
        // space above and below the group.
        final View calloutViewBottomPositioned = createWeatherEventCalloutView(R.layout.wt_insight_weather_event_callout_bottom_positioned, tappedWeatherEvent);
        final View calloutViewTopPositioned = createWeatherEventCalloutView(R.layout.wt_insight_weather_event_callout_top_positioned, tappedWeatherEvent);

        // Free space below the lowest field and above the highest: with area bottom 800 and lowest
        // field bottom 600 there are 200 px, so a bottom callout 150 px high fits below.
        final int bottomSpace = (int) (weatherEventCalloutViewArea.bottom - anchorFields.get(anchorFields.size()-1).getBottom());
        final int topSpace = (int) (anchorFields.get(0).getTop() - weatherEventCalloutViewArea.top);
        final int bottomCalloutHeight = calloutViewBottomPositioned.getMeasuredHeight();
        final int topCalloutHeight = calloutViewTopPositioned.getMeasuredHeight();

        WtInsightHighlightableField anchorField = null;
        final View calloutView;
        final boolean calloutPositionedOnTop;

        if (bottomSpace >= bottomCalloutHeight) {
            // Callout can be shown below anchor
            anchorField = anchorFields.get(anchorFields.size()-1);
            calloutView = calloutViewBottomPositioned;
            calloutPositionedOnTop = false;
        } else if (topSpace < topCalloutHeight) {
            // Fits neither below nor above the group, look for a higher field with enough space below it
            for (int i = anchorFields.size() - 2; i >= 0; i--) {
                final WtInsightHighlightableField candidateField = anchorFields.get(i);
                final int candidateBottomSpace = (int) (weatherEventCalloutViewArea.bottom - candidateField.getBottom());
                if (candidateBottomSpace >= bottomCalloutHeight) {
                    anchorField = candidateField;
                    break;
                }
            }
            calloutView = calloutViewBottomPositioned;
            calloutPositionedOnTop = false;
        } else {
            // Callout can be shown above anchor
            anchorField = anchorFields.get(0);
            calloutView = calloutViewTopPositioned;
            calloutPositionedOnTop = true;
        }

        final View calloutContent = calloutView.findViewById(R.id.wt_insight_weather_event_callout_content);
        final RectF calloutBounds = new RectF();
        final View.OnLayoutChangeListener calloutLayoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A top-positioned callout has its arrow below the content, so its shadow starts
                // at 0 and ends at the content height; a bottom-positioned one starts below its
                // top arrow.
                final int arrowHeight = calloutPositionedOnTop ? 0 : (int) getContext().getResources().getDimension(R.dimen.wt_insight_weather_event_callout_arrow_height);
                final int calloutHeight = calloutPositionedOnTop ? calloutContent.getHeight() : calloutContent.getHeight() + arrowHeight;

                if ((arrowHeight != calloutOutlineProvider.getCustomTop()) ||
                        (calloutHeight != calloutOutlineProvider.getCustomBottom())) {
                    calloutOutlineProvider.setCustomTop(arrowHeight);
                    calloutOutlineProvider.setCustomBottom(calloutHeight);
                    calloutView.invalidateOutline();
                }

                final int[] location = new int[2];
                calloutView.getLocationOnScreen(location);
                final RectF bounds = new RectF(location[0], location[1], location[0] + calloutView.getWidth(), location[1] + calloutView.getHeight());

                widget.onWeatherEventCalloutShown(bounds);
            }
        };
        calloutView.addOnLayoutChangeListener(calloutLayoutListener);

        // With the callout on top, fields are handled top to bottom, otherwise bottom to top, so
        // each field is stacked against the previous, already popped-out one, starting from the
        // group's edge nearest the callout.
        Collections.sort(anchorFields, calloutPositionedOnTop ? (left, right) -> Float.compare(left.getY(), right.getY()) : (left, right) -> Float.compare(right.getY(), left.getY()));

        final int highlightableFieldsCount = anchorFields.size();
        final float highlightablePopOutFieldWidth = getHighlightableFieldPopOutWidthScaling(highlightableFieldsCount);
        final float highlightablePopOutFieldHeight = getHighlightableFieldPopOutHeightScaling(highlightableFieldsCount);

        final List<Animator> showAnimators = new ArrayList<>();
        final List<Animator> hideAnimators = new ArrayList<>();

        final boolean showDividers = anchorFields.size() > 1 && showDividersForHighlightableFieldsGroup();
        final RectF poppedOutFieldBounds = new RectF();

        // Every popped-out background in the group takes the tapped field's start color, not its
        // own.
        final int startFieldOverlayColor = wtInsightHighlightableFieldsOverlayItems.get(tappedField).getColorStart();
        WtInsightHighlightableField prevField = null;

        for (final WtInsightHighlightableField field : anchorFields) {
            final WtInsightHighlightingOverlayItem item = wtInsightHighlightableFieldsOverlayItems.get(field);

            // Removing and re-adding moves the overlay view to the end of the overlay's children,
            // so it draws above the others; it keeps its layout params.
            highlightingOverlay.removeView(item.getView());
            highlightingOverlay.addView(item.getView());
            final View fieldView = item.getView();

            // Target size is the overlay size times the scaling, cast to int: 50 px high at 1.15
            // gives 57 px.
            final int targetWidth = (int) (item.getWidth() * highlightablePopOutFieldWidth);
            final int targetHeight = (int) (item.getHeight() * highlightablePopOutFieldHeight);
            final RectF fieldBounds = item.getBounds();

            float fieldOffsetAdjust = 0;

            // Only adjoining fields are shifted; the offset makes this field's popped-out edge
            // meet the previous field's popped-out edge.
            if ((prevField != null) && (calloutPositionedOnTop ? prevField.isAdjoinedAbove(field) : prevField.isAdjoinedBelow(field))) {
                // Callout on top: a previous field with top 100 and height 50 pops to 100..157;
                // the next field at top 150 gets 157 - 150 = 7 and pops to 157..214.
                fieldOffsetAdjust = calloutPositionedOnTop ? poppedOutFieldBounds.bottom - fieldBounds.top : fieldBounds.bottom - poppedOutFieldBounds.top;
            }

            final float widthDelta = targetWidth - item.getWidth();
            final float heightDelta = targetHeight - item.getHeight();

            // Grows to the left if that stays inside the item's start padding, else to the right:
            // a 100 px field grows by 15, so one at left 10 with a bound of 16 keeps left 10 and
            // moves its right edge 15 px out.
            float left = fieldBounds.left - widthDelta;
            float right = fieldBounds.right;
            boolean isLeftCan = left >= (itemView.getLeft() + itemView.getPaddingStart());
            left = isLeftCan ? left : fieldBounds.left;
            right = isLeftCan ? fieldBounds.right : fieldBounds.right + widthDelta;

            // A top callout grows fields downward from their top; a bottom callout grows them
            // upward from their bottom. Bottom case: the lowest field 150..200 with a 7 px height
            // increase pops to 143..200, and an adjoining field 100..150 gets 150 - 143 = 7 and
            // pops to 86..143.
            if (calloutPositionedOnTop) {
                poppedOutFieldBounds.set(left, fieldBounds.top + fieldOffsetAdjust, right, fieldBounds.top + targetHeight + fieldOffsetAdjust);
            } else {
                poppedOutFieldBounds.set(left, fieldBounds.top - fieldOffsetAdjust - heightDelta, right, fieldBounds.bottom - fieldOffsetAdjust);
            }

            item.setPoppedOutBackgroundColor(startFieldOverlayColor);
            // Show animators cross-fade from the highlighted to the popped-out background and move
            // and resize the overlay view; the matching hide animators below run the same changes
            // backwards.
            showAnimators.add(ObjectAnimator.ofFloat(item.getHighlightedBackground(), View.ALPHA, 1.0f, 0.0f));
            showAnimators.add(ObjectAnimator.ofFloat(item.getPoppedOutBackground(), View.ALPHA, 0.0f, 1.0f));
            showAnimators.add(ObjectAnimator.ofFloat(fieldView, View.X, item.getX(), poppedOutFieldBounds.left));
            showAnimators.add(ObjectAnimator.ofFloat(fieldView, View.Y, item.getY(), poppedOutFieldBounds.top));

            ValueAnimator val = ValueAnimator.ofInt(item.getWidth(), targetWidth);
            val.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = fieldView.getLayoutParams();
                    layoutParams.width = val;
                    fieldView.setLayoutParams(layoutParams);
                }
            });
            showAnimators.add(val);
            val = ValueAnimator.ofInt(item.getHeight(), targetHeight);
            val.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = fieldView.getLayoutParams();
                    layoutParams.height = val;
                    fieldView.setLayoutParams(layoutParams);
                }
            });
            showAnimators.add(val);
            hideAnimators.add(ObjectAnimator.ofFloat(item.getHighlightedBackground(), View.ALPHA, 0.0f, 1.0f));
            hideAnimators.add(ObjectAnimator.ofFloat(item.getPoppedOutBackground(), View.ALPHA, 1.0f, 0.0f));
            hideAnimators.add(ObjectAnimator.ofFloat(fieldView, View.X, poppedOutFieldBounds.left, item.getX()));
            hideAnimators.add(ObjectAnimator.ofFloat(fieldView, View.Y, poppedOutFieldBounds.top, item.getY()));

            val = ValueAnimator.ofInt(targetWidth, item.getWidth());
            val.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = fieldView.getLayoutParams();
                    layoutParams.width = val;
                    fieldView.setLayoutParams(layoutParams);
                }
            });
            hideAnimators.add(val);
            val = ValueAnimator.ofInt(targetHeight, item.getHeight());
            val.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = fieldView.getLayoutParams();
                    layoutParams.height = val;
                    fieldView.setLayoutParams(layoutParams);
                }
            });
            hideAnimators.add(val);

            // The field's provider returns its show animators first and its hide animators second.
            final Pair<List<Animator>, List<Animator>> contentCentering = field.getContentCenteringAnimationProvider().getContentCenteringAnimation(poppedOutFieldBounds, fieldView);

            showAnimators.addAll(contentCentering.first);
            hideAnimators.addAll(contentCentering.second);

            if (showDividers) {
                final View fieldDivider = item.getDividerView();
                boolean addDivider;
                if (calloutPositionedOnTop) {
                    // In both orders the bottom-most field is the one left without a divider.
                    addDivider = anchorFields.indexOf(field) != (anchorFields.size() - 1);
                } else {
                    addDivider = anchorFields.indexOf(field) != 0;
                }

                if (addDivider) {
                    Animator showAnimator = ObjectAnimator.ofFloat(fieldDivider, View.ALPHA, 0.0f, 1.0f);
                    showAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The divider is made visible at zero alpha when its fade-in starts,
                            // and set GONE again when its fade-out ends.
                            fieldDivider.setVisibility(View.VISIBLE);
                            fieldDivider.setAlpha(0.0f);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                    showAnimators.add(showAnimator);
                    Animator hideAnimator = ObjectAnimator.ofFloat(fieldDivider, View.ALPHA, 1.0f, 0.0f);
                    hideAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            fieldDivider.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    hideAnimators.add(hideAnimator);
                }
            }

            // The callout is placed only once the anchor field's popped-out bounds are known.
            if (field.equals(anchorField)) {
                // Same clamping as for the hint, but centred on the popped-out bounds rather than
                // the field's original bounds.
                float calloutLeft = poppedOutFieldBounds.centerX() - (calloutView.getMeasuredWidth() / 2.0f);
                calloutLeft = calloutLeft > weatherEventCalloutViewArea.left ? calloutLeft : weatherEventCalloutViewArea.left;

                float calloutRight = calloutLeft + calloutView.getMeasuredWidth();
                if (calloutRight > weatherEventCalloutViewArea.right) {
                    calloutLeft = weatherEventCalloutViewArea.right - calloutView.getMeasuredWidth();
                    calloutRight = weatherEventCalloutViewArea.right;
                }

                final View calloutArrow = calloutView.findViewById(R.id.wt_insight_weather_event_callout_arrow);
                final int calloutArrowHeight = calloutArrow.getMeasuredHeight();
                calloutArrow.setX(poppedOutFieldBounds.centerX() - calloutLeft - (calloutArrow.getMeasuredWidth() / 2.0f));

                // On top, the callout ends an arrow height below the popped-out top so the arrow
                // overlaps it: popped top 300, callout height 200 and arrow 12 give 300 - 200 + 12
                // = 112. Below, it starts an arrow height above the popped-out bottom.
                float calloutTop = calloutPositionedOnTop ? poppedOutFieldBounds.top - calloutView.getMeasuredHeight() + calloutArrowHeight : poppedOutFieldBounds.bottom - calloutArrowHeight;
                calloutBounds.set(calloutLeft, calloutTop, calloutRight, calloutTop + calloutView.getMeasuredHeight());
                calloutView.setX(calloutLeft);
                calloutView.setY(calloutTop);
                // Added at zero size and grown by the animators below, in the same way as the
                // hint.
                highlightingOverlay.addView(calloutView, new FrameLayout.LayoutParams(0, 0));

                val = ValueAnimator.ofInt(0, (int) calloutBounds.width());
                View finalCalloutView1 = calloutView;
                val.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int val = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = finalCalloutView1.getLayoutParams();
                        layoutParams.width = val;
                        finalCalloutView1.setLayoutParams(layoutParams);
                    }
                });
                showAnimators.add(val);

                val = ValueAnimator.ofInt(0, (int) calloutBounds.height());
                View finalCalloutView2 = calloutView;
                val.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int val = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = finalCalloutView2.getLayoutParams();
                        layoutParams.height = val;
                        finalCalloutView2.setLayoutParams(layoutParams);
                    }
                });
                showAnimators.add(val);

                val = ValueAnimator.ofInt((int) calloutBounds.width(), 0);
                View finalCalloutView3 = calloutView;
                val.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int val = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = finalCalloutView3.getLayoutParams();
                        layoutParams.width = val;
                        finalCalloutView3.setLayoutParams(layoutParams);
                    }
                });
                hideAnimators.add(val);

                val = ValueAnimator.ofInt((int) calloutBounds.height(), 0);
                View finalCalloutView4 = calloutView;
                val.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int val = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = finalCalloutView4.getLayoutParams();
                        layoutParams.height = val;
                        finalCalloutView4.setLayoutParams(layoutParams);
                    }
                });
                hideAnimators.add(val);
            }
            prevField = field;
        }
        final AnimatorSet showAnimatorSet = new AnimatorSet();
        showAnimatorSet.playTogether(showAnimators);

        // If a callout or the hint is open, its hide set runs first and the new show set follows
        // in sequence.
        if (hideHighlightingCalloutAnimation == null) {
            showHighlightingCalloutAnimation = showAnimatorSet;
        } else {
            // Hide the callout currently shown before showing the new one
            showHighlightingCalloutAnimation = new AnimatorSet();
            showHighlightingCalloutAnimation.playSequentially(hideHighlightingCalloutAnimation, showAnimatorSet);
        }

        // The shared callout provider's bounds are overwritten by this callout's layout listener
        // as it grows.
        calloutView.setOutlineProvider(calloutOutlineProvider);

        for (final WtInsightHighlightableField field : anchorFields) {
            final WtInsightHighlightingOverlayItem item = wtInsightHighlightableFieldsOverlayItems.get(field);
            if ((item != null) && (item.getView() != null)) {
                item.getView().setOutlineProvider(fieldOutlineProvider);
            }
        }
        final float fieldElevation = getContext().getResources().getDimension(R.dimen.wt_insight_highlighted_field_elevation);
        final float calloutElevation = getContext().getResources().getDimension(R.dimen.wt_insight_callout_elevation);

        // Setting the duration on the set applies it to all its children, including a chained hide
        // set.
        showHighlightingCalloutAnimation.setDuration(HIGHLIGHTING_DURATION_MILLIS);
        showHighlightingCalloutAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The text stays hidden while the callout grows, and again while it shrinks.
                calloutView.findViewById(R.id.wt_insight_weather_event_callout_text).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Opening any event callout turns off the hint for later shows of the item.
                setHideHintCallout();
                calloutView.findViewById(R.id.wt_insight_weather_event_callout_text).setVisibility(View.VISIBLE);
                // State is recorded only when the show completes; until then
                // isWeatherEventCalloutShown and calloutHighligthableField reflect the previous
                // callout.
                weatherEventCalloutView = calloutView;
                calloutHighligthableField = tappedField;
                calloutWeatherEvent = tappedWeatherEvent;
                for (final WtInsightHighlightableField field : anchorFields) {
                    wtInsightHighlightableFieldsOverlayItems.get(field).getView().setElevation(fieldElevation);
                }
                calloutView.setElevation(calloutElevation);

                // The hide set is built here, after the show ends, from the hide animators
                // collected above; hideWeatherEventCallout or the next callout starts it.
                hideHighlightingCalloutAnimation = new AnimatorSet();
                hideHighlightingCalloutAnimation.playTogether(hideAnimators);
                hideHighlightingCalloutAnimation.setDuration(HIGHLIGHTING_POP_OUT_DURATION_MILLIS);
                hideHighlightingCalloutAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        View text = calloutView.findViewById(R.id.wt_insight_weather_event_callout_text);
                        calloutView.setElevation(0);
                        text.setVisibility(View.INVISIBLE);

                        for (WtInsightHighlightableField field : anchorFields) {
                            wtInsightHighlightableFieldsOverlayItems.get(field).getView().setElevation(0);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        calloutView.removeOnLayoutChangeListener(calloutLayoutListener);
                        highlightingOverlay.removeView(calloutView);
                        hideHighlightingCalloutAnimation = null;
                        // Clears the state and tells the widget only if no newer callout has
                        // replaced this one in the meantime.
                        if (calloutView.equals(weatherEventCalloutView)) {
                            calloutHighligthableField = null;
                            weatherEventCalloutView = null;
                            calloutWeatherEvent = null;
                            widget.onWeatherEventCalloutHidden();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        showHighlightingCalloutAnimation.start();
    }

    /**
     * For debugging purposes logs a set of tapped weather events for a given field.
     *
     * @param field {@link WtInsightHighlightableField}'s the tap was performed on.
     * @param events {@link WxWeatherEvent}'s that were tapped on.
     */
    private void logTappedWeatherEvents(@NonNull WtInsightHighlightableField field,
                                        @NonNull Collection<WxWeatherEvent> events) {
        // Debug logging only: writes the event count, the field's description and interval, and
        // each event's fields under a fixed tag.
        ALog.d.tagMsg("TWC-event-tap", "tap on field with <" + events.size() + "> event(s)");
        ALog.d.tagMsg("TWC-event-tap", "\n\t" + field.getClass().getSimpleName()
                + " {" + "\n\t\tdescription = " + field.getDescription()
                + "\n\t\ttimeInterval = " + field.getTimeInterval() + "\n\t}");
        for (WxWeatherEvent e : events) {
            ALog.d.tagMsg("TWC-event-tap",
                    "\n\t" + e.getClass().getSimpleName() + " {"
                            + "\n\t\tidentifier = " + e.identifier
                            + "\n\t\tcategory = " + e.category
                            + "\n\t\tpriority = " + e.priority
                            + "\n\t\ttimeInterval = " + e.timeInterval
                            + "\n\t\timpact = " + e.impact
                            + "\n\t\tdataClassName = " + e.eventSpec.dataClassName
                            + "\n\t\tperiod = " + e.period
                            + "\n\t\ttimeRangeTitle = " + e.timeRangeTitle
                            + "\n\t\ttext = " + e.text + "\n\t}");
        }
    }

    /**
     * Starts animation to hide weather event callout.
     * Hide animation is an inverted version of show animation.
     */
    private void hideWeatherEventCallout() {
        // Starts whichever hide set is stored, the hint's or the last event callout's; with none
        // stored, nothing happens.
        ALog.d.tagFmt(tag, "hideWeatherEventCallout :: hideHighlightingCalloutAnimation = %s", hideHighlightingCalloutAnimation);

        if (hideHighlightingCalloutAnimation != null) {
            hideHighlightingCalloutAnimation.start();
        }
    }

    /**
     * Inits weather event callout area from item view bounds, paddings and callout area margins
     */

    private void initWeatherEventCalloutArea() {
        // The area is the item view's rect in its parent's coordinates, shrunk by padding and
        // margins: x 0, width 400, padding 16 and margins 8 give left 24 and right 376. It is
        // recomputed on each updateHighlighting.
        final Resources res = getContext().getResources();
        final float calloutAreaMarginTop = res.getDimension(R.dimen.wt_insight_weather_event_callout_area_margin_top);
        final float calloutAreaMarginStart = res.getDimension(R.dimen.wt_insight_weather_event_callout_area_margin_start);
        final float calloutAreaMarginEnd = res.getDimension(R.dimen.wt_insight_weather_event_callout_area_margin_end);
        final float calloutAreaMarginBottom = res.getDimension(R.dimen.wt_insight_weather_event_callout_area_margin_bottom);

        final float left = itemView.getX() + itemView.getPaddingLeft() + calloutAreaMarginStart;
        final float top = itemView.getY() + itemView.getPaddingTop() + calloutAreaMarginTop;
        final float right = itemView.getX() + itemView.getWidth() - calloutAreaMarginEnd - itemView.getPaddingRight();
        final float bottom = itemView.getY() + itemView.getHeight() - calloutAreaMarginBottom - itemView.getPaddingBottom();

        weatherEventCalloutViewArea.set(left, top, right, bottom);
        ALog.d.tagFmt(tag, "weatherEventCalloutViewArea :: weatherEventCalloutViewArea = %s", weatherEventCalloutViewArea);
    }

    /**
     * Creates callout {@link View} with title and description text for given weather event
     * Callout width is a fixed share of the item view width, height of created callout is not restricted and is based on the text length
     *
     * @param layoutResource    resource of the callout layout to inflate
     * @param weatherEvent {@link WxWeatherEvent} to create callout for
     * @return {@link View} containing callout text
     */
    @NonNull
    private View createWeatherEventCalloutView(@LayoutRes int layoutResource, @NonNull WxWeatherEvent weatherEvent) {
        // Inflated with no parent; the title is set GONE when showWeatherEventCalloutTitle says no
        // or the event has no time range title, and in the SDK's callout debug mode the event's
        // spec is appended to the text.
        final View callout = LayoutInflater.from(getContext()).inflate(layoutResource, null);

       final CustomFontTextViewCompat calloutTitle = callout.findViewById(R.id.wt_insight_weather_event_callout_title);
        calloutTitle.setFontFamily("OpenSansBold");

        final String title = weatherEvent.timeRangeTitle;
        if (showWeatherEventCalloutTitle() && !TextUtils.isEmpty(title)) {
            calloutTitle.setText(title);
        } else {
            calloutTitle.setVisibility(View.GONE);
        }

        final CustomFontTextViewCompat calloutText = callout.findViewById(R.id.wt_insight_weather_event_callout_text);
        calloutText.setFontFamily("OpenSansRegular");

        if (WtInsightSDK.getInstance().isCalloutDebug()) {
            calloutText.setText(weatherEvent.text + "\n--Rule--\n" + weatherEvent.eventSpec.toString());
        } else {
            calloutText.setText(weatherEvent.text);
        }

        final ImageView brandImage = callout.findViewById(R.id.wt_insight_weather_event_callout_avatar_image);

        if (brandImage != null) {
            // The brand image is optional in the layout and is looked up by name for the current
            // language.
            brandImage.setImageDrawable(Utils.getDrawable(getContext(), language,
                    "wxworks_weather_tour_weather_event_callout_brand"));
        }

        // Measured at an exact width of 55% of the item view and unbounded height, so
        // getMeasuredHeight gives the wrapped text height used to choose top or bottom placement;
        // a 400 px item gives 220 px.
        final int calloutWidth = (int) (itemView.getWidth() * WEATHER_EVENT_CALLOUT_CHICKLET_WIDTH_RATIO);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(calloutWidth, View.MeasureSpec.EXACTLY);
        callout.measure(widthMeasureSpec, heightMeasureSpec);
        return callout;
    }

    @NonNull
    private View createHintTextCallout(@LayoutRes int layoutResource) {

        // Width is the single-line text width plus twice the edge margin: 180 px of text and a 16
        // px margin give 212. The margin is cast to int before doubling.
        final View callout = LayoutInflater.from(getContext()).inflate(layoutResource, null);

        final CustomFontTextViewCompat calloutText = callout.findViewById(R.id.wt_insight_weather_event_callout_text);
        calloutText.setFontFamily("OpenSansRegular");

        // Callout width fits the hint text on a single line plus edge margins
        Paint paint  = new Paint();
        paint.setTypeface(calloutText.getTypeface());
        paint.setTextSize(calloutText.getTextSize());
        int size = (int)paint.measureText(calloutText.getText().toString());

        final int defaultPadding = (int) getContext().getResources().getDimension(R.dimen.wt_insight_default_edges_margin) * 2;
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(size + defaultPadding, View.MeasureSpec.EXACTLY);
        callout.measure(widthMeasureSpec, heightMeasureSpec);
        return callout;
    }

    /**
     * @return {@code true} if weather event callout title should be shown, {@code false} otherwise
     */
    boolean showWeatherEventCalloutTitle() {
        return true;
    }

    /**
     * Returns the highlightable field at the tapped screen coordinates, if any
     *
     * @param x Horizontal coordinate of tap
     * @param y Vertical coordinate of tap
     * @return {@link WtInsightHighlightableField}, else {@code null}
     */
    @Nullable
    private WtInsightHighlightableField getTappedHighlightableField(int x, int y) {
        // Turns screen coordinates into coordinates relative to the item's padded content: an item
        // at screen y 200 with top padding 16 maps a tap at y 300 to 84. Only fields linked to
        // events are tested, and if two contain the point, HashMap iteration order decides.
        int[] coordinates = new int[2];
        itemView.getLocationOnScreen(coordinates);
        final int itemX = coordinates[0] + itemView.getPaddingLeft();
        final int itemY = coordinates[1] + itemView.getPaddingTop();

        final int taX = x - itemX;
        final int taY = y - itemY;

        for (WtInsightHighlightableField field : highlightableFieldWeatherEvents.keySet()) {
            if (field.isTapped(taX, taY)) {
                return field;
            }
        }

        return null;
    }

    private boolean isAlertBarPresent() {
        // The bar counts as present only when its view was found and there is at least one alert.
        return alertBarView != null && alerts != null && !alerts.isEmpty();
    }


    private void showAlertDetails(final List<AlertInfo> alerts,
                                  final int currentlyVisibleAlertIndex) {
        // The flag keeps repeated taps from opening details twice; the bar stops while details are
        // open, and the widget gets the bar's screen y as the top boundary. onAlertDetailsHidden
        // restarts the bar.
        if (alertDetailsShown || !isAlertBarPresent()) return;

        alertDetailsShown = true;

        alertBarView.stopAnimation();

        final int topBoundary = Extensions.getScreenY(alertBarView);

        widget.showAlertDetails(alerts, currentlyVisibleAlertIndex, topBoundary);
    }

    void onAlertDetailsShown() {

    }

    private boolean isAlertBarTapped(int x, int y) {
        // Compared against the bar's screen rect, matching the screen coordinates onTap receives.
        return isAlertBarPresent() && Extensions.getRectOnScreen(alertBarView).contains(x, y);
    }

    /**
     * Starts animation to show items of {@link #wtInsightHighlightableFieldsOverlayItems overlay}.
     *
     */

    private void showHighlighting() {
        // hideHighlighting first puts every background its own height below its place, so the set
        // slides each back to 0 even when replayed: a 48 px high field starts at 48.
        if (showHighlightingAnimation == null) {
            ALog.d.tagFmt(tag, "showHighlighting :: highlighting is not set, skipping");
            return;
        }
        hideHighlighting();

        ALog.d.tagFmt(tag, "showHighlighting :: highlighting = %s", wtInsightHighlightableFieldsOverlayItems.values());
        showHighlightingAnimation.start();
    }

    /**
     * Immediately hide items of {@link #wtInsightHighlightableFieldsOverlayItems overlay}.
     * Called to prepare animation to show highlighted weather event fields
     */
    private void hideHighlighting() {
        ALog.d.tagFmt(tag, "hideHighlighting :: highlighting = %s", wtInsightHighlightableFieldsOverlayItems.values());

        for (final WtInsightHighlightingOverlayItem overlayItem : wtInsightHighlightableFieldsOverlayItems.values()) {
            // Pushes the background down by its own height, the start value of the slide-in
            // animators.
            overlayItem.getBackgroundHolder().setTranslationY(overlayItem.getHeight());
        }
    }

    /**
     * Updates weather item field highlighting based on {@link #weatherEvents}, should be called with {@link #resetHighlighting() reset highlighting} each time {@link #highlightableFields} change
     */
    private void updateHighlighting() {
        // Full rebuild: reset, recompute the callout area, then link fields and events. For each
        // period with events, every category's field list is requested from the subclass, and each
        // field's interval gets an entry in highlightableTimeRangeWeatherEvents.
        ALog.d.tagFmt(tag, "updateHighlighting :: weatherEvents = %s", weatherEvents);
        resetHighlighting();
        initWeatherEventCalloutArea();

        for (WxWeatherEvent.WxWeatherEventPeriod period : weatherEvents.keySet()) {
            Map<WxWeatherEvent.WxWeatherEventCategory, List<WtInsightHighlightableField>> categorizedFields = highlightableFields.get(period);
            if (categorizedFields == null) {
                categorizedFields = new HashMap<>();
                highlightableFields.put(period, categorizedFields);
            }

            for (WxWeatherEvent.WxWeatherEventCategory category : WxWeatherEvent.WxWeatherEventCategory.values()) {
                // This local list shadows the map field of the same name; it is stored before the
                // subclass fills it, so getWeatherEventHighlighting later reads the filled list.
                ArrayList<WtInsightHighlightableField> highlightableFields = new ArrayList<>();
                categorizedFields.put(category, highlightableFields);
                updateHighlightableFields(period, category, highlightableFields);

                for (WtInsightHighlightableField field : highlightableFields) {
                    Interval timeInterval = field.getTimeInterval();
                    // Fields with equal start and end share one interval entry, whatever their
                    // category.
                    if (highlightableTimeRangeWeatherEvents.containsKey(timeInterval)) {
                        continue;
                    }
                    highlightableTimeRangeWeatherEvents.put(timeInterval, new ArrayList<>());
                }
            }

            WxWeatherEvent.WxWeatherEvents periodEvents = weatherEvents.get(period);
            // Each event of the period joins every interval it overlaps, whatever the field's
            // category. Joda intervals are half-open, so an event from 10:00 to 12:00 does not
            // overlap a field from 12:00 to 13:00.
            for (WxWeatherEvent event : periodEvents) {
                for (Map.Entry<Interval, List<WxWeatherEvent>> entry : highlightableTimeRangeWeatherEvents.entrySet()) {
                    if (event.timeInterval.overlaps(entry.getKey())) {
                        entry.getValue().add(event);
                    }
                }
            }
        }

        updateHighlightableFieldViews(highlightableFieldViews);

        for (List<WxWeatherEvent> events : highlightableTimeRangeWeatherEvents.values()) {
            if (events.isEmpty()) {
                continue;
            }

            // For each interval only the first event in natural order is highlighted;
            // highlightWeatherEvent then matches it against fields of its own period and category.
            Collections.sort(events);
            WxWeatherEvent topEvent = events.get(0);
            highlightWeatherEvent(topEvent);
        }

        // One overlay item per field with events; its colors come from the sign of the top event's
        // impact and from how many events the field holds.
        for (Map.Entry<WtInsightHighlightableField, Set<WxWeatherEvent>> entry : highlightableFieldWeatherEvents.entrySet()) {
            final WtInsightHighlightableField field = entry.getKey();
            final Set<WxWeatherEvent> events = entry.getValue();
            final WxWeatherEvent topEvent = events.iterator().next();

            final int startFieldOverlayColor = getWeatherEventHighlightingStartColor(topEvent.impact, events.size());
            final int endFieldOverlayColor = getWeatherEventHighlightingEndColor(topEvent.impact, events.size());

            final WtInsightHighlightingOverlayItem overlayItem = new WtInsightHighlightingOverlayItem(getContext(), field.getView(), startFieldOverlayColor, endFieldOverlayColor, field.getX(), field.getY(), field.getWidth(), field.getHeight());

            wtInsightHighlightableFieldsOverlayItems.put(field, overlayItem);
        }

        updateHighlightingOverlay();
    }

    /**
     * Maps {@code weatherEvent} to the {@link #highlightableFields} it highlights and each of those fields back to the event.
     * A field is highlighted by a weather event when it has the same period and category as the event and their time intervals overlap
     *
     * @param weatherEvent to add
     */
    private void highlightWeatherEvent(@NonNull WxWeatherEvent weatherEvent) {
        // Records the event's fields in both directions. An event can arrive once per interval; it
        // then stores the same field list again and the TreeSet drops the duplicate.
        final List<WtInsightHighlightableField> fields = getWeatherEventHighlighting(weatherEvent);

        if (fields.isEmpty()) {
            return;
        }

        weatherEventsHighlighting.put(weatherEvent, fields);

        for (WtInsightHighlightableField field : fields) {
            Set<WxWeatherEvent> fieldWeatherEvents = highlightableFieldWeatherEvents.get(field);
            if (fieldWeatherEvents == null) {
                fieldWeatherEvents = new TreeSet<>();
                highlightableFieldWeatherEvents.put(field, fieldWeatherEvents);
            }
            fieldWeatherEvents.add(weatherEvent);
        }
    }

    /**
     * Highlighting for {@code weatherEvent} include {@link WtInsightHighlightableField}'s of the same period and category as {@code weatherEvent} whose time interval overlaps the event's time interval
     *
     * @param weatherEvent to find highlighting
     * @return fields that should be highlighted by weather event
     */
    @NonNull
    private List<WtInsightHighlightableField> getWeatherEventHighlighting(@NonNull WxWeatherEvent weatherEvent) {
        // Both lookups succeed for events kept by setWeatherEvents, because updateHighlighting
        // creates a list for every category of every period in weatherEvents before calling this.
        final List<WtInsightHighlightableField> weatherEventHighlightableFields = highlightableFields.get(weatherEvent.period).get(weatherEvent.category);
        final List<WtInsightHighlightableField> fields = new ArrayList<>();

        for (WtInsightHighlightableField field : weatherEventHighlightableFields) {
            Interval fieldTimeInterval = field.getTimeInterval();
            if (weatherEvent.timeInterval.overlaps(fieldTimeInterval)) {
                fields.add(field);
            }
        }

        return fields;
    }

    /**
     * The sign of the impact picks the positive or negative palette, zero counting as positive,
     * and more than one event on the field picks the overlapping variant: impact -0.3 on a field
     * with two events gives the negative overlapping start color. A NaN impact matches neither
     * branch and returns 0.
     */
    private int getWeatherEventHighlightingStartColor(float impact, int overlapCount) {
        int color = 0;

        if (impact >= 0.0f) {
            if (overlapCount > 1) {
                color = getContext().getColor(R.color.wt_insight_positive_highlighting_overlapping_color_start);
            } else {
                color = getContext().getColor(R.color.wt_insight_positive_highlighting_non_overlapping_color_start);
            }
        } else if (impact < 0.0f) {
            if (overlapCount > 1) {
                color = getContext().getColor(R.color.wt_insight_negative_highlighting_overlapping_color_start);
            } else {
                color = getContext().getColor(R.color.wt_insight_negative_highlighting_non_overlapping_color_start);
            }
        }

        return color;
    }

    /**
     * Same choice as getWeatherEventHighlightingStartColor, taken from the end palette.
     */
    private int getWeatherEventHighlightingEndColor(float impact, int overlapCount) {
        int color = 0;

        if (impact >= 0.0f) {
            if (overlapCount > 1) {
                color = getContext().getColor(R.color.wt_insight_positive_highlighting_overlapping_color_end);
            } else {
                color = getContext().getColor(R.color.wt_insight_positive_highlighting_non_overlapping_color_end);
            }
        } else if (impact < 0.0f) {
            if (overlapCount > 1) {
                color = getContext().getColor(R.color.wt_insight_negative_highlighting_overlapping_color_end);
            } else {
                color = getContext().getColor(R.color.wt_insight_negative_highlighting_non_overlapping_color_end);
            }
        }

        return color;
    }

    /**
     * Fills the highlighting overlay with {@link #wtInsightHighlightableFieldsOverlayItems} and prepares {@link #showHighlightingAnimation}.
     * When there are no overlay items, the overlay is left empty and no animation is prepared.
     */
    private void updateHighlightingOverlay() {
        // Each overlay view is placed at its field's position and size, the field's own view is
        // hidden, and the background is pushed down by its height ready for the slide-in.
        ALog.d.tagFmt(tag, "updateHighlightingOverlay :: highlighting = %s, highlightingOverlay = %s", wtInsightHighlightableFieldsOverlayItems.values(), highlightingOverlay);

        if (highlightingOverlay != null) {
            highlightingOverlay.removeAllViews();

            if (showHighlightingAnimation != null) {
                showHighlightingAnimation.cancel();
                showHighlightingAnimation = null;
            }

            final List<Animator> highlightingAnimators = new ArrayList<>();

            for (Map.Entry<WtInsightHighlightableField, WtInsightHighlightingOverlayItem> entry : wtInsightHighlightableFieldsOverlayItems.entrySet()) {
                final WtInsightHighlightingOverlayItem overlayItem = entry.getValue();
                final View fieldOverlay = overlayItem.getView();
                highlightingOverlay.addView(fieldOverlay, new FrameLayout.LayoutParams(overlayItem.getWidth(), overlayItem.getHeight()));
                fieldOverlay.setX(overlayItem.getX());
                fieldOverlay.setY(overlayItem.getY());

                final WtInsightHighlightableField field = entry.getKey();
                onFieldHighlighted(field);

                final View fieldBackground = overlayItem.getBackgroundHolder();

                fieldBackground.setTranslationY(overlayItem.getHeight());

                final Animator animator = ObjectAnimator.ofFloat(fieldBackground, View.TRANSLATION_Y, fieldBackground.getTranslationY(), 0);
                highlightingAnimators.add(animator);
            }

            // With no items, showHighlightingAnimation stays null and showHighlighting does
            // nothing.
            if (highlightingAnimators.isEmpty()) {
                return;
            }

            showHighlightingAnimation = new AnimatorSet();
            showHighlightingAnimation.playTogether(highlightingAnimators);
            showHighlightingAnimation.setDuration(HIGHLIGHTING_DURATION_MILLIS);
            showHighlightingAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Also reached when a running set is canceled, since canceling an AnimatorSet
                    // ends it.
                    widget.onWeatherEventsHighlighted();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    /**
     * Cancels highlighting animations, clears mapping between {@link #weatherEvents} and {@link #highlightableFields}, makes highlighted field views visible again and releases overlay items
     */
    private void resetHighlighting() {
        // Animations are canceled before the state their listeners read is cleared. Field views
        // are shown again before the overlay items are released and the overlay is emptied.
        ALog.d.tagFmt(tag, "resetHighlighting :: highlighting = %s", wtInsightHighlightableFieldsOverlayItems.values());

        if (showHighlightingAnimation != null) {
            showHighlightingAnimation.cancel();
            showHighlightingAnimation = null;
        }

        if (showHighlightingCalloutAnimation != null) {
            showHighlightingCalloutAnimation.cancel();
            showHighlightingCalloutAnimation = null;
        }

        if (hideHighlightingCalloutAnimation != null) {
            hideHighlightingCalloutAnimation.cancel();
            hideHighlightingCalloutAnimation = null;
        }
        weatherEventCalloutView = null;
        calloutHighligthableField = null;
        calloutWeatherEvent = null;

        clearHighlightableFields();
        weatherEventsHighlighting.clear();
        highlightableFieldWeatherEvents.clear();
        highlightableTimeRangeWeatherEvents.clear();

        for (WtInsightHighlightingOverlayItem overlayItem : wtInsightHighlightableFieldsOverlayItems.values()) {
            overlayItem.release();
        }

        wtInsightHighlightableFieldsOverlayItems.clear();

        if (highlightingOverlay != null) {
            highlightingOverlay.removeAllViews();
        }
    }

    /**
     * Returns {@code true} if this item's highlightable fields changed and highlighting has to be rebuilt
     *
     * @return {@code true} if highlightable fields changed, {@code false} otherwise
     */
    boolean highlightableFieldsChanged() {
        // Hook: the default false means layout changes never rebuild highlighting unless a
        // subclass reports a change.
        return false;
    }

    /**
     * Removes all {@link #uiThreadHandler} queued messages
     */
    private void cancelDelayedActions() {
        // MSG_RESUME is the only message this class posts, so this drops any scheduled resume.
        ALog.d.tagMsg(tag, "cancelDelayedActions");
        uiThreadHandler.removeMessages(MSG_RESUME);
    }
}
