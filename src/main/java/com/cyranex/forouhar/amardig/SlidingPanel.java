/*
 * A LinearLayout that reads an animation duration from its SlidingPanel styled attributes and
 * loads the fade animation once, when it is built. It also holds a listener that hides the panel
 * when the animation it is attached to ends. SavedState carries a single int through a Parcel,
 * after the superclass state.
 */
package com.cyranex.forouhar.amardig;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300; // by default 300.
    private boolean expanded = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the attribute is absent.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * The panel is set to GONE only in onAnimationEnd, so it stays visible and laid out while the
     * animation runs; attach this listener to an animation to hide the panel when it finishes.
     */
    Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        int savedValue;

        /**
         * The Parcel is read in the order writeToParcel writes it, superclass state first and then
         * savedValue; changing one order without the other restores the wrong value.
         */
        private SavedState(Parcel in) {
            super(in);
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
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
}
