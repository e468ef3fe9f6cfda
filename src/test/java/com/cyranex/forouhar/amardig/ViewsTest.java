/*
 * Tests three custom views on a plain Activity: AspectRatioImageView's measuring, SlidingPanel's
 * hide listener, and SelectiveDividerItemDecoration's offsets and drawing. The measure() helper
 * gives the image view a 200x100 drawable and, when needed, a parent with the id music_controls.
 * It then measures the view within at most 300x300. The divider test lays out a four-row
 * RecyclerView whose Rows adapter gives each Holder a divider flag, which the decoration reads
 * through DividerCondition.
 */
package com.cyranex.forouhar.amardig;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioImageViewMeasuresToItsAttributes() {
        // fit width: the height keeps the drawable's 2:1 ratio
        assertEquals(150, measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build(), null)[1]);
        // fit both: the smaller scale keeps both sides within 300x200
        int[] both = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height").build(), null);
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
        // fit height within a parent 400 high at ratio 0.5: width 200 * 2
        AttributeSet parentRelative = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "height")
                .addAttribute(R.attr.parentId, "@id/music_controls").addAttribute(R.attr.heightRatio, "0.5").build();
        // Element 0 of the result is the measured width, derived from the parent's 400-pixel
        // height.
        assertEquals(400, measure(parentRelative, new FrameLayout.LayoutParams(600, 400))[0]);
    }

    private int[] measure(AttributeSet attrs, ViewGroup.LayoutParams parentParams) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        if (parentParams != null) {
            FrameLayout parent = new FrameLayout(activity);
            // The id matches the parentId attribute, so the view can find this parent.
            parent.setId(R.id.music_controls);
            parent.setLayoutParams(parentParams);
            parent.addView(view);
        }
        // AT_MOST 300 on both sides is the bound that the fit rules scale within.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
    }

    @Test
    public void slidingPanelHidesAtTheEndOfItsHideAnimation() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        // The listener is called directly with the fade animation, without running it, to check
        // only what happens at its end.
        panel.hideAnimationListener.onAnimationEnd(AnimationUtils.loadAnimation(activity, R.anim.fade));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void dividersOnlyForEnabledDividerConditionHolders() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Rows 0, 1 and 3 want a divider and row 2 does not; the first row never gets one
        // regardless of its flag.
        list.setAdapter(new Rows(new boolean[] { true, true, false, true }));
        activity.setContentView(list);
        // Measuring and laying out creates and places the four children, so getChildAt(i) is row i
        // and the tops drawn below are real.
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        // The theme's listDivider height is the divider's share of each offset.
        int divider = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.listDivider }).getDrawable(0).getIntrinsicHeight();
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);

        int[] tops = new int[4];
        for (int i = 0; i < 4; i++) {
            Rect out = new Rect();
            decoration.getItemOffsets(out, list.getChildAt(i), list, new RecyclerView.State());
            tops[i] = out.top;
        }
        assertEquals(0, tops[0]);               // the first row never gets a divider
        assertEquals(2 * padding + divider, tops[1]); // the row after the header: edge offset, padding, divider
        assertEquals(0, tops[2]);               // a holder with its divider off
        // A later row with its divider on gets the padding and divider but not the extra edge
        // offset that row 1 gets.
        assertEquals(padding + divider, tops[3]);

        // drawn above rows 1 and 3 only: never above the first row, nor for a holder with its divider off
        List<Float> drawnAt = new ArrayList<>();
        // This canvas records the top of each rectangle instead of drawing it, on the assumption
        // that the decoration draws its dividers through drawRect(RectF, Paint).
        decoration.onDraw(new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                drawnAt.add(rect.top);
            }
        }, list, new RecyclerView.State());
        assertEquals(List.of((float) list.getChildAt(1).getTop(), (float) list.getChildAt(3).getTop()), drawnAt);
    }

    /**
     * Hands each row's flag to its Holder at bind time, so the decoration sees the flag for that
     * position.
     */
    static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final boolean[] dividers;

        Rows(boolean[] dividers) {
            this.dividers = dividers;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return new Holder(new TextView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((Holder) holder).divider = dividers[position];
        }

        @Override
        public int getItemCount() {
            return dividers.length;
        }
    }

    /**
     * Reports the bound flag, which the decoration reads through the DividerCondition interface.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerCondition {
        boolean divider;

        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isDividerEnabled() {
            return divider;
        }
    }
}
