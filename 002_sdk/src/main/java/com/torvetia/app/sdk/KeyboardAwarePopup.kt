/*
 * Opens an invisible, zero-width popup over the parent view and watches its layout to estimate the
 * soft keyboard height. Each global layout pass recomputes keyboardHeight, keyboardVisible,
 * landscape and visibleRect, so callers should read these fields only after a layout pass has run.
 */
package com.torvetia.app.sdk

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.content.res.Resources
import android.widget.LinearLayout
import android.widget.PopupWindow

class KeyboardAwarePopup(val context: Context, parentView: View) : PopupWindow(context) {
    var visibleRect: Rect = Rect()

    var keyboardVisible: Boolean = false

    var keyboardHeight = 0

    var landscape: Boolean = false

    init {
        val layout = LinearLayout(context)
        layout.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT)
        layout.viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutListener(layout))
        contentView = layout
        // ADJUST_RESIZE makes the popup window shrink when the keyboard appears, and that
        // shrinking is what the layout listener measures.
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        inputMethodMode = INPUT_METHOD_NEEDED
        width = 0
        height = ViewGroup.LayoutParams.MATCH_PARENT

        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Showing is posted so that it runs after the parent view is attached to a window.
        parentView.post { showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0) }
    }

    inner class GlobalLayoutListener(val popupView: LinearLayout) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val screenSize = Resources.getSystem().displayMetrics
            val rect = Rect()
            popupView.getWindowVisibleDisplayFrame(rect)
            // Screen height minus the visible frame height, then minus the status bar: 2000 - 1100
            // - 60 gives 840.
            keyboardHeight = screenSize.heightPixels - (rect.bottom - rect.top)

            val resourceId = context.resources.getIdentifier("status_bar_height",
                    "dimen", "android")
            if (resourceId > 0) {
                keyboardHeight -= context.resources.getDimensionPixelSize(resourceId)
            }
            // Any remainder under 100 pixels counts as no keyboard.
            if (keyboardHeight < 100) {
                keyboardHeight = 0
            }
            landscape = screenSize.widthPixels > screenSize.heightPixels
            keyboardVisible = keyboardHeight > 0
            visibleRect.right = screenSize.widthPixels
            visibleRect.bottom = screenSize.heightPixels
            // visibleRect spans the bottom strip that the keyboard covers; its left edge is never
            // set here, so it stays 0.
            visibleRect.top = screenSize.heightPixels - keyboardHeight
        }
    }
}
