package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * <p>The <b>WtInsightItemHolder</b> class represents a recyclable ({@link WtInsightItemHolder}'s viewable container) holder,
 *    for the experience items, which will undertake the work of presenting the various Weather Experience screens,
 *    while also interfacing with the parent component, for callback events.</p><br>
 */
class WtInsightItemHolder extends RecyclerView.ViewHolder
{
    private static final String TAG = WtInsightItemHolder.class.getSimpleName();
    private static final long RESUME_MAIN_WT_INSIGHT_ITEM_DELAY_MILLIS = 2000;

    private final RecyclerView view;
    private final ItemAdapter adapter;
    private final List<WtInsightItem> content = new ArrayList<>();
    /**
     * Fires for one scroll only: it removes itself on the first onScrolled, so showChild and
     * showMain add it again before each switch.
     */
    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);
            view.removeOnScrollListener(this);

            // state.visibleItemPosition has already been moved to the target by showChild or
            // showMain, so this is the holder being scrolled to.
            WtInsightItemViewHolder itemViewHolder=(WtInsightItemViewHolder)view.findViewHolderForAdapterPosition(state.visibleItemPosition);

            ALog.d.tagFmt(TAG,"onScrolled :: state = %s, itemViewHolder = %s",state,itemViewHolder);

            // Returning to the main item continues it from where showChild paused it, after
            // RESUME_MAIN_WT_INSIGHT_ITEM_DELAY_MILLIS (2000 ms). The child starts fresh each
            // time, because showMain stops and rewinds it.
            if (state.visibleItemPosition == 0)
            {
                itemViewHolder.resumeAfter(RESUME_MAIN_WT_INSIGHT_ITEM_DELAY_MILLIS);
            }
            else
            {
                itemViewHolder.start();
            }
        }
    };

    private WxWtInsightWidget widget;
    private WtInsightItem item;
    private ProgressBar mainProgressBar;
    private ProgressBar childProgressBar;
    private State state;
    private WxWeatherEvent.WxWeatherEvents weatherEvents;

    private boolean startOnWtInsightItemViewHolderAttachedToWindow;

    WtInsightItemHolder(@NonNull final ViewGroup parent)
    {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.wt_insight_item_holder,parent,false));

        view=itemView.findViewById(R.id.wt_insight_item_holder_view);
        // The list is vertical, so the child sits below the main item and switching between them
        // is a vertical scroll.
        view.setLayoutManager(new LinearLayoutManager(parent.getContext(),RecyclerView.VERTICAL,false));

        adapter=new ItemAdapter();
        view.setAdapter(adapter);
    }

    /**
     * <p>The <b>onBind</b> method binds a weather experience item to this internal item holder,
     *    providing it with the variables needed for display.</p><br>
     *
     * @param widget The parent (or containing) Weather Experience Widget.
     * @param item The current weather experience item to be bound to this internal item holder for display purposes.
     * @param mainProgressBar The main progress bar component.
     * @param childProgressBar The child progress bar component.
     * @param state The internal item holder's current state, which also represents the recovered state
     *              after a restart/configuration changes.
     * @param weatherEvents The Weather Event(s) Object, passed on to the item view holders.
     */
    void onBind(@NonNull final WxWtInsightWidget widget,
                @NonNull final WtInsightItem item,
                @NonNull final ProgressBar mainProgressBar,
                @NonNull final ProgressBar childProgressBar,
                @NonNull final State state,
                @NonNull final WxWeatherEvent.WxWeatherEvents weatherEvents)
    {
        ALog.d.tagFmt(TAG,"onBind :: widget = %s, item = %s, mainProgressBar = %s, childProgressBar = %s, state = %s, weatherEvents = %s",widget,item,mainProgressBar,childProgressBar,state,weatherEvents);

        this.widget = widget;
        this.item = item;
        this.mainProgressBar = mainProgressBar;
        this.childProgressBar = childProgressBar;
        this.state = state;
        this.weatherEvents = weatherEvents;

        // Order matters: index 0 is always the main item and index 1 the optional child.
        // State.visibleItemPosition, the progress bar choice and the scroll targets all rely on
        // these positions. Content must be empty here, which onRecycled ensures; otherwise a
        // second bind appends after the old items.
        content.add(item);
        if (item.hasChild())
        {
            content.add(item.child);
        }
        adapter.notifyDataSetChanged();
        // Restores the recovered position. For example, a state parcelled while the child was
        // showing comes back as 1 and opens on the child.
        view.scrollToPosition(state.visibleItemPosition);
    }

    /** Resets all of the internal item attributes such as the state.*/
    void onRecycled()
    {
        ALog.d.tagFmt(TAG,"onRecycled :: item = %s, content = %s",item,content);

        // Clearing content lets the next onBind rebuild the list from empty.
        content.clear();
        adapter.notifyDataSetChanged();

        // After this, methods that read state or item, such as isShowingChild, hasChild or
        // pauseFor, must not run until the next onBind.
        mainProgressBar = null;
        childProgressBar = null;
        state = null;
        weatherEvents = null;
        item = null;
        startOnWtInsightItemViewHolderAttachedToWindow=false;
        widget = null;
    }

    /**
     * <p> The <b>onTouchEvent</b> method passes the touch event on to the currently visible
     *     (Weather Experience) item.</p><br>
     *
     * @param event The touch event.
     * @return the result of the visible item's processing, or false if there is no visible item.
     */
    boolean onTouchEvent(final MotionEvent event)
    {
        ALog.d.tagFmt(TAG,"onTouchEvent :: event = %s",event);
        final WtInsightItemViewHolder itemViewHolder = getVisibleItemViewHolder();
        if (itemViewHolder != null)
        {
            return itemViewHolder.onTouchEvent(event);
        }
        return false;
    }

    /**
     * <p>The <b>onTap</b> method passes a tap on to the currently visible item view.</p><br>
     *
     * @param xTap The x-axis position of a tap in a sub-view of the internal item view currently
     *             being display.
     *
     * @param yTap The y-axis position of a tap in a sub-view of the internal item view currently
     *             being display.
     *
     * @return the result of the visible item's processing, or false if there is no visible item.
     */
    boolean onTap(final int xTap, final int yTap)
    {
        final WtInsightItemViewHolder itemViewHolder = getVisibleItemViewHolder();
        if (itemViewHolder == null)
        {
            return false;
        }
        return itemViewHolder.onTap(xTap,yTap);
    }

    /**
     * <p>The <b>getItem</b> method returns the current weather experience item being activated within
     *    this internal item holder.</p><br>
     *
     * @return a WtInsightItem value is yielded, that is representative of the current weather experience item being employed
     *         for ui rendering.
     */
    WtInsightItem getItem()
    {
        return item;
    }

    /**
     * <p>The <b>onLifecycleEvent</b> method passes an android lifecycle event on to the
     *    currently visible item view.</p><br>
     *
     * @param event The lifecycle event.
     */
    void onLifecycleEvent(final Lifecycle.Event event)
    {
        ALog.d.tagFmt(TAG,"onLifecycleEvent :: event = %s",event.toString());
        final WtInsightItemViewHolder itemViewHolder = getVisibleItemViewHolder();
        if (itemViewHolder != null)
        {
            itemViewHolder.onLifecycleEvent(event);
        }
    }

    /** <p>The <b>start</b> method will begin the current internal (weather experience) item's timing, along with
         the coinciding animations.</p><br>*/
    void start()
    {
        ALog.d.tagFmt(TAG,"start :: item = %s, state = %s",item,state);
        final WtInsightItemViewHolder itemViewHolder = getVisibleItemViewHolder();
        if (itemViewHolder == null)
        {
            // No holder is laid out yet for the visible position, so starting is deferred to
            // onViewAttachedToWindow. The flag stays set until that deferred start runs, or until
            // onRecycled clears it.
            startOnWtInsightItemViewHolderAttachedToWindow = true;
        }
        else
        {
            itemViewHolder.start();
            // start and onChickletShown are paired here, just as stop and onChickletHidden are
            // paired in stop.
            itemViewHolder.onChickletShown();
        }
    }

    /** <p>The <b>stop</b> method will halt the current internal (weather experience) item's timing, along with
     the coinciding animations.</p><br>*/
    void stop()
    {
        ALog.d.tagFmt(TAG,"stop :: item = %s, state = %s",item,state);
        final WtInsightItemViewHolder itemViewHolder = getVisibleItemViewHolder();
        if (itemViewHolder != null)
        {
            itemViewHolder.stop();
            itemViewHolder.onChickletHidden();
        }
    }

    /** <p>The <b>pause</b> method will interrupt the current internal (weather experience) item's timing
     without a time limit.</p><br>*/
    void pause()
    {
        ALog.d.tagMsg(TAG,"pause");
        // -1 is the value that means "no time limit".
        pauseFor(-1);
    }

    /**
     * <p>The <b>pauseFor</b> method acts in the same manner as 'pause', other than the fact that
     *    can have a time-specified interrupt.</p><br>
     *
     * @param millisToPause the delay which the weather experience should be held.
     */
    void pauseFor(final long millisToPause)
    {
        ALog.d.tagFmt(TAG,"pauseFor :: millis = %d, item = %s, state = %s",millisToPause,item,state);
        // Requires a laid-out visible holder, because the result of getVisibleItemViewHolder is
        // used without a null check.
        getVisibleItemViewHolder().pauseFor(millisToPause);
    }

    /**
     * <p>The <b>resume</b> method acts as the counterpart for the `pause`.</p><br>
     */
    void resume()
    {
        ALog.d.tagFmt(TAG,"resume :: item = %s, state = %s",item,state);
        getVisibleItemViewHolder().resume();
    }

    /**
     * <p>The <b>resumeAfter</b> method acts as the counterpart for the `pauseFor`.</p><br>
     */
    void resumeAfter(final long millis)
    {
        ALog.d.tagFmt(TAG,"resumeAfter :: millis = %d, item = %s, state = %s",millis,item,state);
        getVisibleItemViewHolder().resumeAfter(millis);
    }

    /**
     * <p> The <b>rewindToBeginning</b> method rewinds the currently visible item to its beginning.</p><br>
     */
    void rewindToBeginning()
    {
        ALog.d.tagFmt(TAG,"rewindToBeginning :: item = %s, state = %s",item,state);
        getVisibleItemViewHolder().rewindToBeginning();
    }

    /**
     * <p> The <b>rewindToEnd</b> method rewinds the currently visible item to its end.</p><br>
     */
    void rewindToEnd()
    {
        ALog.d.tagMsg(TAG,"rewindToEnd :: item = %s, state = %s",item,state);
        getVisibleItemViewHolder().rewindToEnd();
    }

    /**
     * <p>The <b>hasChild</b> method tells whether the current item has a child item.</p><br>
     *
     * @return true if the current item has a child item, otherwise false.
     */
    boolean hasChild()
    {
        return item.hasChild();
    }

    /**
     * <p>The <b>isShowingChild</b> method is shorthand for allowing the external (parent or container) widget to process
     *    if an optional child item is presently displayed on the screen.</p><br>
     *
     * @return a boolean value is returned, signifying if the currently presented view is displaying
     *         a child view.
     */
    boolean isShowingChild()
    {
        return state.isShowingChild();
    }

    /**
     * <p>The <b>isShowingMain</b> method is the counterpart of {@link #isShowingChild}.</p><br>
     *
     * @return a boolean value is returned, signifying if the currently presented view is displaying
     *         the main view.
     */
    boolean isShowingMain()
    {
        return state.isShowingMain();
    }

    /**
     * <p>The <b>showChild</b> method switches the current overall view from the current weather experience to
     *    it's corresponding child.</p><br>
     */
    void showChild()
    {
        // The early return keeps an extra scroll listener from being added when no real switch
        // happens.
        if (isShowingChild())
        {
            ALog.d.tagMsg(TAG,"showChild :: skipping, showing child already");
            return;
        }

        ALog.d.tagMsg(TAG,"showChild");
        // Paused, not stopped, so the main item can later resume from the same point. The main
        // holder must be laid out here, since the lookup returns null otherwise.
        final WtInsightItemViewHolder mainItemViewHolder = (WtInsightItemViewHolder) view.findViewHolderForAdapterPosition(0);
        mainItemViewHolder.pause();

        // Set before scrolling, so that the scroll listener and getVisibleItemViewHolder already
        // target the child.
        state.visibleItemPosition = 1;

        view.addOnScrollListener(onScrollListener);
        view.smoothScrollToPosition(state.visibleItemPosition);
    }

    /**
     * <p>The <b>showMain</b> method is the counterpart of {@link #showChild}: it stops and rewinds
     *    the child item and switches back to the main (weather experience) view.</p><br>
     */
    void showMain()
    {
        if (isShowingMain())
        {
            ALog.d.tagMsg(TAG,"showMain :: skipping, showing main already");
            return;
        }

        ALog.d.tagMsg(TAG,"showMain");
        // Stopped and rewound so that the next showChild starts the child from its beginning.
        final WtInsightItemViewHolder childItemViewHolder = (WtInsightItemViewHolder) view.findViewHolderForAdapterPosition(1);
        childItemViewHolder.stop();
        childItemViewHolder.rewindToBeginning();

        state.visibleItemPosition = 0;

        view.addOnScrollListener(onScrollListener);
        view.smoothScrollToPosition(state.visibleItemPosition);
    }

    /**
     * <p>The <b>onAlertDetailsShown</b> method notifies the currently visible item that the
     *    alert details have been shown.</p><br>
     */
    void onAlertDetailsShown()
    {
        final WtInsightItemViewHolder itemViewHolder = getVisibleItemViewHolder();
        if (itemViewHolder != null)
        {
            itemViewHolder.onAlertDetailsShown();
        }
    }

    /**
     * <p>The <b>onAlertDetailsHidden</b> method is the counterpart to {@link #onAlertDetailsShown},
     *     where the weather alert list has been hidden from view.</p><br>
     *
     * @param closestAlertSeverityLevelID The severity level passed on to the visible item.
     */
    void onAlertDetailsHidden(final int closestAlertSeverityLevelID)
    {
        final WtInsightItemViewHolder itemViewHolder = getVisibleItemViewHolder();
        if (itemViewHolder != null)
        {
            itemViewHolder.onAlertDetailsHidden(closestAlertSeverityLevelID);
        }
    }

    /**
     * <p>The <b>canFitAd</b> method tells whether the currently visible item can hold
     *    an advertisement.</p><br>
     *
     * @return the visible item's answer, or false if there is no visible item.
     */
    boolean canFitAd()
    {
        final WtInsightItemViewHolder itemViewHolder = getVisibleItemViewHolder();
        if (itemViewHolder != null)
        {
            return itemViewHolder.canFitAd();
        }
        return false;
    }

    /**
     * <p>This method returns number of highlighted weather events.</p><br>
     * @return number of highlighted weather events from current viewholder.
     */
    int getNumberOfHighlightedWeatherEvents()
    {
        final WtInsightItemViewHolder itemViewHolder = getVisibleItemViewHolder();
        return itemViewHolder == null ? 0 : itemViewHolder.getNumberOfHighlightedWeatherEvents();
    }

    /**
     * <p>The <b>getVisibleItemViewHolder</b> method returns the currently viewable weather experience item.</p><br>
     */
    private WtInsightItemViewHolder getVisibleItemViewHolder()
    {
        // Returns null while the visible position is not laid out; callers that skip the null
        // check require a laid-out holder.
        return (WtInsightItemViewHolder) view.findViewHolderForAdapterPosition(state.visibleItemPosition);
    }

    /**
     * <p>The <b>ItemAdapter</b> represents the related <b>WtInsightItemHolder</b> containing data for the weather experience recycler view.</p>
     */
    private class ItemAdapter extends RecyclerView.Adapter<WtInsightItemViewHolder>
    {
        @Override
        public @NonNull
        WtInsightItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
        {
            return WtInsightItem.valueOfID(viewType).createViewHolder(parent);
        }

        /**
         * Any position other than 0 is bound as the child, so content must never hold more than
         * two items.
         */
        @Override
        public void onBindViewHolder(@NonNull final WtInsightItemViewHolder holder, final int position)
        {
            //The main item takes the 'mainProgressBar',
            //while the child one will take the 'childProgressBar'.
            holder.onBind(widget,
                    position == 0 ? state.mainItemState : state.childItemState,
                    position == 0 ? mainProgressBar : childProgressBar,
                    widget.getLocation(),
                    widget.getUnits(),
                    widget.getLanguage(),
                    weatherEvents);
        }
        @Override
        public void onViewAttachedToWindow(@NonNull final WtInsightItemViewHolder holder)
        {
            super.onViewAttachedToWindow(holder);
            // Only the holder whose item sits at the visible position is started. indexOf gives -1
            // for an item not in content, so that holder is never started here.
            if (startOnWtInsightItemViewHolderAttachedToWindow && content.indexOf(holder.item) == state.visibleItemPosition)
            {
                startOnWtInsightItemViewHolderAttachedToWindow = false;
                holder.start();
                holder.onChickletShown();
            }
            holder.onAttachedToWindow();
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull final WtInsightItemViewHolder holder)
        {
            super.onViewDetachedFromWindow(holder);
            holder.onDetachedFromWindow();
        }

        @Override
        public void onViewRecycled(@NonNull final WtInsightItemViewHolder holder)
        {
            // The inner holder is cleaned up before the base adapter handles the recycle.
            holder.onRecycled();
            super.onViewRecycled(holder);
        }

        @Override
        public int getItemCount()
        {
            return content.size();
        }

        @Override
        public int getItemViewType(final int position)
        {
            // The item id doubles as the view type, and onCreateViewHolder maps it back with
            // valueOfID.
            return content.get(position).id;
        }
    }

    /**
     * <p><b>State</b> defines the current status of the holder i.e. the current weather experience item of which the holder is actively dealing with.</p>
     */
    static class State implements Parcelable
    {
        public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>()
        {
            public State createFromParcel(Parcel in)
            {
                return new State(in);
            }

            public State[] newArray(int size)
            {
                return new State[size];
            }
        };

        private final WtInsightItem item;
        private final WtInsightItemState mainItemState;
        private final WtInsightItemState childItemState;
        /**
         * 0 means the main item and 1 the child. The field starts at 0, so a new State shows the
         * main item.
         */
        private int visibleItemPosition;

        State(@NonNull final WtInsightItem item, @NonNull final WtInsightItemState mainItemState, @Nullable final WtInsightItemState childItemState)
        {
            this.item = item;
            this.mainItemState = mainItemState;
            this.childItemState = childItemState;
        }

        /**
         * The read order must match writeToParcel exactly: item id, visible position, main state,
         * then child state.
         */
        State(final Parcel in)
        {
            item = WtInsightItem.valueOfID(in.readInt());
            visibleItemPosition = in.readInt();
            mainItemState = in.readParcelable(WtInsightItemState.class.getClassLoader());
            childItemState = in.readParcelable(WtInsightItemState.class.getClassLoader());
        }

        boolean isShowingChild()
        {
            return 1 == visibleItemPosition;
        }

        boolean isShowingMain()
        {
            return visibleItemPosition == 0;
        }

        int getVisibleItemPosition()
        {
            return visibleItemPosition;
        }

        boolean hasChild()
        {
            return item.hasChild();
        }

        WtInsightItemState getMainItemState()
        {
            return mainItemState;
        }

        WtInsightItemState getChildItemState()
        {
            return childItemState;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags)
        {
            // The item is stored by its id and rebuilt with WtInsightItem.valueOfID when read
            // back.
            out.writeInt(item.id);
            out.writeInt(visibleItemPosition);
            out.writeParcelable(mainItemState, flags);
            // childItemState may be null when the item has no child; Parcel writes a null marker,
            // and readParcelable returns null for it.
            out.writeParcelable(childItemState, flags);
        }

        /**
         * <p> The <b>equals</b> method checks the value equality for the various states.</p><br>
         */
        @Override
        public boolean equals(final Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (!(obj instanceof State))
            {
                return false;
            }
            final State other = (State) obj;
            // The item is compared with == because it is an enum constant. hashCode uses the same
            // four fields, so equal states hash alike.
            return visibleItemPosition == other.visibleItemPosition &&
                    item == other.item && Objects.equals(mainItemState, other.mainItemState) &&
                    Objects.equals(childItemState, other.childItemState);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(item, visibleItemPosition, mainItemState, childItemState);
        }

        @Override
        public @NonNull String toString()
        {
            return "State{" +
                    "item=" + item +
                    ", visibleItemPosition=" + visibleItemPosition +
                    ", mainItemState=" + mainItemState +
                    ", childItemState=" + childItemState +
                    '}';
        }
    }
}
