/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio, deriving height from
 * width, width from height, or both, as XML flags select. The constructor reads the flags, an
 * optional ancestor id and two ratios once. onMeasure first takes the content size the parent
 * offers, less padding. It may then cap that size by a fraction of the named ancestor's size.
 * Finally it builds EXACTLY measure specs from the drawable's proportions and passes them to
 * ImageView's own measurement.
 */
package com.SymeVo.healty.uswa99dev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	/**
	 * Id of an ancestor whose size, scaled by widthRatio and heightRatio, caps the content size;
	 * -1 means no ancestor cap.
	 */
	private final int parentViewId;
	/**
	 * Fractions of the ancestor's width and height; when both stay at the 1.0 default, the
	 * ancestor cap is skipped even if an id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // adjustDimension holds the match flags: 1 = height from width, 2 = width from height
        heightFromWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjustDimension, 0) & 1) == 1;
		// Both bits may be set (a value of 3), which scales the drawable to fit inside both
		// offered dimensions.
		widthFromHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjustDimension, 0) & 2) == 2;
		parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The untouched specs are kept so every fallback path measures exactly as a plain
		// ImageView would.
		int originalWidthMeasureSpec = widthMeasureSpec;
		int originalHeightMeasureSpec = heightMeasureSpec;

		int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);
		double desiredWidth = widthMeasureSize;
		double desiredHeight = heightMeasureSize;

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Ratios are applied to the content box, so padding is removed here and added back before
		// the exact specs are built; for example, a 300 px spec with 10 px padding per side gives
		// 280.
		desiredWidth -= horizontalPadding;
		desiredHeight -= verticalPadding;

		// The ancestor search only runs when an id is given and at least one ratio differs from
		// 1.0.
		if(parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parentView = (View)getParent();
			// Walks up from the direct parent and stops at the nearest view with the matching id;
			// if none matches, no cap applies.
			while(parentView != null) {
				if(parentView.getId() == parentViewId) {
					ViewGroup.LayoutParams parentViewLayoutParams = parentView.getLayoutParams();
					if(parentViewLayoutParams != null) {
						// A positive layout width is a fixed pixel size and is preferred;
						// MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
						// measured width is used instead. For example, width 400, ratio 0.5 and 20
						// px padding give 180.
						double maxAllowedWidth;
						//noinspection ConstantConditions
						if(parentViewLayoutParams.width > 0)
							maxAllowedWidth = parentViewLayoutParams.width * widthRatio - horizontalPadding;
						else
							maxAllowedWidth = parentView.getMeasuredWidth() * widthRatio - horizontalPadding;
						double maxAllowedHeight;
						//noinspection ConstantConditions
						if(parentViewLayoutParams.height > 0)
							maxAllowedHeight = parentViewLayoutParams.height * heightRatio - verticalPadding;
						else
							maxAllowedHeight = parentView.getMeasuredHeight() * heightRatio - verticalPadding;
						// The cap can only shrink the desired size, and a non-positive limit, such
						// as from an ancestor not yet measured, is ignored.
						if(maxAllowedWidth > 0 && desiredWidth > maxAllowedWidth) {
							desiredWidth = maxAllowedWidth;
						}
						if(maxAllowedHeight > 0 && desiredHeight > maxAllowedHeight) {
							desiredHeight = maxAllowedHeight;
						}
					}
					break;
				}
				// The root's parent is not a View, so the walk ends there.
				parentView = parentView.getParent() instanceof View ? (View)parentView.getParent() : null;
			}
		}

		Drawable drawable = getDrawable();
		if(drawable != null)
		{
			// The smaller of the two scale factors is used so the image fits inside both limits;
			// for example, 300x300 content and a 200x100 drawable give factors 1.5 and 3, so 1.5,
			// producing 300x150.
			if(heightFromWidth && widthFromHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();

				// Drawables with no intrinsic size report -1, so they are measured normally.
				if (drawableWidth > 0 && drawableHeight > 0) {
					// These locals shadow the widthRatio and heightRatio fields and hold scale
					// factors, not the XML ratios.
					double widthRatio = Math.abs(desiredWidth / drawableWidth);
					double heightRatio = Math.abs(desiredHeight / drawableHeight);
					double ratio = Math.min(widthRatio, heightRatio);
					// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
					// pixel.
					heightMeasureSize = (int) (ratio * drawableHeight + 0.5);
					widthMeasureSize = (int) (ratio * drawableWidth + 0.5);
					int width = widthMeasureSize + horizontalPadding;
					int height = heightMeasureSize + verticalPadding;
					// EXACTLY makes ImageView take these sizes, padding included, rather than its
					// own choice.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else {
					super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
				}
			}
			else if(heightFromWidth) {
				double drawableWidth = drawable.getIntrinsicWidth();
				if(drawableWidth > 0) {
					// Height follows the drawable's proportions at the desired width; for example,
					// width 300 with a 200x100 drawable gives 150 plus vertical padding.
					heightMeasureSize = (int) (0.5 + desiredWidth * drawable.getIntrinsicHeight() / drawableWidth);
					int height = heightMeasureSize + verticalPadding;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
					// Only the height is forced; the width keeps its original spec, so an ancestor
					// cap on width only affects the computed height.
					super.onMeasure(originalWidthMeasureSpec, heightMeasureSpec);
				}
				else {
					super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
				}
			}
			else if(widthFromHeight) {
				double drawableHeight = drawable.getIntrinsicHeight();
				if(drawableHeight > 0) {
					// Mirror of the case above: the width follows from the desired height, and
					// only the width spec is forced.
					widthMeasureSize = (int) (0.5 + desiredHeight * drawable.getIntrinsicWidth() / drawableHeight);
					int width = widthMeasureSize + horizontalPadding;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, originalHeightMeasureSpec);
				}
				else {
					super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
				}
			}
			else
			{
				// No flag set: the drawable's ratio is not applied.
				super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
		}
	}
}
