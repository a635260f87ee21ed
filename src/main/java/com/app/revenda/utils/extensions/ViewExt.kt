package com.app.revenda.utils.extensions

import android.app.Activity
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View

/**
 * T is taken from the call site, and a mismatched view type fails at the cast.
 */
inline fun <reified T : View> Activity.find(id: Int): T = findViewById(id)

inline fun <reified T : View> View.find(id: Int): T = findViewById(id)

inline fun <reified T : View> AppCompatActivity.find(id: Int): T = findViewById(id)

/**
 * Support 28's Fragment has no requireView(); throws when the view is not created.
 */
fun Fragment.requireView(): View = view!!
