/*
 * A FrameLayout that shows a stack of tappable alert bars above a scrollable details text, with
 * one bar highlighted at a time. Assigning items rebuilds the bars and tags each with its index;
 * tapping a bar calls setSelectedAlert, which dims the other bars and fills alertDetailsText from
 * the chosen item. showDetails expands the view from a given screen Y to its full height, and
 * hideDetails collapses it back around the selected bar. Both methods share fullHeight, initialY
 * and destinationY, so hideDetails depends on values stored by an earlier showDetails.
 */
package com.belronor.wtinsight

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.annotation.DrawableRes
import androidx.core.view.children
import kotlinx.android.synthetic.main.wt_insight_view_alert_details.view.*

class WtInsightAlertDetailsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    companion object {
        const val SEMITRANSPARENT_TEXT_ALPHA = 0.6f
        const val OPAQUE_TEXT_ALPHA = 1f
        const val FADE_IN_OUT_ANIMATION_DURATION = 200L
        const val EXPAND_COLLAPSE_ANIMATION_DURATION = 800L
    }

    // Pixel sizes of one bar and the gap below it; getOffsetForAlertBar and createAlertBarView
    // both use them.
    private val alertBarHeight = dimen(R.dimen.wt_insight_alert_bar_view_height)
    private val alertBarMargin = dimen(R.dimen.wt_insight_alert_bar_margin_bottom)
    // Captured by showDetails before the view shrinks, and restored when hideDetails finishes so
    // the next expansion can read the full height again.
    private var fullHeight = 0
    private var initialY = 0f
    // translationY that puts the view at the screen Y passed to showDetails; hideDetails collapses
    // relative to it.
    private var destinationY = 0f
    @DrawableRes private val selectedAlertBackground = R.drawable.bg_selected_alert_bar
    @DrawableRes private val alertBackground = R.drawable.bg_inactive_alert_bar
    // One listener serves every bar and reads the index from the tag set in the items setter, so
    // each bar's tag must stay an Int.
    private val alertBarViewListener = object : WtInsightAlertBarView.WtInsightAlertBarViewListener {
        override fun onAlertBarViewClicked(alertBarView: WtInsightAlertBarView) {
            setSelectedAlert(alertBarView.tag as Int)
            detailsScrollView.scrollToTop()
        }
    }

    // Rebuilding numbers each bar index + 1 of the total, so three items are labelled 1 to 3 of 3.
    var items: List<AlertInfo> = emptyList()
        set(newItems) {
            field = newItems
            // Both collections are cleared so alertBars lines up index for index with items, which
            // setSelectedAlert relies on.
            alertBarList.removeAllViews()
            alertBars.clear()
            newItems.forEachIndexed { index, alertInfo ->
                val alertBarView = createAlertBarView(this@WtInsightAlertDetailsView.context, alertInfo)
                alertBarView.setNumberLabel(index + 1, newItems.size)
                alertBarView.tag = index
                alertBars.add(alertBarView)
                alertBarList.addView(alertBarView)
            }
        }

    var listener: AlertDetailsViewListener? = null

    private val alertBars = mutableListOf<WtInsightAlertBarView>()
    private var selectedAlertIndex = 0

    // The layout is inflated first because the listeners below reach its child views.
    init {
        inflate(context, R.layout.wt_insight_view_alert_details, this)
        closeButtonContainer.setOnClickListener {
            listener?.onCloseButtonClicked()
        }
        // The top shadow appears only once the text has scrolled away from the top.
        detailsScrollView.setOnScrollChangeListener(
            View.OnScrollChangeListener { _, _, scrollY, _, _ ->
                topScrollShadow.visibility = if (scrollY <= 0) View.INVISIBLE else View.VISIBLE
            }
        )
    }

    // Loops over every item, highlighting the matching bar and dimming the rest. An index outside
    // items dims all bars and leaves the stored index and the details text unchanged.
    fun setSelectedAlert(selectedAlertIndex: Int) {
        items.forEachIndexed { index, item ->
            val alertBar = alertBars[index]
            if (selectedAlertIndex == index) {
                this.selectedAlertIndex = selectedAlertIndex
                alertBar.titleText.alpha = OPAQUE_TEXT_ALPHA
                alertBar.subtitleText.alpha = OPAQUE_TEXT_ALPHA
                alertBar.numberLabel.alpha = OPAQUE_TEXT_ALPHA
                alertBar.setBackgroundResource(selectedAlertBackground)
                // A non-blank source adds an "Issued by" header and a blank line before the
                // details; the office name is added only when it is also non-blank.
                alertDetailsText.text = if (item.source.isNotBlank()) {
                    val sourceOfficeText = if (item.officeName.isNotBlank()) {
                        "Issued by ${item.source} - ${item.officeName}\n\n"
                    } else {
                        "Issued by ${item.source}\n\n"
                    }
                    // The cut point is the header length minus 3; a header "Issued by X\n\n" is 13
                    // characters long, so 10 is passed.
                    Utils.boldAlertText(context, sourceOfficeText + item.details, sourceOfficeText.length - 3)
                } else {
                    item.details
                }
            } else {
                alertBar.titleText.alpha = SEMITRANSPARENT_TEXT_ALPHA
                alertBar.subtitleText.alpha = SEMITRANSPARENT_TEXT_ALPHA
                alertBar.numberLabel.alpha = SEMITRANSPARENT_TEXT_ALPHA
                alertBar.setBackgroundResource(alertBackground)
            }
        }
    }

    // The parameter initialY is a screen Y and is not the field of the same name. The view first
    // jumps to that spot at bar-list height, then slides back to its original translation while
    // growing to full height. For example, initialY 500 with screenY 300 gives destinationY 200.
    fun showDetails(initialY: Int) {
        fullHeight = height
        // Stores the resting translation so the expansion and hideDetails can both return to it.
        this.initialY = translationY
        val alertBarsHeight = alertBarList.height
        destinationY = initialY.toFloat() - this@WtInsightAlertDetailsView.screenY
        translationY = destinationY
        layoutParams.height = alertBarsHeight

        val alpha = ObjectAnimator.ofFloat(alertBarList, "alpha", 0.2f, 1f)
            .apply { duration = FADE_IN_OUT_ANIMATION_DURATION }
        // With a single value, the animator runs from the current translationY (destinationY) to
        // the stored resting translation.
        val translationY = ObjectAnimator.ofFloat(this@WtInsightAlertDetailsView, "translationY", this.initialY)
        val fullHeightAnimator = ValueAnimator.ofInt(
            alertBarsHeight,
            fullHeight
        ).apply {
            addUpdateListener { animation ->
                this@WtInsightAlertDetailsView.updateHeight(animation.animatedValue as Int)
            }
        }
        // Not part of the set; it starts only after expansion ends, so it keeps its own 200 ms.
        val closeButtonAlpha = ObjectAnimator.ofFloat(closeButton, "alpha", 0f, 1f)
            .apply {
                duration = FADE_IN_OUT_ANIMATION_DURATION
            }
        AnimatorSet().apply {
            // AnimatorSet.setDuration applies to each animator it plays, so the bar-list fade here
            // also runs for 800 ms.
            duration = EXPAND_COLLAPSE_ANIMATION_DURATION
            // Resets shadows, scroll position and close-button alpha before the first frame, and
            // makes the view visible because hideDetails leaves it invisible.
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    topScrollShadow.visibility = View.INVISIBLE
                    this@WtInsightAlertDetailsView.visibility = View.VISIBLE
                    detailsScrollView.scrollToTop()
                    closeButton.alpha = 0f
                }

                override fun onAnimationEnd(animator: Animator) = Unit
                override fun onAnimationCancel(animator: Animator) = Unit
                override fun onAnimationRepeat(animator: Animator) = Unit
            })
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) = Unit
                override fun onAnimationEnd(animator: Animator) {
                    bottomScrollShadow.visibility = View.VISIBLE
                    closeButtonAlpha.start()
                    listener?.onDetailsExpanded()
                }
                override fun onAnimationCancel(animator: Animator) = Unit
                override fun onAnimationRepeat(animator: Animator) = Unit
            })
            playTogether(
                translationY,
                fullHeightAnimator,
                alpha
            )
            start()
        }
    }

    // Needs destinationY from an earlier showDetails. With selected index 2, a bar height of 60
    // and a margin of 8, the offset is 136, so finalY is destinationY minus 136.
    fun hideDetails() {
        val finalY = destinationY - getOffsetForAlertBar(selectedAlertIndex)
        val closeButtonAlpha = ObjectAnimator.ofFloat(closeButton, "alpha", 1f, 0f)
            .apply { duration = FADE_IN_OUT_ANIMATION_DURATION }

        val translationY = ObjectAnimator.ofFloat(this, "translationY", finalY)
        val fullHeightAnimator = ValueAnimator.ofInt(
            height,
            alertBarList.height
        ).apply {
            addUpdateListener { animation ->
                this@WtInsightAlertDetailsView.updateHeight(animation.animatedValue as Int)
            }
        }
        // Only the unselected bars fade, to 0.2 alpha; the selected bar stays opaque.
        val animators = getAlertBarsExceptOf(selectedAlertIndex).map {
            ObjectAnimator.ofFloat(
                it,
                "alpha",
                1f,
                0.2f
            ).apply {
                duration = FADE_IN_OUT_ANIMATION_DURATION
            }
        }
        AnimatorSet().apply {
            duration = EXPAND_COLLAPSE_ANIMATION_DURATION
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    topScrollShadow.visibility = View.INVISIBLE
                    bottomScrollShadow.visibility = View.INVISIBLE
                }
                override fun onAnimationEnd(animator: Animator) = Unit
                override fun onAnimationCancel(animator: Animator) = Unit
                override fun onAnimationRepeat(animator: Animator) = Unit
            })
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) = Unit
                // Once hidden, the view gets its full height, resting translation and opaque
                // alphas back, so the next showDetails starts from the same state. The listener
                // hears the selected index before the translation is reset.
                override fun onAnimationEnd(animator: Animator) {
                    this@WtInsightAlertDetailsView.visibility = View.INVISIBLE
                    this@WtInsightAlertDetailsView.updateHeight(fullHeight)
                    listener?.onDetailsCollapsed(selectedAlertIndex)
                    this@WtInsightAlertDetailsView.translationY = initialY
                    this@WtInsightAlertDetailsView.alpha = OPAQUE_TEXT_ALPHA
                    alertBarList.children.forEach {
                        it.alpha = 1f
                    }
                }
                override fun onAnimationCancel(animator: Animator) = Unit
                override fun onAnimationRepeat(animator: Animator) = Unit
            })
            playTogether(
                closeButtonAlpha,
                *animators.toTypedArray(),
                translationY,
                fullHeightAnimator
            )
            start()
        }
    }

    // Bars are spaced evenly, so index 3 gives 3 × (bar height + margin); index 0 gives 0 either
    // way.
    private fun getOffsetForAlertBar(index: Int) = if (index == 0) 0f else index * (alertBarHeight + alertBarMargin)

    // Drops the child at position index, then keeps only alert-bar views. The items setter adds
    // nothing else, so positions match item indices.
    private fun getAlertBarsExceptOf(index: Int): List<WtInsightAlertBarView> = alertBarList.children.filterIndexed { i, _ -> i != index }
            .filter { it is WtInsightAlertBarView }.map { it as WtInsightAlertBarView }.toList()

    // Callbacks to the owner: the close tap, the end of expansion, and the end of collapse with
    // the selected index.
    interface AlertDetailsViewListener {
        fun onCloseButtonClicked()
        fun onDetailsExpanded()
        fun onDetailsCollapsed(selectedAlertIndex: Int)
    }

    // Each bar gets the shared bar height and a bottom margin equal to alertBarMargin, which
    // matches the spacing getOffsetForAlertBar assumes.
    private fun createAlertBarView(context: Context, alertInfo: AlertInfo): WtInsightAlertBarView {
        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, dimen(R.dimen.wt_insight_alert_bar_view_height).toInt()
        ).apply {
            setMargins(0, 0, 0, alertBarMargin.toInt())
        }
        return WtInsightAlertBarView(context).apply {
            this.layoutParams = layoutParams
            titleText.text = alertInfo.title
            subtitleText.text = alertInfo.subtitle
            listener = alertBarViewListener
        }
    }
}
