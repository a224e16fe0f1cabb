/*
 * Small helpers used across the package: logging wrappers that forward to ALog with a tag,
 * resource dimension lookup, screen-size checks, on-screen view geometry, layout tweaks, asset
 * font loading, a null-tolerant list read and integer rounding. The helpers stand alone except
 * that isSmallDevice relies on getScreenInches and its sentinel, and rectOnScreen builds on
 * screenX and screenY.
 */
@file:JvmName("Extensions")

package com.belronor.wtinsight

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.annotation.DimenRes
import androidx.appcompat.widget.AppCompatTextView
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Returned by getScreenInches when no display metrics can be read; a real diagonal is never
 * negative, so callers compare against this value.
 */
private const val INVALID_SCREEN_INCHES = -1.0

internal fun logDebug(message: String, tag: String = "") = ALog.d.tagMsg(tag, message)
/**
 * The receiver versions use the calling object's simple class name as the tag, so a call from
 * inside any class is tagged with that class.
 */
internal fun Any.logDebug(message: String) = logDebug(message, tag = javaClass.simpleName)
internal fun logWarn(message: String, tag: String = "") = ALog.w.tagMsg(tag, message)
internal fun Any.logWarn(message: String) = logWarn(message, tag = javaClass.simpleName)
internal fun logError(message: String, tag: String = "") = ALog.e.tagMsg(tag, message)
/**
 * The dimension comes back already scaled to pixels for the current display, as a Float.
 */
internal fun Context.dimen(@DimenRes resId: Int): Float = resources.getDimension(resId)
internal fun View.dimen(@DimenRes resId: Int): Float = context.dimen(resId)
internal fun Context.getScreenInches(): Double {
    val dm = DisplayMetrics()

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // On API 30 and later, a context with no display (an application or a service) throws
        // here, and the sentinel is returned.
        val display = try { display } catch (e: UnsupportedOperationException) { null }
        display?.getRealMetrics(dm) ?: return INVALID_SCREEN_INCHES
    } else {
        (getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.getRealMetrics(dm) ?: return INVALID_SCREEN_INCHES
    }

    // The diagonal in inches uses one density for both axes; for example, 1080 by 2400 pixels at
    // 420 dpi gives about 2.57 and 5.71 inches, so sqrt(6.61 + 32.65), roughly 6.27.
    val x = (dm.widthPixels.toDouble() / dm.densityDpi.toDouble())
    val y = (dm.heightPixels.toDouble() / dm.densityDpi.toDouble())

    return sqrt(x.pow(2.0) + y.pow(2.0))
}

internal fun Context.isSmallDevice(): Boolean {
    val inches = getScreenInches()
    // A device counts as small only when its diagonal is known and at most 5 inches, so an unknown
    // size is treated as not small.
    return inches != INVALID_SCREEN_INCHES && getScreenInches() <= 5.0
}

internal val View.screenX: Int get() {
    val location = IntArray(2)
    getLocationOnScreen(location)
    return location[0]
}

internal val View.screenY: Int get() {
    val location = IntArray(2)
    getLocationOnScreen(location)
    return location[1]
}

/**
 * screenX and screenY each query the location separately. The rectangle spans the view's current
 * laid-out width and height, which are 0 before layout.
 */
internal val View.rectOnScreen: Rect get() {
    val x = screenX
    val y = screenY
    return Rect(x, y, x + width, y + height)
}

internal inline fun FrameLayout.updateHeight(newHeight: Int) {
    // Assigning the params back, rather than only changing their height, makes the view pick up
    // the new height.
    layoutParams = layoutParams.apply { height = newHeight }
}

internal fun ScrollView.scrollToTop() {
    scrollTo(0, 0)
}

/**
 * Loads assets/fonts/<font>.ttf. On any failure the error is logged and the current typeface is
 * kept.
 */
internal fun AppCompatTextView.setFontFamily(font: String) = try {
    typeface = Typeface.createFromAsset(context.assets, "fonts/$font.ttf")
} catch (ex: Exception) {
    ALog.e.tagMsg(this, "failed to load custom font ", font, " ex=", ex)
}

/**
 * The element at index, or default when the list is null, the index is out of range or the element
 * is null.
 */
internal fun <E> ArrayList<E>?.get(index: Int, default: E): E = ArrayListEx.get(this, index, default)

/**
 * Rounds to the nearest multiple of step, e.g. 37.round(5) is 35 and 38.round(5) is 40.
 */
internal fun Int.round(step: Int): Int = (toDouble() / step).roundToInt() * step
