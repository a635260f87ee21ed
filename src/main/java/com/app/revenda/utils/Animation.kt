package com.app.revenda.utils

import android.view.View
import android.view.animation.RotateAnimation
import android.view.animation.Animation as ViewAnimation

object Animation {

    /**
     * Spins the view around its centre from 0 to toDegrees (a negative value turns it the other
     * way), starting after startOffset ms. The view ends as it started.
     */
    fun rotate(view: View, duration: Long = 650, startOffset: Long = 0, toDegrees: Float = 360f) {
        val rotate = RotateAnimation(0f, toDegrees, ViewAnimation.RELATIVE_TO_SELF, 0.5f, ViewAnimation.RELATIVE_TO_SELF, 0.5f)
        rotate.duration = duration
        rotate.startOffset = startOffset
        view.startAnimation(rotate)
    }
}
