package com.cyranex.forouhar.amardig;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A custom {@link android.support.v7.widget.RecyclerView.ItemDecoration} to draw selective dividers.
 * The dividers are displayed only for, and between, items that implement {@link DividerCondition}
 * interface and {@link DividerCondition#isDividerEnabled()} returns true.
 * Provides an option to have a header, with no divider.
 **/
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Divider taken from the listDivider attribute. Its intrinsic size is part of the gap reserved
     * before each item that gets a divider.
     */
    private Drawable divider;
    private boolean hasHeader;
    /**
     * whether to draw a divider for items that don't implement {@link DividerCondition}
     **/
    private boolean defaultDivider;
    /**
     * orientation of the layout in use
     **/
    private int orientation;
    /**
     * dp as px
     **/
    private int dividerPadding;
    /**
     * dp as px
     **/
    private int edgeOffset;

    /**
     * Creates a new instance of {@link SelectiveDividerItemDecoration}.
     *
     * @param context     current context, it will be used to access resources.
     * @param attrs       add{@link android.R.attr#listDivider} attribute to use, if providing a resource
     *                    in xml.
     * @param orientation Divider orientation. Should be {@link LinearLayoutManager#HORIZONTAL} or
     *                    {@link LinearLayoutManager#VERTICAL}.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Only listDivider is requested, so index 0 of the TypedArray is that drawable. The array
        // is recycled right after the read.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        // Any value other than the two LinearLayoutManager constants is rejected, so onDraw and
        // getItemOffsets only ever see VERTICAL or HORIZONTAL.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        // Resolved once to pixels from material_padding. The edge offset reuses the same pixel
        // value.
        this.dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.edgeOffset = dividerPadding;
    }

    /**
     * Return true if a divider should be drawn for given view
     *
     * @param view   item view
     * @param parent parent recycler view
     * @return true if divider needed, false otherwise
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        // The view holder decides. Holders that don't implement DividerCondition fall back to
        // defaultDivider.
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        if (vh instanceof DividerCondition) {
            return ((DividerCondition) vh).isDividerEnabled();
        }
        return defaultDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // add goes before the item (top or left) and addAfter after it (bottom or right).
        int add = 0;
        int addAfter = 0;
        final int itemPosition = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();
        // With a header, position 1 is the first content item and gets the leading edge offset,
        // while the header at 0 gets none. Because of the else-if, an item that is both first and
        // last gets only the leading offset.
        if (itemPosition == (hasHeader ? 1 : 0)) {
            add += edgeOffset;
        } else if (itemPosition == (itemCount - 1)) { // footer
            addAfter += edgeOffset;
        }

        // Position 0 never reserves divider space. Example with padding 16 and a divider 1 px
        // high: position 1 with a divider gets a top offset of 16 + 16 + 1 = 33.
        if (itemPosition > 0 && shouldDrawDivider(view, parent)) {
            add += dividerPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // The last set call decides the rect. The divider's thickness sits inside the
                // leading gap, which is where onDraw paints it.
                outRect.set(0, add + divider.getIntrinsicHeight(), 0, addAfter);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(add + divider.getIntrinsicWidth(), 0, addAfter, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, add, 0, addAfter);
            } else {
                outRect.set(add, 0, addAfter, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            int intrinsicHeight = divider.getIntrinsicHeight();

            // Position 0 has no divider, as in getItemOffsets; the first child on screen may be a
            // later row, whose divider is drawn.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Aligns the divider with the outer edge of the child's top margin and follows
                    // its translation, rounded to the nearest pixel (2.6 becomes 3).
                    int top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);

                    divider.setBounds(left, top, right, top + intrinsicHeight);
                    divider.draw(c);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            int childCount = parent.getChildCount();
            int intrinsicWidth = divider.getIntrinsicWidth();

            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Same alignment as the vertical case, using the left margin and translationX.
                    int left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);

                    divider.setBounds(left, top, left + intrinsicWidth, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Classes should implement this interface to enable {@link SelectiveDividerItemDecoration}
     * to divide selected items.
     */
    public interface DividerCondition {
        /**
         * {@link SelectiveDividerItemDecoration} calls this method to detect whether or not to
         * draw a divider.
         *
         * @return return a boolean value to indicate whether this item should be preceded by a divider.
         */
        boolean isDividerEnabled();
    }
}
