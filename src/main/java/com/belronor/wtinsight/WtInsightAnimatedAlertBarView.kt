/*
 * Cycles through a list of alerts by sliding two bar views sideways in a loop, and shows an "n of
 * m" counter above them. The two child bars swap roles through `viewIndices`. Each `slideViews`
 * call fills the front bar with the current item and the back bar with the next one. It then
 * animates the front bar out to the left and the back bar in from the right. When that finishes,
 * it swaps the roles and calls itself again. `startAnimation` posts the first slide, and
 * `stopAnimation` cancels the chain; the cancel listener snaps both bars back and syncs the index
 * to the visible item. Slide distances stay zero until the first global layout supplies the view's
 * width.
 */
package com.belronor.wtinsight

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.TextView
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

internal class WtInsightAnimatedAlertBarView @JvmOverloads constructor(
    mContext: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(mContext, attrs, defStyleAttr) {

    companion object {
        const val NUMBER_ALERTS_TEXT_TEMPLATE = "%s of %s"

        const val START_ANIMATION_ACTION_DELAY = 1000L
        const val SLIDE_ANIMATION_DEFAULT_DURATION_MS = 1000L
        const val SLIDE_ANIMATION_START_DELAY_MS = 6000L

        const val CORNER_RADIUS = 10.0f
    }

    /**
     * Empty lists are ignored, so `items` keeps the last non-empty list. With exactly one item,
     * that item goes straight onto the first bar; longer lists are drawn by the layout listener,
     * `updateCurrentIndex` or the slides.
     */
    var items: List<AlertInfo> = listOf()
        set(newItems) {
            if (newItems.isEmpty()) return

            field = newItems

            if (newItems.count() == 1) {
                prepareView(firstBarView, 0)
            }

            updateNumberAlertsText()
        }

    private var animatorSet: AnimatorSet? = null
    private val root: View
    private val frontView: FrameLayout
    private val backView: FrameLayout
    private val numberTextView: TextView
    private val viewsToAnimate: Array<WtInsightAlertBarView>

    /**
     * Maps the first and second roles onto `viewsToAnimate`; it is reversed after each slide, so
     * the bar that just slid in becomes the first one.
     */
    private var viewIndices: Array<Int> = arrayOf(0, 1)
    private var isAnimationEnabled = false
    /**
     * Holds zero until the first global layout sets it to the view's width; it is both the
     * off-screen resting position and the slide distance.
     */
    private var translationOffset = 0f
    private var nextItemIndex: Int = 0
    /**
     * Kept as one instance so that `removeCallbacks` in `stopAnimation` can find the posted
     * action.
     */
    private val startSlideAction = Runnable { slideViews(firstBarView, secondBarView, translationOffset) }

    /**
     * Wraps on read: with 3 items, a stored value of 3 returns 0. This is how the slide sequence
     * loops back to the first alert.
     */
    private fun getNextItemIndex(): Int {
        if (nextItemIndex < 0 || nextItemIndex > items.lastIndex) {
            return 0
        }

        return nextItemIndex
    }

    /**
     * In practice the value is stored as given, because the getter it tests is already clamped to
     * `lastIndex`; wrapping past the end happens when the value is read back.
     */
    private fun setNextItemIndex(index: Int) {
        nextItemIndex = if (getNextItemIndex() > items.lastIndex) {
            0
        } else {
            index
        }
    }

    private val firstBarView: WtInsightAlertBarView
        get() = viewsToAnimate[viewIndices[0]]

    private val secondBarView: WtInsightAlertBarView
        get() = viewsToAnimate[viewIndices[1]]

    /**
     * The first bar counts as visible while its translation truncates to 0. Once it has moved left
     * by a pixel or more during a slide, the second bar is reported.
     */
    private val currentlyVisibleView: WtInsightAlertBarView
        get() = if (firstBarView.translationX.toInt() == 0)
            firstBarView
        else
            secondBarView

    val currentlyVisibleItemIndex: Int
        get() = currentlyVisibleView.index


    init {
        root = View.inflate(context, R.layout.wt_insight_view_animated_alert_bar, this)

        frontView = root.findViewById(R.id.wt_insight_animated_alert_bar_front_view)
        backView = root.findViewById(R.id.wt_insight_animated_alert_bar_back_view)
        numberTextView = root.findViewById(R.id.wt_insight_animated_alert_bar_counter_text)

        // The layout's front and back views must be `WtInsightAlertBarView` or these casts throw.
        // Their own number labels are hidden because the shared counter shows the count.
        viewsToAnimate = arrayOf(frontView as WtInsightAlertBarView, backView as WtInsightAlertBarView)
        (frontView as WtInsightAlertBarView).numberLabel.visibility = INVISIBLE
        (backView as WtInsightAlertBarView).numberLabel.visibility = INVISIBLE

        // Width is 0 before layout. This listener runs once, removes itself, parks the second bar
        // one width to the right and fills the front bar.
        root.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                root.viewTreeObserver.removeOnGlobalLayoutListener(this)

                translationOffset = width.toFloat()
                resetViewsPositions()

                prepareView(frontView as WtInsightAlertBarView, getNextItemIndex())
            }
        })
    }

    /**
     * The parameters shadow the fields of the same names and receive the current first and second
     * bars. With 3 items and next index 2, the front shows item 2, the stored index becomes 3, and
     * the back shows item 0 after the wrap.
     */
    private fun slideViews(frontView: WtInsightAlertBarView, backView: WtInsightAlertBarView, translationOffset: Float) {
        if (!isAnimationEnabled) return

        prepareView(frontView, getNextItemIndex())
        setNextItemIndex(getNextItemIndex() + 1)
        prepareView(backView, getNextItemIndex())


        // After a 6 s pause, both bars move for 1 s: the front to minus one width and the back
        // from plus one width to 0.
        val translateFirstViewAnim = ObjectAnimator.ofFloat(frontView, "translationX", -translationOffset)
        translateFirstViewAnim.duration = SLIDE_ANIMATION_DEFAULT_DURATION_MS
        translateFirstViewAnim.startDelay = SLIDE_ANIMATION_START_DELAY_MS

        val translateSecondViewAnim = ObjectAnimator.ofFloat(backView, "translationX", 0f)
        translateSecondViewAnim.duration = SLIDE_ANIMATION_DEFAULT_DURATION_MS
        translateSecondViewAnim.startDelay = SLIDE_ANIMATION_START_DELAY_MS
        translateSecondViewAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) = Unit

            // This runs after a cancel as well, so the flag check stops a cancelled slide from
            // re-queuing. Otherwise the bar that left is moved to the right edge for the next
            // round.
            override fun onAnimationEnd(animation: Animator) {
                if (isAnimationEnabled) {
                    backView.translationX = 0f
                    frontView.translationX = translationOffset

                    viewIndices.reverse()
                    slideViews(firstBarView, secondBarView, translationOffset)
                }
            }

            override fun onAnimationCancel(animation: Animator) = Unit

            override fun onAnimationStart(animation: Animator) = Unit
        })

        // The counter fades out and back in during the slide. The text is replaced while the
        // alpha, rounded to one decimal, is at most 0.3, so the number changes while it is nearly
        // invisible.
        val counterTextAlphaAnim = ObjectAnimator.ofFloat(numberTextView, "alpha", 1.0f, 0.0f, 1.0f)
        counterTextAlphaAnim.duration = SLIDE_ANIMATION_DEFAULT_DURATION_MS
        counterTextAlphaAnim.startDelay = SLIDE_ANIMATION_START_DELAY_MS
        counterTextAlphaAnim.addUpdateListener {
            if (!isAnimationEnabled) return@addUpdateListener

            val counterAlpha = it.animatedValue as Float
            // Fixed symbols so the rounded value parses back regardless of the device locale
            val reformattedStr = DecimalFormat("#.#", DecimalFormatSymbols(Locale.US)).format(counterAlpha)
            val value = reformattedStr.toFloat()
            if (value <= 0.3f) {
                updateNumberAlertsText()
            }
        }

        val set = AnimatorSet()
        set.playTogether(translateFirstViewAnim, translateSecondViewAnim, counterTextAlphaAnim)
        if (isAnimationEnabled) {
            set.start()
        }

        set.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) = Unit

            override fun onAnimationEnd(animation: Animator) = Unit

            // Restores a still layout: the first bar at 0, the next index equal to the visible
            // item so a restart resumes from it, and the counter fully opaque.
            override fun onAnimationCancel(animation: Animator) {
                resetViewsPositions()
                setNextItemIndex(currentlyVisibleItemIndex)
                numberTextView.alpha = 1.0f
                updateNumberAlertsText()
            }

            override fun onAnimationStart(animation: Animator) = Unit
        })

        animatorSet = set
    }

    /**
     * Shows `index` on the first bar and parks the second bar off-screen. An index past the end
     * falls back to 0 when it is read.
     */
    fun updateCurrentIndex(index: Int) {
        setNextItemIndex(index)
        updateNumberAlertsText()
        prepareView(firstBarView, getNextItemIndex())
        resetViewsPositions()
    }

    fun moveToFirst() {
        updateCurrentIndex(0)
    }

    /**
     * Does nothing for zero or one item, or while the loop is already running.
     */
    fun startAnimation() {
        if (items.count() <= 1) {
            return
        }

        if (isAnimationEnabled) return

        isAnimationEnabled = true
        postDelayed(startSlideAction, START_ANIMATION_ACTION_DELAY)
    }

    /**
     * The same item-count guard applies, so with one item a running flag would not be cleared
     * here.
     */
    fun stopAnimation() {
        if (items.count() <= 1) {
            return
        }

        if (!isAnimationEnabled) return

        isAnimationEnabled = false
        // A slide that start posted and that has not run yet is dropped, so a restart runs one chain.
        removeCallbacks(startSlideAction)

        animatorSet?.cancel()
        animatorSet = null
    }

    private fun resetViewsPositions() {
        firstBarView.translationX = 0f
        secondBarView.translationX = translationOffset
    }

    /**
     * Shows the next index plus one: next index 2 of 5 items gives "3 of 5". The counter is hidden
     * when there are fewer than two items.
     */
    private fun updateNumberAlertsText() {
        if (items.count() > 1) {
            numberTextView.visibility = VISIBLE
            numberTextView.text =
                String.format(
                    NUMBER_ALERTS_TEXT_TEMPLATE, getNextItemIndex() + 1,
                    items.count()
                )
        } else {
            numberTextView.visibility = INVISIBLE
        }
    }

    /**
     * `index` must be within `items`; the first two components of the `AlertInfo` fill the title
     * and subtitle.
     */
    private fun prepareView(view: WtInsightAlertBarView, index: Int) {
        if (items.isEmpty()) return

        val (title, subtitle) = items[index]

        view.index = index
        view.titleText.text = title
        view.subtitleText.text = subtitle
    }

    /**
     * Clips all children to a rounded rectangle with a radius of 10 canvas units, then restores
     * the canvas so the clip does not leak to later drawing.
     */
    override fun dispatchDraw(canvas: Canvas) {
        val restoreCount = canvas.save()

        val clipPath = Path()
        val rect = RectF(0.toFloat(), 0.toFloat(), canvas.width.toFloat(), canvas.height.toFloat())
        clipPath.addRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, Path.Direction.CW)
        canvas.clipPath(clipPath)

        super.dispatchDraw(canvas)
        canvas.restoreToCount(restoreCount)
    }
}
