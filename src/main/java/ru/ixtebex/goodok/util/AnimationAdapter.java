/*
 * Gives nineoldandroids Animator listeners a base whose four callbacks do nothing, so an anonymous
 * subclass can react to a single event, such as the end.
 */
package ru.ixtebex.goodok.util;

import com.nineoldandroids.animation.Animator;

/**
 * Empty listener; subclasses override only the callbacks they need.
 */
public class AnimationAdapter implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
