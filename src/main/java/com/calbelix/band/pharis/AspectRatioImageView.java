package com.calbelix.band.pharis;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Subclass of ImageView that maintains a particular aspect ratio of that
 * image without violating its parent view size.
 */
public class AspectRatioImageView extends ImageView
{
	/**
	 * Fraction of the named ancestor's width that bounds this view; 1.0 together with a height
	 * ratio of 1.0 disables the ancestor search.
	 */
	private final double widthRatio;
	private final double heightRatio;
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int parentViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray a =
			context.obtainStyledAttributes(
					attrs,
					R.styleable.AspectRatioImageView,
					defStyle, 0);

		int adjustment = a.getInt(R.styleable.AspectRatioImageView_aspectRatioAdjustment, 0);

		// Bit 1 adjusts width, bit 2 adjusts height.
		adjustWidth = ((adjustment & 1) == 1);
		adjustHeight = ((adjustment & 2) == 2);

		// -1 means no ancestor is consulted and the limits come from the measure specs alone.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioParent, -1);

		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioWidth, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioHeight, 1.0f);

		a.recycle();
	}

	/**
	 * Fits the drawable inside the allowed box while keeping its intrinsic proportions; without a
	 * drawable, with no adjustment bit set, or with no limit on the sides that set the size, this
	 * measures as a plain ImageView.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int widthPadding = this.getPaddingLeft() + this.getPaddingRight();
		int heightPadding = this.getPaddingTop() + this.getPaddingBottom();

		// Content-box limits; padding is added back when building the exact specs below. An
		// unspecified side, such as the height inside a vertical scroll view, has no limit.
		double maxWidth = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : widthSize - widthPadding;
		double maxHeight = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : heightSize - heightPadding;

		if (parentViewId != -1 &&
				(widthRatio != 1.0 || heightRatio != 1.0))
		{
			// Walks up to the first ancestor whose id matches and stops there, so a deeper match
			// never applies. The walk ends at the top view, whose parent is no View.
			for (ViewParent p = getParent(); p instanceof View; p = p.getParent())
			{
				View v = (View)p;
				if (v.getId() == parentViewId)
				{
					ViewGroup.LayoutParams params = v.getLayoutParams();

					// Find maximum dimensions.

					if (params != null)
					{
						// A fixed layout size wins over the measured one, because the ancestor may
						// not be measured yet. Example: width 400 times ratio 0.5 minus 20 padding
						// gives 180.
						double mw =
								((params.width > 0) ? params.width : v.getMeasuredWidth()) * widthRatio - widthPadding;

						double mh =
								((params.height > 0) ? params.height : v.getMeasuredHeight()) * heightRatio - heightPadding;

						// Only tightens the limit; a non-positive result, such as a ratio too
						// small for the padding, is ignored.
						if (mw > 0.0 && maxWidth > mw)
						{
							maxWidth = mw;
						}
						if (mh > 0.0 && maxHeight > mh)
						{
							maxHeight = mh;
						}
					}

					break;
				}
			}
		}

		Drawable d = this.getDrawable();

		if (d != null)
		{
			if (adjustWidth && adjustHeight)
			{
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();

				// Drawables without an intrinsic size, such as colors, cannot give a ratio.
				if (dw <= 0.0 || dh <= 0.0 || (Double.isInfinite(maxWidth) && Double.isInfinite(maxHeight)))
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
				    // Preserve aspect ratio. Minimum ratio based on max
					// allowed width and height.

					double r = Math.min(Math.abs(maxWidth / dw), Math.abs(maxHeight / dh));

					dw *= r;
					dh *= r;

					// The 0.5 rounds to the nearest pixel before the cast truncates.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int)(0.5 + dw) + widthPadding,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int)(0.5 + dh) + heightPadding,
									MeasureSpec.EXACTLY));
				}
			}
			else if (adjustWidth)
			{
				double dw = d.getIntrinsicWidth();

				if (dw <= 0.0 || Double.isInfinite(maxWidth))
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					// Width stays as offered; height follows it. Example: 100x50 with maxWidth 300
					// gives 150.
					double dh = (d.getIntrinsicHeight() * maxWidth) / dw;

					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int)(0.5 + dh) + heightPadding,
									MeasureSpec.EXACTLY));
				}
			}
			else if (adjustHeight)
			{
				double dh = d.getIntrinsicHeight();

				if (dh <= 0.0 || Double.isInfinite(maxHeight))
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					// Height stays as offered; width follows it.
					double dw = (d.getIntrinsicWidth() * maxHeight) / dh;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int)(0.5 + dw) + widthPadding,
									MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
			}
			else
			{
				// No adjustment.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			// Nothing to draw.
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

//EOF
