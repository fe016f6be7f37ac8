/*
 * Keeps an invisible popup over a parent view so that the popup's layout callbacks can measure how
 * much of the screen the soft keyboard covers. ViewportListener recomputes keyboardHeight,
 * keyboardOpen, landscape and visibleFrame on each global layout pass, and callers read these
 * fields. Until the first pass after the posted show, they keep their defaults.
 */
package com.torvetia.app.sdk

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.PopupWindow

internal class KeyboardHeightPopup(val context: Context, parentView: View) : PopupWindow(context) {
    var keyboardHeight: Int = 0
    var keyboardOpen: Boolean = false
    var landscape: Boolean = false
    var visibleFrame = Rect()

    init {
        val layout = LinearLayout(context)
        layout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layout.viewTreeObserver.addOnGlobalLayoutListener(ViewportListener(layout))
        contentView = layout
        softInputMode = 21
        inputMethodMode =
            INPUT_METHOD_NEEDED
        // A width of zero keeps the popup from covering the parent's content, while the full
        // height lets it track the visible display frame.
        width = 0
        height = ViewGroup.LayoutParams.MATCH_PARENT
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Posting defers showAtLocation until the parent view has been processed by its message
        // queue, rather than calling it during construction.
        parentView.post { showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0) }
    }

    inner class ViewportListener(val popupView: LinearLayout) :
        ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {
            val display = Resources.getSystem().displayMetrics
            val globalFrame = Rect()
            popupView.getWindowVisibleDisplayFrame(globalFrame)
            // Suppose the display is 2000 pixels tall and the visible frame is 1200 tall. The
            // result is 800, and subtracting a 60-pixel status bar below leaves 740.
            keyboardHeight = display.heightPixels - (globalFrame.bottom - globalFrame.top)

            val resourceId = context.resources.getIdentifier(
                "status_bar_height",
                "dimen", "android"
            )
            if (resourceId > 0) keyboardHeight -= context.resources.getDimensionPixelSize(
                resourceId
            )
            // Any remainder under 100 pixels is treated as no keyboard, so keyboardOpen stays
            // false.
            if (keyboardHeight < 100) keyboardHeight = 0

            landscape = display.widthPixels > display.heightPixels
            keyboardOpen = keyboardHeight > 0
            // visibleFrame keeps left at 0 and ends up spanning the bottom keyboardHeight pixels
            // across the full display width.
            visibleFrame.right = display.widthPixels
            visibleFrame.bottom = display.heightPixels
            visibleFrame.top = display.heightPixels - keyboardHeight
        }
    }
}
