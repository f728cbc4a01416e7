/*
 * Animation listener that makes its view VISIBLE only once the animation has ended, ignoring start
 * and repeat events.
 */
package com.evrolix.multi.picker.activity

import android.view.View
import android.view.animation.Animation

class ShowAnimationListener internal constructor(private val view: View) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationEnd(animation: Animation) {
        view.visibility = View.VISIBLE
    }

    override fun onAnimationRepeat(animation: Animation) {}
}
