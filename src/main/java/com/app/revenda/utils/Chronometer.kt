/*
 * A CountDownTimer that passes each tick and the finish to optional lambdas; a callback that is
 * not set does nothing.
 */
package com.app.revenda.utils

import android.os.CountDownTimer

open class Chronometer(millisInFuture: Long, countDownInterval: Long): CountDownTimer(millisInFuture, countDownInterval) {

    private var onFinish: (() -> Unit)? = null
    private var onTick: ((Long) -> Unit)? = null

    override fun onFinish() {
        onFinish?.invoke()
    }

    override fun onTick(millisUntilFinished: Long) {
        onTick?.invoke(millisUntilFinished)
    }

    /**
     * Returns this so setters can be chained, and passing null clears the callback.
     */
    fun setOnFinish(onFinish: (() -> Unit)? = null) : Chronometer{
        this.onFinish = onFinish
        return this
    }

    fun setOnTick(onTick: ((Long) -> Unit)? = null): Chronometer{
        this.onTick = onTick
        return this
    }
}
