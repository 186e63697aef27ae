/*
 * Shows and hides a full-width panel pinned to the bottom of a RelativeLayout parent, sliding it
 * up on show and sliding it down with a fade on hide. The shown flag records the requested state
 * and is changed only by setShownAnimated or a state restore. During an animated hide the view
 * stays VISIBLE until animationListener sets it GONE when the animation ends.
 */
package com.dravatec;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout {

    private int animationDuration = 300;

    /**
     * Requested state, which can differ from getVisibility() while a hide animation is still
     * running.
     */
    private boolean shown = false;

    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Reads the duration in ms; keeps 300 when it is not set.
        this.animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, this.animationDuration);
        a.recycle();

        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    public final void setShownAnimated(boolean newShown, boolean animated) {
        if (newShown == shown) {
            return;
        }
        Rect localVisibleRect = new Rect();
        // False when no part of the view is on screen, for example when it is GONE; a hide then
        // skips the animation.
        boolean visible = getLocalVisibleRect(localVisibleRect);
        Animation animationBottom = null;
        AnimationSet set = new AnimationSet(true);
        // Set before any animation starts, so a repeat call with the same value returns early even
        // mid-animation.
        shown = newShown;

        if (shown) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Replaces the layout params on every show, which pins the panel full width to the
            // parent's bottom edge.
            setLayoutParams(lp);
            setVisibility(VISIBLE);
            if (animated) {
                // Starts one panel height below its place and slides to 0; with a height of 120 px
                // it begins 120 px down.
                animationBottom = new TranslateAnimation(0, 0, getHeight(), 0);
            }
        } else {
            if (animated && visible) {
                animationBottom = new TranslateAnimation(0, 0, 0, getHeight());
                // The view stays VISIBLE while sliding out; the listener sets it GONE once the set
                // ends.
                animationBottom.setAnimationListener(animationListener);
                set.addAnimation(fadeAnimation);
            } else {
                setVisibility(GONE);
            }
        }

        // animationBottom is null for any non-animated change and for a hide of an off-screen
        // panel, so nothing is started then.
        if (animated && animationBottom != null) {
            set.addAnimation(animationBottom);
            set.setDuration(this.animationDuration);
            set.setInterpolator(new AccelerateInterpolator(1.0f));
            startAnimation(set);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
        // Any restored visibility other than VISIBLE, including INVISIBLE, counts as hidden.
        shown = savedState.visibility == VISIBLE;
    }

    static class SavedState extends BaseSavedState {

        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Fields must be read in the same order writeToParcel wrote them, after the superclass
            // state.
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        public void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };

}
