/*
 * An ImageView that sizes itself so its drawable keeps its intrinsic aspect ratio. The constructor
 * reads styled attributes into final fields, and onMeasure uses them in two stages. First it takes
 * the space the parent offers, minus padding, and may shrink it to a fraction of an ancestor
 * view's size. Then, depending on which of the two adjust flags are set, it passes EXACTLY specs
 * for the scaled size to ImageView's own measuring. It falls back to default measuring when there
 * is no drawable, no usable intrinsic size, or no flag set.
 */
package com.Cyrinix.Musics.Songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Bit 1 of the adjust attribute sets adjustWidth and bit 2 sets adjustHeight, so a value of 3
	 * sets both.
	 */
	private final boolean adjustWidth, adjustHeight;

	/**
	 * Id of an ancestor whose size caps the available space; View.NO_ID turns the cap off.
	 */
	private final int referenceViewId;

	/**
	 * Fractions of the reference view's width and height; they are only applied when a reference
	 * id is set and at least one of them differs from 1.
	 */
	private final double widthRatio, heightRatio;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int horizontalPadding = getPaddingLeft() + getPaddingRight();

		final int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Content space is the spec size minus padding, e.g. 500 with 10 + 10 padding gives 480;
		// it goes negative if the padding exceeds the spec size.
		double maxWidth = widthSize - horizontalPadding;

		double maxHeight = heightSize - verticalPadding;

		if (referenceViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			// Get any explicit maximum width and/or height from some other view

			double refMaxWidth = -1, refMaxHeight = -1;

			View referenceView = null;

			ViewParent viewParent = getParent();

			View parentView;

			// Walks up the parent chain and stops at the first ancestor with the reference id, or
			// when the parent is not a View; a reference that is not an ancestor leaves the maxima
			// unchanged.
			while ((parentView = (viewParent instanceof View) ? (View) viewParent : null) != null) {
				if (parentView.getId() == referenceViewId) {
					referenceView = parentView;

					break;
				}

				viewParent = parentView.getParent();
			}

			if (referenceView != null) {
				ViewGroup.LayoutParams layoutParams = referenceView.getLayoutParams();

				if (layoutParams != null) {
					int width;

					// A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
					// are negative, so the width from the ancestor's last measure pass is used
					// instead.
					if (layoutParams.width > 0)
						width = layoutParams.width;
					else
						width = referenceView.getMeasuredWidth();

					// Example: a reference 1000 px wide, a ratio of 0.5 and 20 px of padding give
					// a cap of 480.
					refMaxWidth = width * widthRatio - horizontalPadding;

					int height;

					if (layoutParams.height > 0)
						height = layoutParams.height;
					else
						height = referenceView.getMeasuredHeight();

					refMaxHeight = height * heightRatio - verticalPadding;

					// The cap only ever tightens the maximum, and a non-positive cap is ignored.
					if (refMaxWidth > 0 && maxWidth > refMaxWidth)
						maxWidth = refMaxWidth;

					if (refMaxHeight > 0 && maxHeight > refMaxHeight)
						maxHeight = refMaxHeight;
				}
			}
		}

		Drawable drawable = getDrawable();

		if (drawable == null)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else if (adjustWidth && adjustHeight) {
			// Adjust both width and height to preserve aspect ratio

			double drawableWidth = drawable.getIntrinsicWidth();

			double drawableHeight = drawable.getIntrinsicHeight();

			// Drawables with no intrinsic size report a non-positive value, which would make the
			// ratios meaningless.
			if (drawableWidth <= 0 || drawableHeight <= 0)
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			else {
				// Get ratios mapping image to dimensions

				double widthRatio = maxWidth / drawableWidth;

				// Example: maxima of 480 x 800 and a 200 x 100 drawable give ratios 2.4 and 8; the
				// minimum, 2.4, yields 480 x 240 plus padding. Math.abs keeps the ratio
				// non-negative when the maxima are negative.
				double heightRatio = maxHeight / drawableHeight;

				// Choose the smallest ratio. The resulting width and height are then guaranteed to be less
				// than or equal to their maximums.

				double minRatio = Math.min(Math.abs(widthRatio), Math.abs(heightRatio));

				// Scale the image dimensions by the minimum ratio

				super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (drawableWidth * minRatio + 0.5) + horizontalPadding,
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (drawableHeight * minRatio + 0.5) + verticalPadding,
								MeasureSpec.EXACTLY));
			}
		} else if (adjustWidth) {
			// Keep the width and adjust the height to preserve aspect ratio

			double drawableWidth = drawable.getIntrinsicWidth();

			double drawableHeight = drawable.getIntrinsicHeight();

			if (drawableWidth <= 0)
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			else {
				// Find height that will preserve aspect ratio

				double height = maxWidth * drawableHeight / drawableWidth;

				// Example: maxWidth 480 and a 200 x 100 drawable give a height of 240; the
				// incoming width spec passes through unchanged.
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (height + 0.5) + verticalPadding,
						MeasureSpec.EXACTLY));
			}
		} else if (adjustHeight) {
			// Keep the height and adjust the width to preserve aspect ratio

			double drawableWidth = drawable.getIntrinsicWidth();

			double drawableHeight = drawable.getIntrinsicHeight();

			if (drawableHeight <= 0)
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			else {
				// Find width that will preserve aspect ratio

				double width = maxHeight * drawableWidth / drawableHeight;

				// Example: maxHeight 300 and a 200 x 100 drawable give a width of 600; the
				// incoming height spec passes through unchanged.
				super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (width + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
						heightMeasureSpec);
			}
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// The adjust attribute is read as a bit mask; it defaults to 0, which means no adjustment.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;

		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;

		// Both ratios default to 1.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);

		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);

		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		// All attribute reads must come before recycle, after which the TypedArray may no longer
		// be used.
		a.recycle();
	}

}
