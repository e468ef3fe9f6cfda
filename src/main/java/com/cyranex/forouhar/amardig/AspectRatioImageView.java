package com.cyranex.forouhar.amardig;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * an image view that maintains a fixed aspect ratio, which may optionally be set relative to the width or height of a
 * parent view
 */
public class AspectRatioImageView extends ImageView {

	// whether to fit to the width (and set the height relative to the width so as to maintain the aspect ratio)
	private final boolean fitWidth;
	// whether to fit to the height (and set the width relative to the height so as to maintain the aspect ratio)
	private final boolean fitHeight;
	// view id of a parent view to use for calculation of the width and/or height
	private final int parentId;
	// ratio of the width of this view to the width value of the parent view
	private final double widthRatio;
	// ratio of the height of this view to the height value of the parent view
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {

		this(context, attrs, 0);

	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Fit is a bit mask: 1 fits width, 2 fits height and 3 fits both.
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x1) == 0x1;
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x2) == 0x2;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		// The ancestor lookup runs only when a parent id is set and a ratio differs from 1.
		// Otherwise the limits from the measure specs stand.
		if ((parentId != View.NO_ID) && ((widthRatio != 1f) || (heightRatio != 1f))) {
			View view = (View) this.getParent();
			while (view != null) {
				if (view.getId() == parentId) {
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					if (lp != null) {
						// A positive layout size wins over the ancestor's last measured size. For
						// example, width 400, ratio 0.5 and padding 20 give 180.
						double recalculatedWidth = (lp.width > 0 ? lp.width : view.getMeasuredWidth()) * widthRatio - paddingWidth;
						double recalculatedHeight = (lp.height > 0 ? lp.height : view.getMeasuredHeight()) * heightRatio - paddingHeight;
						// This only ever shrinks the limit; a non-positive or larger result keeps
						// the spec value.
						if (recalculatedWidth > 0 && maxWidth > recalculatedWidth) {
							// match with or smaller than parent view
							maxWidth = recalculatedWidth;
						}
						if (recalculatedHeight > 0 && maxHeight > recalculatedHeight) {
							// match with or smaller than parent view
							maxHeight = recalculatedHeight;
						}
					}
					break;
				}
				view = (View) view.getParent();
			}

		}
		Drawable drawable = getDrawable();

		if (drawable != null) {
			if (fitWidth && fitHeight) {
				// adjust both width and height to fit the drawable
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				// Intrinsic sizes are -1 for drawables that have none, such as a plain color.
				if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
					// The smaller scale keeps both sides within their limits. For example, max
					// 300x200 and intrinsic 100x100 give ratios 3 and 2, so the result is 200x200.
					double ratioWidth = Math.abs(maxWidth / intrinsicWidth);
					double ratioHeight = Math.abs(maxHeight / intrinsicHeight);
					// adjust to fit
					double ratio = Math.min(ratioWidth, ratioHeight);
					intrinsicWidth *= ratio;
					intrinsicHeight *= ratio;
					// Adding 0.5 rounds to the nearest pixel. Padding is added back because
					// EXACTLY sizes include it.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (intrinsicHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
					return;
				} else {
					// drawable size unknown; use defaults
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

			} else if (fitWidth) {
				// match to width, set height to maintain aspect ratio if possible
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = drawable.getIntrinsicHeight();
					// The width spec is kept. For example, maxWidth 300 and intrinsic 200x100 give
					// height 150 plus padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							(int) (maxWidth * intrinsicHeight / intrinsicWidth + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
					return;
				} else {
					// drawable size unknown; use defaults
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

			} else if (fitHeight) {
				// match to height, set width to maintain aspect ratio if possible
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = drawable.getIntrinsicWidth();
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (maxHeight * intrinsicWidth / intrinsicHeight + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				} else {
					// drawable size unknown; use defaults
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

			} else {
				// not set to fit either dimension
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

		} else {
			// no drawable set
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

	}

}
