/*
 * Routes touch gestures inside a PCUView to the caption or photo view under the finger. setTarget
 * must run first to collect the touchable views in z-order. dispatch then picks a target on
 * ACTION_DOWN with findTouchedView and forwards each later event of the gesture to that view,
 * transformed for that child. Photo views are not forwarded to: dispatch returns false so the
 * caller handles them, and touchedView carries the chosen view from one call to the next.
 */
package com.zalrolix.views.pcuview

import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.alnoro.wrenda.commonlibrary.tools.touch.TouchEventUtils

class TouchDispatcher {

    private var touchedView: View? = null
    private var pcuView: PCUView? = null
    private val touchableViews = mutableListOf<View>()
    private lateinit var parent: ViewGroup

    /**
     * Tags are cast to String and looked up in captionMap first, then in photoViewMap; tags found
     * in neither are skipped, and the list keeps the zorders order.
     */
    fun setTarget(pcuView: PCUView) {
        this.pcuView = pcuView
        touchableViews.clear()
        for (i in 0 until pcuView.zorders.size) {
            val tag = pcuView.zorders[i] as String
            val view = pcuView.captionMap[tag] ?: pcuView.photoViewMap[tag]
            view?.let {
                touchableViews.add(view)
            }
        }
    }

    /**
     * Walks touchableViews from last to first, so views later in zorders win where hit areas
     * overlap. A photo view or any other type is returned on a box hit. A text view also needs the
     * event, transformed against parent, to fall inside its caption's enlarged box; otherwise the
     * search goes on to earlier views. Uses parent, which dispatch assigns before calling this.
     */
    private fun findTouchedView(event: MotionEvent): View? {
        var result: View?
        var view: View
        var textHitRect: RectF
        var containerRect: RectF
        var dispatchedEvent: MotionEvent
        // Hit areas are enlarged by this margin on every side.
        val margin = 20f
        for (i in touchableViews.size - 1 downTo 0) {
            view = touchableViews[i]
            containerRect = RectF(
                view.x - margin,
                view.y - margin,
                view.x + view.width.toFloat() + margin,
                view.y + view.height.toFloat() + margin
            )
            if (containerRect.contains(event.x, event.y)) {
                result = when (view) {
                    is PCUPhotoView -> {
                        view
                    }
                    is PCUTextView -> {
                        val captionView = view.captionView
                        if (captionView != null) {
                            textHitRect = RectF(
                                captionView.x - margin,
                                captionView.y - margin,
                                captionView.x + captionView.width + margin,
                                captionView.y + captionView.height + margin
                            )
                            dispatchedEvent = TouchEventUtils.transformEventForChildren(event, parent, view)
                            if (textHitRect.contains(dispatchedEvent.x, dispatchedEvent.y)) {
                                view
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    }
                    else -> {
                        view
                    }
                }
                if (result != null) return result
            }
        }
        return null
    }

    fun dispatch(view: ViewGroup, event: MotionEvent): Boolean {
        var child: View
        var dispatchedEvent: MotionEvent
        var consumed = false
        parent = view
        when(event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchedView = findTouchedView(event)
                // When nothing was hit, isPhotoViewTouched is false, so the event counts as
                // consumed and dispatch returns true without forwarding it.
                consumed = !isPhotoViewTouched()
                if (consumed) {
                    child = touchedView ?: return consumed
                    dispatchedEvent = TouchEventUtils.transformEventForChildren(event, parent, child)
                    child.dispatchTouchEvent(dispatchedEvent)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                consumed = !isPhotoViewTouched()
                if (consumed) {
                    child = touchedView ?: return consumed
                    dispatchedEvent = TouchEventUtils.transformEventForChildren(event, parent, child)
                    child.dispatchTouchEvent(dispatchedEvent)
                    // Cleared only on this consumed path, so a photo view stays in touchedView
                    // after its gesture ends until the next ACTION_DOWN.
                    touchedView = null
                }
            }
            else -> {
                consumed = !isPhotoViewTouched()
                if (consumed) {
                    child = touchedView ?: return consumed
                    dispatchedEvent = TouchEventUtils.transformEventForChildren(event, parent, child)
                    child.dispatchTouchEvent(dispatchedEvent)
                }
            }
        }
        return consumed
    }

    private fun isPhotoViewTouched(): Boolean {
        val touchedView = touchedView ?: return false
        return (touchedView is PCUPhotoView)
    }
}
