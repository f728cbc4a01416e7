/*
 * Animation listener that hides its view by setting it to INVISIBLE when the animation ends; start
 * and repeat events are ignored.
 */
package com.evrolix.multi.picker.activity

import android.view.View
import android.view.animation.Animation

class HideAnimationListener internal constructor(private val view: View) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationEnd(animation: Animation) {
        view.visibility = View.INVISIBLE
    }

    override fun onAnimationRepeat(animation: Animation) {}
}
