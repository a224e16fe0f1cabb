/*
 * Records timing and interaction counts for one session of insight items, fed by events posted on
 * an EventBus. Once startTracking registers the tracker, the @Subscribe handlers write into shared
 * fields: session start and finish times, the start and finish of a top-level item and of one
 * nested child item, per-item callout and highlight counts, and chicklet positions. A started
 * event clears the previous session's values, so it must arrive before the others for that
 * session. getItemInfo and getWtInsightInfo read those fields into snapshot objects. State copies
 * them into a Parcelable for onSaveInstanceState and reads them back in onRestoreInstanceState.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class WtInsightEventsTracker {
    private static final String TAG = "WtInsightEventsTracker";

    static final String ITEM_ENTER_EXIT_DIRECTION_FORWARD = "forward";
    static final String ITEM_ENTER_EXIT_DIRECTION_BACKWARD = "backward";

    /**
     * One Counter per item, created on the first callout event for that item and advanced through
     * Counter.increment, which ignores repeats within one second.
     */
    private final Map<WtInsightItem, Counter> weatherEventsTappedCount = new HashMap<>();
    /**
     * Holds the latest count reported for each item; a later event for the same item replaces the
     * value rather than adding to it.
     */
    private final Map<WtInsightItem, Integer> weatherEventsShownCount = new HashMap<>();
    /**
     * Distinct chicklet positions seen in this session; a position reported twice is stored once.
     */
    private final Set<Integer> chickletsShown = new HashSet<>();

    /**
     * All timestamps here come from the events' creation times, and 0 means no value has been
     * recorded since the last purge.
     */
    private long wtInsightStartedTimestampMillis;
    private long wtInsightFinishedTimestampMillis;
    private long wtInsightExpectedTimeMillis;
    private long itemStartedTimestampMillis;
    private long itemFinishedTimestampMillis;
    private long itemExpectedTimeMillis;
    private String itemName;
    private String itemEnterDirection;
    private String itemExitDirection;
    /**
     * Routes the next item finished event: true sends it to the child fields, false to the
     * top-level item fields.
     */
    private boolean showingChildItem;
    private long childItemStartedTimestampMillis;
    private long childItemFinishedTimestampMillis;
    private long childItemExpectedTimeMillis;
    private String childItemName;
    private String childItemEnterDirection;
    private String childItemExitDirection;

    WtInsightEventsTracker() {}

    /**
     * Because it clears everything first, a session started event also discards any item and child
     * values left from the previous session.
     */
    @Subscribe
    public void onWtInsightStartedEvent(@NonNull WtInsightStartedEvent event) {
        ALog.d.tagFmt(TAG, "onWtInsightStartedEvent :: event = %s", event);
        // Purging before assigning matters, because purgeWtInsightState zeroes the session
        // timestamps that the next two lines set.
        purgeWtInsightState();
        // Setting the finished time equal to the start makes the session's elapsed time 0 until a
        // finished event arrives. For example, a start at 5000 gives 5000 - 5000 = 0 rather than a
        // stale gap.
        wtInsightStartedTimestampMillis = wtInsightFinishedTimestampMillis = event.getTimestampCreatedMillis();
        wtInsightExpectedTimeMillis = event.getWtInsightExpectedTimeMillis();

    }

    @Subscribe
    public void onWtInsightFinishedEvent(@NonNull WtInsightFinishedEvent event) {
        ALog.d.tagFmt(TAG, "onWtInsightFinishedEvent :: event = %s", event);
        wtInsightFinishedTimestampMillis = event.getTimestampCreatedMillis();
    }

    @Subscribe
    public void onWtInsightItemStartedEvent(@NonNull WtInsightItemStartedEvent event) {
        ALog.d.tagFmt(TAG, "onWtInsightItemStartedEvent :: event = %s", event);
        // A child start clears only the child fields and leaves the parent item untouched. A
        // top-level start clears the item and, through purgeItemState, the child as well.
        if (event.isChildItem()) {
            purgeChildItemState();
            // This flag is what sends the next finished event to the child instead of the parent.
            showingChildItem = true;
            childItemStartedTimestampMillis = event.getTimestampCreatedMillis();
            childItemExpectedTimeMillis = event.getItemExpectedDurationMillis();
            childItemName = event.getItemName();
            childItemEnterDirection = event.getEnterDirection();
        } else {
            purgeItemState();
            itemStartedTimestampMillis = event.getTimestampCreatedMillis();
            itemExpectedTimeMillis = event.getItemExpectedDurationMillis();
            itemName = event.getItemName();
            itemEnterDirection = event.getEnterDirection();
        }
    }

    @Subscribe
    public void onWtInsightWeatherEventCalloutShownEvent(@NonNull WtInsightWeatherEventCalloutShownEvent event) {
        ALog.d.tagFmt(TAG, "onWtInsightWeatherEventCalloutShownEvent :: event = %s", event);
        // The map lookup returns null the first time an item appears. Counter.increment then
        // creates the Counter, and put stores it, so the put line must stay even when the Counter
        // already exists.
        Counter counter = weatherEventsTappedCount.get(event.item);
        weatherEventsTappedCount.put(event.item, Counter.increment(counter));
    }

    @Subscribe
    public void onWtInsightChickletShownEvent(@NonNull WtInsightChickletShownEvent event) {
        ALog.d.tagFmt(TAG, "onWtInsightChickletShownEvent :: event = %s", event);
        // Only the position is recorded; the event's item plays no part here.
        chickletsShown.add(event.position);
    }

    @Subscribe
    public void onWtInsightWeatherEventsHighlightedEvent(@NonNull WtInsightWeatherEventsHighlightedEvent event) {
        ALog.d.tagFmt(TAG, "onWtInsightWeatherEventsHighlightedEvent :: event = %s", event);
        // This overwrites rather than sums. For example, events (A, 3) then (A, 2) leave A at 2,
        // and WtInsightInfo later adds the values across items.
        weatherEventsShownCount.put(event.item, event.count);
    }

    @Subscribe
    public void onWtInsightItemFinishedEvent(@NonNull WtInsightItemFinishedEvent event) {
        ALog.d.tagFmt(TAG, "onWtInsightItemFinishedEvent :: event = %s, showingChildItem = %b", event, showingChildItem);
        // Finish events carry no item identity, so pairing relies on order. For example, parent
        // start, child start, finish, finish assigns the first finish to the child (clearing the
        // flag) and the second to the parent. A child must therefore finish before its parent.
        if (showingChildItem) {
            childItemFinishedTimestampMillis = event.getTimestampCreatedMillis();
            childItemExitDirection = event.getExitDirection();
            showingChildItem = false;
        } else {
            itemFinishedTimestampMillis = event.getTimestampCreatedMillis();
            itemExitDirection = event.getExitDirection();
        }
    }

    /**
     * Returns a copy of the current values; events that arrive later do not change the returned
     * ItemInfo.
     */
    ItemInfo getItemInfo(boolean child) {
        ItemInfo itemInfo = new ItemInfo(this, child);
        ALog.d.tagFmt(TAG, "getItemInfo :: child = %b, itemInfo = %s", child, itemInfo);
        return itemInfo;
    }

    WtInsightInfo getWtInsightInfo() {
        return new WtInsightInfo(this);
    }

    void startTracking(@NonNull EventBus eventBus) {
        ALog.d.tagFmt(TAG, "startTracking :: eventBus = %s", eventBus);
        eventBus.register(this);
    }

    void stopTracking(@NonNull EventBus eventBus) {
        ALog.d.tagFmt(TAG, "stopTracking :: eventBus = %s", eventBus);
        eventBus.unregister(this);
    }

    /**
     * The snapshot gets new Counter objects, so taps counted after saving do not change the saved
     * state.
     */
    Parcelable onSaveInstanceState() {
        State state = new State(this);
        ALog.d.tagFmt(TAG, "onSaveInstanceState :: state = %s", state);
        return state;
    }

    /**
     * Takes back a snapshot from onSaveInstanceState.
     */
    void onRestoreInstanceState(@NonNull Parcelable savedState) {
        // The argument must be a State from onSaveInstanceState; any other Parcelable fails this
        // cast with a ClassCastException.
        final State state = (State) savedState;
        wtInsightStartedTimestampMillis = state.wtInsightStartedTimestampMillis;
        wtInsightFinishedTimestampMillis = state.wtInsightFinishedTimestampMillis;
        wtInsightExpectedTimeMillis = state.wtInsightExpectedTimeMillis;
        itemStartedTimestampMillis = state.itemStartedTimestampMillis;
        itemFinishedTimestampMillis = state.itemFinishedTimestampMillis;
        itemExpectedTimeMillis = state.itemExpectedTimeMillis;
        itemName = state.itemName;
        itemEnterDirection = state.itemEnterDirection;
        itemExitDirection = state.itemExitDirection;
        showingChildItem = state.showingChildItem;
        childItemStartedTimestampMillis = state.childItemStartedTimestampMillis;
        childItemFinishedTimestampMillis = state.childItemFinishedTimestampMillis;
        childItemExpectedTimeMillis = state.childItemExpectedTimeMillis;
        childItemName = state.childItemName;
        childItemEnterDirection = state.childItemEnterDirection;
        childItemExitDirection = state.childItemExitDirection;
        // Shown counts are boxed Integers and can be shared, while Counters are mutable and are
        // copied on the next line.
        weatherEventsShownCount.putAll(state.weatherEventsShownCount);
        putCopies(state.weatherEventsTappedCount, weatherEventsTappedCount);
        chickletsShown.addAll(state.chickletShown);
    }

    /**
     * Puts a new Counter with each count into {@code to}, so later increments on either side do not
     * reach the other.
     */
    private static void putCopies(@NonNull Map<WtInsightItem, Counter> from, @NonNull Map<WtInsightItem, Counter> to) {
        for (Map.Entry<WtInsightItem, Counter> entry : from.entrySet()) {
            // The copy keeps the count but starts with lastMilli at 0, so its next increment
            // always counts, whatever the one-second spacing would otherwise allow.
            to.put(entry.getKey(), new Counter(entry.getValue().counter));
        }
    }

    /**
     * Clears session-level timing, both weather-event maps and the chicklets shown, then the item
     * and child state through purgeItemState.
     */
    private void purgeWtInsightState() {
        ALog.d.tagMsg(TAG, "purgeState");
        wtInsightStartedTimestampMillis = 0;
        wtInsightExpectedTimeMillis = 0;
        wtInsightFinishedTimestampMillis = 0;
        weatherEventsShownCount.clear();
        weatherEventsTappedCount.clear();
        chickletsShown.clear();
        purgeItemState();
    }

    /**
     * Also clears the child, because a child belongs to the item being replaced.
     */
    private void purgeItemState() {
        ALog.d.tagMsg(TAG, "purgeItemState");
        itemStartedTimestampMillis = 0;
        itemFinishedTimestampMillis = 0;
        itemExpectedTimeMillis = 0;
        itemName = null;
        itemEnterDirection = null;
        itemExitDirection = null;
        purgeChildItemState();
    }

    private void purgeChildItemState() {
        ALog.d.tagMsg(TAG, "purgeChildItemState");
        // Resetting the flag here means a purge during a child item sends the next finished event
        // to the parent.
        showingChildItem = false;
        childItemStartedTimestampMillis = 0;
        childItemFinishedTimestampMillis = 0;
        childItemExpectedTimeMillis = 0;
        childItemName = null;
        childItemEnterDirection = null;
        childItemExitDirection = null;
    }

    /**
     * Base for the lifecycle events. Each one stamps its own creation time, so the durations
     * computed here measure the gaps between creating events, not between delivering them.
     */
    abstract static class BasicWtInsightEvent {
        private final long timestampCreatedMillis;

        BasicWtInsightEvent() {
            // Captured once in the constructor; a subclass event posted later still carries the
            // time at which it was built.
            timestampCreatedMillis = System.currentTimeMillis();
        }

        long getTimestampCreatedMillis() {
            return timestampCreatedMillis;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof BasicWtInsightEvent)) return false;
            BasicWtInsightEvent that = (BasicWtInsightEvent) o;
            // Equality rests only on the creation millisecond, and subclasses add their own fields
            // on top through super.equals.
            return timestampCreatedMillis == that.timestampCreatedMillis;
        }

        @Override
        public int hashCode() {
            return Objects.hash(timestampCreatedMillis);
        }

        @NonNull
        @Override
        public String toString() {
            return "BasicWtInsightEvent{" +
                    "timestampCreatedMillis=" + timestampCreatedMillis +
                    '}';
        }
    }

    /**
     * Carries the expected length of the whole session, which the tracker stores and exposes as
     * expectedTimeMillis.
     */
    static class WtInsightStartedEvent extends BasicWtInsightEvent {
        private final long wtInsightExpectedTimeMillis;

        WtInsightStartedEvent(long wtInsightExpectedTimeMillis) {
            this.wtInsightExpectedTimeMillis = wtInsightExpectedTimeMillis;
        }

        long getWtInsightExpectedTimeMillis() {
            return wtInsightExpectedTimeMillis;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof WtInsightStartedEvent)) return false;
            if (!super.equals(o)) return false;
            WtInsightStartedEvent that = (WtInsightStartedEvent) o;
            return wtInsightExpectedTimeMillis == that.wtInsightExpectedTimeMillis;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), wtInsightExpectedTimeMillis);
        }

        @NonNull
        @Override
        public String toString() {
            return "WtInsightStartedEvent{" +
                    "wtInsightExpectedTimeMillis=" + wtInsightExpectedTimeMillis +
                    "} " + super.toString();
        }
    }

    /**
     * Only its creation time matters: it becomes the session's finished timestamp.
     */
    static class WtInsightFinishedEvent extends BasicWtInsightEvent {}

    static class WtInsightItemStartedEvent extends BasicWtInsightEvent {
        private final long itemExpectedDurationMillis;
        private final boolean isChildItem;
        private final String itemName;
        private final String enterDirection;

        /**
         * The expected duration and name are read from the item at construction, and the enter
         * animation string is stored as the enter direction.
         */
        WtInsightItemStartedEvent(@NonNull WtInsightItem item, boolean isChildItem, @NonNull String enterAnimation) {
            this.itemExpectedDurationMillis = item.displayTimeMillis;
            this.isChildItem = isChildItem;
            this.itemName = item.name();
            this.enterDirection = enterAnimation;
        }

        long getItemExpectedDurationMillis() {
            return itemExpectedDurationMillis;
        }

        boolean isChildItem() {
            return isChildItem;
        }

        String getItemName() {
            return itemName;
        }

        String getEnterDirection() {
            return enterDirection;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof WtInsightItemStartedEvent)) return false;
            if (!super.equals(o)) return false;
            WtInsightItemStartedEvent that = (WtInsightItemStartedEvent) o;
            return itemExpectedDurationMillis == that.itemExpectedDurationMillis &&
                    isChildItem == that.isChildItem &&
                    Objects.equals(itemName, that.itemName) &&
                    Objects.equals(enterDirection, that.enterDirection);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), itemExpectedDurationMillis, isChildItem, itemName, enterDirection);
        }

        @NonNull
        @Override
        public String toString() {
            return "WtInsightItemStartedEvent{" +
                    "itemExpectedDurationMillis=" + itemExpectedDurationMillis +
                    ", isChildItem=" + isChildItem +
                    ", itemName='" + itemName + '\'' +
                    ", enterDirection='" + enterDirection + '\'' +
                    "} " + super.toString();
        }
    }

    static class WtInsightItemFinishedEvent extends BasicWtInsightEvent {
        private final String exitDirection;

        /**
         * The exit direction is applied to whichever item the tracker currently treats as showing,
         * based on showingChildItem rather than anything in this event.
         */
        WtInsightItemFinishedEvent(@NonNull String exitDirection) {
            this.exitDirection = exitDirection;
        }

        String getExitDirection() {
            return exitDirection;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof WtInsightItemFinishedEvent)) return false;
            if (!super.equals(o)) return false;
            WtInsightItemFinishedEvent that = (WtInsightItemFinishedEvent) o;
            return Objects.equals(exitDirection, that.exitDirection);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), exitDirection);
        }

        @NonNull
        @Override
        public String toString() {
            return "WtInsightItemFinishedEvent{" +
                    "exitDirection='" + exitDirection + '\'' +
                    "} " + super.toString();
        }
    }

    /**
     * Posting this event advances the per-item Counter in the tracker's tapped-count map, subject
     * to that Counter's one-second spacing.
     */
    static class WtInsightWeatherEventCalloutShownEvent {
        private final WtInsightItem item;

        WtInsightWeatherEventCalloutShownEvent(WtInsightItem item) {
            this.item = item;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            WtInsightWeatherEventCalloutShownEvent that = (WtInsightWeatherEventCalloutShownEvent) o;
            // Items are compared by reference, so two events match only when they hold the same
            // item instance.
            return item == that.item;
        }

        @Override
        public int hashCode() {
            return Objects.hash(item);
        }

        @NonNull
        @Override
        public String toString() {
            return "WtInsightWeatherEventCalloutShownEvent{" +
                    "item=" + item +
                    '}';
        }
    }

    /**
     * Carries an item and a position, but the tracker's handler stores only the position.
     */
    static class WtInsightChickletShownEvent {
        private final WtInsightItem item;
        private final int position;

        WtInsightChickletShownEvent(WtInsightItem item, int position) {
            this.item = item;
            this.position = position;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            WtInsightChickletShownEvent that = (WtInsightChickletShownEvent) o;
            return item == that.item;
        }

        @Override
        public int hashCode() {
            return Objects.hash(item, position);
        }

        @NonNull
        @Override
        public String toString() {
            return "WtInsightChickletShownEvent{" +
                    "item=" + item +
                    "pos=:" + position +
                    '}';
        }
    }

    /**
     * Carries a count that replaces, for its item, whatever count the tracker held before.
     */
    static class WtInsightWeatherEventsHighlightedEvent {
        private final WtInsightItem item;
        private final int count;

        WtInsightWeatherEventsHighlightedEvent(@NonNull WtInsightItem item, int count) {
            this.item = item;
            this.count = count;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            WtInsightWeatherEventsHighlightedEvent that = (WtInsightWeatherEventsHighlightedEvent) o;
            return count == that.count &&
                    item == that.item;
        }

        @Override
        public int hashCode() {
            return Objects.hash(item, count);
        }

        @NonNull
        @Override
        public String toString() {
            return "WtInsightWeatherEventsHighlightedEvent{" +
                    "item=" + item +
                    ", count=" + count +
                    '}';
        }
    }

    /**
     * Read-only view of one item's recorded values, copied at construction so later events do not
     * change it.
     */
    static class ItemInfo {
        final String itemName;
        final String enterDirection;
        final String exitDirection;
        final long expectedViewTimeMillis;
        final long elapsedViewTimeMillis;

        private ItemInfo(@NonNull WtInsightEventsTracker eventsTracker, boolean child) {
            if (child) {
                itemName = eventsTracker.childItemName;
                enterDirection = eventsTracker.childItemEnterDirection;
                exitDirection = eventsTracker.childItemExitDirection;
                expectedViewTimeMillis = eventsTracker.childItemExpectedTimeMillis;
                // For example, a child started at 3000 and finished at 5000 gives 2000. When no
                // child started, both fields are 0 and the result is 0.
                elapsedViewTimeMillis = eventsTracker.childItemFinishedTimestampMillis - eventsTracker.childItemStartedTimestampMillis;
            } else {
                itemName = eventsTracker.itemName;
                enterDirection = eventsTracker.itemEnterDirection;
                exitDirection = eventsTracker.itemExitDirection;
                expectedViewTimeMillis = eventsTracker.itemExpectedTimeMillis;
                // The child's time is subtracted, so the parent counts only the time it was shown
                // by itself. For example, a parent from 1000 to 9000 with a child from 3000 to
                // 5000 gives 8000 - 2000 = 6000.
                elapsedViewTimeMillis = eventsTracker.itemFinishedTimestampMillis - eventsTracker.itemStartedTimestampMillis
                        - (eventsTracker.childItemFinishedTimestampMillis - eventsTracker.childItemStartedTimestampMillis);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ItemInfo)) return false;
            ItemInfo itemInfo = (ItemInfo) o;
            return expectedViewTimeMillis == itemInfo.expectedViewTimeMillis &&
                    elapsedViewTimeMillis == itemInfo.elapsedViewTimeMillis &&
                    Objects.equals(itemName, itemInfo.itemName) &&
                    Objects.equals(enterDirection, itemInfo.enterDirection) &&
                    Objects.equals(exitDirection, itemInfo.exitDirection);
        }

        @Override
        public int hashCode() {
            return Objects.hash(itemName, enterDirection, exitDirection, expectedViewTimeMillis, elapsedViewTimeMillis);
        }

        @NonNull
        @Override
        public String toString() {
            return "ItemInfo{" +
                    "itemName='" + itemName + '\'' +
                    ", enterDirection='" + enterDirection + '\'' +
                    ", exitDirection='" + exitDirection + '\'' +
                    ", expectedViewTimeMillis=" + expectedViewTimeMillis +
                    ", elapsedViewTimeMillis=" + elapsedViewTimeMillis +
                    '}';
        }
    }

    /**
     * Session summary built from the tracker: expected and elapsed time, totals of the two
     * per-item maps, and a copy of the chicklet positions.
     */
    static class WtInsightInfo {
        final long startTimeMilli;
        final long expectedTimeMillis;
        final long elapsedTimeMillis;
        final int weatherEventsShownCount;
        final int weatherEventsTappedCount;
        /**
         * A new set is filled in the constructor, so later additions to the tracker's set do not
         * appear here.
         */
        final Set<Integer> chickletsShown = new HashSet<>();

        private WtInsightInfo(@NonNull WtInsightEventsTracker eventsTracker) {
            startTimeMilli = eventsTracker.wtInsightStartedTimestampMillis;
            expectedTimeMillis = eventsTracker.wtInsightExpectedTimeMillis;
            // A start of 0 means no session is recorded. Without this branch, a finished time set
            // without a start would become finished - 0, a whole clock reading instead of a
            // duration.
            if (eventsTracker.wtInsightStartedTimestampMillis == 0) {
                elapsedTimeMillis = 0;
            } else {
                elapsedTimeMillis = eventsTracker.wtInsightFinishedTimestampMillis - eventsTracker.wtInsightStartedTimestampMillis;
            }
            int shownCount = 0;
            // Sums the latest count for each item. For example, A at 3 and B at 2 give 5.
            for (Integer count : eventsTracker.weatherEventsShownCount.values()) {
                shownCount += count;
            }
            weatherEventsShownCount = shownCount;

            int tappedCount = 0;
            // Sums every item's Counter. For example, counters at 1 and 4 give 5.
            for (Counter count : eventsTracker.weatherEventsTappedCount.values()) {
                tappedCount += count.counter;
            }
            weatherEventsTappedCount = tappedCount;

            chickletsShown.addAll(eventsTracker.chickletsShown);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            WtInsightInfo that = (WtInsightInfo) o;
            return expectedTimeMillis == that.expectedTimeMillis &&
                    elapsedTimeMillis == that.elapsedTimeMillis &&
                    weatherEventsShownCount == that.weatherEventsShownCount &&
                    weatherEventsTappedCount == that.weatherEventsTappedCount;
        }

        @Override
        public int hashCode() {
            return Objects.hash(expectedTimeMillis, elapsedTimeMillis, weatherEventsShownCount, weatherEventsTappedCount);
        }

        @NonNull
        @Override
        public String toString() {
            return "WtInsightInfo{" +
                    "expectedTimeMillis=" + expectedTimeMillis +
                    ", elapsedTimeMillis=" + elapsedTimeMillis +
                    ", weatherEventsShownCount=" + weatherEventsShownCount +
                    ", weatherEventsTappedCount=" + weatherEventsTappedCount +
                    '}';
        }
    }

    /**
     * Parcelable copy of every tracker field, used to carry the tracker's values across
     * onSaveInstanceState and onRestoreInstanceState.
     */
    private static class State implements Parcelable {
        private final long wtInsightStartedTimestampMillis;
        private final long wtInsightFinishedTimestampMillis;
        private final long wtInsightExpectedTimeMillis;
        private final long itemStartedTimestampMillis;
        private final long itemFinishedTimestampMillis;
        private final long itemExpectedTimeMillis;
        private final String itemName;
        private final String itemEnterDirection;
        private final String itemExitDirection;
        private final boolean showingChildItem;
        private final long childItemStartedTimestampMillis;
        private final long childItemFinishedTimestampMillis;
        private final long childItemExpectedTimeMillis;
        private final String childItemName;
        private final String childItemEnterDirection;
        private final String childItemExitDirection;
        private final Map<WtInsightItem, Integer> weatherEventsShownCount = new HashMap<>();
        private final Map<WtInsightItem, Counter> weatherEventsTappedCount = new HashMap<>();
        private final Set<Integer> chickletShown = new HashSet<>();

        /**
         * Android uses this to rebuild a State from a Parcel through the Parcel constructor below.
         */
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

        /**
         * Scalars and strings are copied directly, and the collections are copied into this
         * object's own maps and set.
         */
        private State(@NonNull WtInsightEventsTracker eventsTracker) {
            wtInsightStartedTimestampMillis = eventsTracker.wtInsightStartedTimestampMillis;
            wtInsightFinishedTimestampMillis = eventsTracker.wtInsightFinishedTimestampMillis;
            wtInsightExpectedTimeMillis = eventsTracker.wtInsightExpectedTimeMillis;
            itemStartedTimestampMillis = eventsTracker.itemStartedTimestampMillis;
            itemFinishedTimestampMillis = eventsTracker.itemFinishedTimestampMillis;
            itemExpectedTimeMillis = eventsTracker.itemExpectedTimeMillis;
            itemName = eventsTracker.itemName;
            itemEnterDirection = eventsTracker.itemEnterDirection;
            itemExitDirection = eventsTracker.itemExitDirection;
            showingChildItem = eventsTracker.showingChildItem;
            childItemStartedTimestampMillis = eventsTracker.childItemStartedTimestampMillis;
            childItemFinishedTimestampMillis = eventsTracker.childItemFinishedTimestampMillis;
            childItemExpectedTimeMillis = eventsTracker.childItemExpectedTimeMillis;
            childItemName = eventsTracker.childItemName;
            childItemEnterDirection = eventsTracker.childItemEnterDirection;
            childItemExitDirection = eventsTracker.childItemExitDirection;
            // Each tapped-count Counter is copied into a new instance, so later increments in the
            // tracker do not change this state.
            weatherEventsShownCount.putAll(eventsTracker.weatherEventsShownCount);
            putCopies(eventsTracker.weatherEventsTappedCount, weatherEventsTappedCount);
            chickletShown.addAll(eventsTracker.chickletsShown);
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them. Adding or moving a field
         * on one side without the other shifts every later read.
         */
        private State(Parcel in) {
            wtInsightStartedTimestampMillis = in.readLong();
            wtInsightFinishedTimestampMillis = in.readLong();
            wtInsightExpectedTimeMillis = in.readLong();
            itemStartedTimestampMillis = in.readLong();
            itemFinishedTimestampMillis = in.readLong();
            itemExpectedTimeMillis = in.readLong();
            itemName = in.readString();
            itemEnterDirection = in.readString();
            itemExitDirection = in.readString();
            // The boolean travels as an int, with 1 for true and 0 for false.
            showingChildItem = in.readInt() == 1;
            childItemStartedTimestampMillis = in.readLong();
            childItemFinishedTimestampMillis = in.readLong();
            childItemExpectedTimeMillis = in.readLong();
            childItemName = in.readString();
            childItemEnterDirection = in.readString();
            childItemExitDirection = in.readString();

            // Each collection is preceded by its size, which sets how many entries this loop
            // reads.
            int weatherEventsShownCountSize = in.readInt();
            for (int i = 0; i < weatherEventsShownCountSize; i++) {
                // Java evaluates arguments left to right, so the item id is read before its count,
                // matching the order of the two writes in writeToParcel.
                weatherEventsShownCount.put(WtInsightItem.valueOfID(in.readInt()), in.readInt());
            }
            int weatherEventsTappedCountSize = in.readInt();
            for (int i = 0; i < weatherEventsTappedCountSize; i++) {
                // Rebuilt Counters keep only the count; their lastMilli starts at 0, so the next
                // increment always counts.
                weatherEventsTappedCount.put(WtInsightItem.valueOfID(in.readInt()), new Counter(in.readInt()));
            }
            int chickletShownSize = in.readInt();
            for (int i = 0; i < chickletShownSize; i++) {
                chickletShown.add(in.readInt());
            }
        }

        @Override
        public int describeContents() {
            // Returns 0 because nothing written holds a file descriptor.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(wtInsightStartedTimestampMillis);
            dest.writeLong(wtInsightFinishedTimestampMillis);
            dest.writeLong(wtInsightExpectedTimeMillis);
            dest.writeLong(itemStartedTimestampMillis);
            dest.writeLong(itemFinishedTimestampMillis);
            dest.writeLong(itemExpectedTimeMillis);
            dest.writeString(itemName);
            dest.writeString(itemEnterDirection);
            dest.writeString(itemExitDirection);
            dest.writeInt(showingChildItem ? 1 : 0);
            dest.writeLong(childItemStartedTimestampMillis);
            dest.writeLong(childItemFinishedTimestampMillis);
            dest.writeLong(childItemExpectedTimeMillis);
            dest.writeString(childItemName);
            dest.writeString(childItemEnterDirection);
            dest.writeString(childItemExitDirection);

            // Keys are written as the item's int id and turned back into items on reading through
            // WtInsightItem.valueOfID.
            dest.writeInt(weatherEventsShownCount.size());
            for (Map.Entry<WtInsightItem, Integer> entry : weatherEventsShownCount.entrySet()) {
                dest.writeInt(entry.getKey().id);
                dest.writeInt(entry.getValue());
            }
            dest.writeInt(weatherEventsTappedCount.size());
            for (Map.Entry<WtInsightItem, Counter> entry : weatherEventsTappedCount.entrySet()) {
                dest.writeInt(entry.getKey().id);
                dest.writeInt(entry.getValue().counter);
            }
            // Positions are written in the set's iteration order. Order does not matter because
            // they are read back into a set.
            dest.writeInt(chickletShown.size());
            for (Integer position : chickletShown) {
                dest.writeInt(position);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            State state = (State) o;
            return wtInsightStartedTimestampMillis == state.wtInsightStartedTimestampMillis &&
                    wtInsightFinishedTimestampMillis == state.wtInsightFinishedTimestampMillis &&
                    wtInsightExpectedTimeMillis == state.wtInsightExpectedTimeMillis &&
                    itemStartedTimestampMillis == state.itemStartedTimestampMillis &&
                    itemFinishedTimestampMillis == state.itemFinishedTimestampMillis &&
                    itemExpectedTimeMillis == state.itemExpectedTimeMillis &&
                    showingChildItem == state.showingChildItem &&
                    childItemStartedTimestampMillis == state.childItemStartedTimestampMillis &&
                    childItemFinishedTimestampMillis == state.childItemFinishedTimestampMillis &&
                    childItemExpectedTimeMillis == state.childItemExpectedTimeMillis &&
                    Objects.equals(itemName, state.itemName) &&
                    Objects.equals(itemEnterDirection, state.itemEnterDirection) &&
                    Objects.equals(itemExitDirection, state.itemExitDirection) &&
                    Objects.equals(childItemName, state.childItemName) &&
                    Objects.equals(childItemEnterDirection, state.childItemEnterDirection) &&
                    Objects.equals(childItemExitDirection, state.childItemExitDirection) &&
                    Objects.equals(weatherEventsShownCount, state.weatherEventsShownCount) &&
                    Objects.equals(weatherEventsTappedCount, state.weatherEventsTappedCount);
        }

        @Override
        public int hashCode() {
            return Objects.hash(wtInsightStartedTimestampMillis, wtInsightFinishedTimestampMillis,
                    wtInsightExpectedTimeMillis, itemStartedTimestampMillis, itemFinishedTimestampMillis,
                    itemExpectedTimeMillis, itemName, itemEnterDirection, itemExitDirection, showingChildItem,
                    childItemStartedTimestampMillis, childItemFinishedTimestampMillis, childItemExpectedTimeMillis,
                    childItemName, childItemEnterDirection, childItemExitDirection, weatherEventsShownCount,
                    weatherEventsTappedCount);
        }

        @NonNull
        @Override
        public String toString() {
            return "State{" +
                    "wtInsightStartedTimestampMillis=" + wtInsightStartedTimestampMillis + ", wtInsightFinishedTimestampMillis=" + wtInsightFinishedTimestampMillis +
                    ", wtInsightExpectedTimeMillis=" + wtInsightExpectedTimeMillis + ", itemStartedTimestampMillis=" + itemStartedTimestampMillis +
                    ", itemFinishedTimestampMillis=" + itemFinishedTimestampMillis + ", itemExpectedTimeMillis=" + itemExpectedTimeMillis +
                    ", itemName='" + itemName + '\'' + ", itemEnterDirection='" + itemEnterDirection + '\'' +
                    ", itemExitDirection='" + itemExitDirection + '\'' + ", showingChildItem=" + showingChildItem +
                    ", childItemStartedTimestampMillis=" + childItemStartedTimestampMillis + ", childItemFinishedTimestampMillis=" + childItemFinishedTimestampMillis +
                    ", childItemExpectedTimeMillis=" + childItemExpectedTimeMillis + ", childItemName='" + childItemName + '\'' +
                    ", childItemEnterDirection='" + childItemEnterDirection + '\'' + ", childItemExitDirection='" + childItemExitDirection + '\'' +
                    ", weatherEventsShownCount=" + weatherEventsShownCount + ", weatherEventsTappedCount=" + weatherEventsTappedCount +
                    '}';
        }
    }

    /**
     * Count that ignores increments arriving within one second of the last one that was counted.
     */
    public static class Counter {
        /**
         * Equals 1000 ms. An increment counts only when strictly more than this has passed since
         * the last counted one.
         */
        private static final long MIN_DURATION_MILLI = TimeUnit.SECONDS.toMillis(1);

        public int counter = 0;
        /**
         * A value of 0 makes the first increment always count, since the current time minus 0 far
         * exceeds one second.
         */
        private long lastMilli = 0L;

        Counter() {}

        /**
         * The Integer is unboxed on assignment, so passing null throws a NullPointerException.
         */
        Counter(Integer counter) {
            this.counter = counter;
        }

        /**
         * Returns the Counter it advanced, a new one if null was passed, so the caller must store
         * the result to keep it.
         */
        static Counter increment(@Nullable Counter counter) {
            if (counter == null) counter = new Counter();
            // For example, a counted tap at 10000 sets lastMilli to 10000. A tap at 10800 differs
            // by 800 and is ignored, while one at 11001 differs by 1001 and counts.
            if (System.currentTimeMillis() - counter.lastMilli > MIN_DURATION_MILLI) {
                counter.counter++;
                counter.lastMilli = System.currentTimeMillis();
            }
            return counter;
        }
    }
}
