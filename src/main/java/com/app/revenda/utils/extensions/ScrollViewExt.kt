/*
 * Animates a ScrollView's scrollY to the target position with an ObjectAnimator inside an
 * AnimatorSet, 500 ms by default.
 */
package com.app.revenda.utils.extensions

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.widget.ScrollView

fun ScrollView.scrollSmooth(toPosition: Int, duration: Long =  500) {
    val animation: ObjectAnimator = ObjectAnimator.ofInt(this, "scrollY", toPosition)
    val anim = AnimatorSet()
    anim.duration = duration
    anim.play(animation)
    anim.start()
}
