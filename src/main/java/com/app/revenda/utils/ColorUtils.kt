/*
 * Lazy delegates that resolve a color or ColorStateList resource for a Fragment or activity, with
 * no theme applied. The lookup happens on first read, so a property can be declared before
 * resources are available as long as it is read later.
 */
package com.app.revenda.utils

import android.content.res.ColorStateList
import android.support.annotation.ColorRes
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity

/**
 * Extension Functions to get colors
 */

fun Fragment.colorFrom(@ColorRes resId: Int) = lazy {
    ResourcesCompat.getColor(
        this.resources,
        resId,
        null
    )
}

fun AppCompatActivity.colorFrom(@ColorRes resId: Int) = lazy {
    ResourcesCompat.getColor(
        this.resources,
        resId,
        null
    )
}

fun Fragment.colorStateListFrom(@ColorRes resId: Int) = lazy {
    ResourcesCompat.getColorStateList(
        this.resources,
        resId,
        null
    )
}

fun AppCompatActivity.colorStateListFrom(@ColorRes resId: Int) = lazy {
    ResourcesCompat.getColorStateList(
        this.resources,
        resId,
        null
    )
}
