package com.mivorio.dev729177.app931464;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/*
 * Provides an ImageView that can preserve the aspect ratio of its drawable when it is resized,
 * optionally limiting its size to a ratio of the dimensions of an enclosing view.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Which dimensions are adjusted to preserve the aspect ratio.
     */
    private final boolean adjustWidth;
    /**
     * Read from bits 1 and 2 of the same attribute; both set means the image is fitted inside both
     * limits.
     */
    private final boolean adjustHeight;

    /**
     * Dimension ratio information.
     */
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Constructs an AspectRatioImageView from a Context and a set of attributes.
     * @param context Context to use.
     * @param attrs AttributeSet to apply.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructs an AspectRatioImageView from a Context, a set of attributes and a default
     * style.
     * @param context Context to use.
     * @param attrs AttributeSet to apply.
     * @param defStyle Default style.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Index 0 holds the adjust flags: bit 1 for width, bit 2 for height.
        adjustWidth = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // -1 means no ratio parent; the tree walk in onMeasure is then skipped.
        ratioParentId = ta.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        // Attribute indices are mixed: 3 is the width ratio and 1 the height ratio. Both default
        // to 1.0, and if both stay 1.0 the parent walk is skipped.
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // TypedArray must be recycled after reading; values are copied into final fields first.
        ta.recycle();
    }

    /**
     * Invoked when the view is measured. Resizes the view to the available space
     * whilst preserving the aspect ratio of the drawable.
     * @param widthMeasureSpec Horizontal space requirements imposed by the parent.
     * @param heightMeasureSpec Vertical space requirements imposed by the parent.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the size and mode of the measure specification.
        int widthSize;
        int heightSize;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Calculate the padding to be applied to each measurement.
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();

        // Calculate the specified dimensions, excluding padding. An UNSPECIFIED spec sets no limit.
        double constrainedWidth = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : widthSize - paddingX;
        double constrainedHeight = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : heightSize - paddingY;

        // Check for a valid dimension ratio parent id value.
        if ((ratioParentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // Walk the view tree to find the specified parent view.
            ViewParent parentView = getParent();
            // Walks up from the direct parent until the id matches or the root view is passed; only
            // the first match is used.
            while (parentView instanceof View) {
                // Is this the specified dimension parent?
                View view = (View)parentView;
                if (view.getId() == ratioParentId) {
                    // Yes, grab the layout parameters of the specified parent.
                    ViewGroup.LayoutParams parentParams = view.getLayoutParams();
                    if (parentParams != null) {
                        // Calculate the parent view's width and height.
                        double parentWidth = parentParams.width > 0 ? parentParams.width : view.getMeasuredWidth();
                        double maxWidth = (parentWidth * widthRatio) - paddingX;
                        // Example: parent height 400, heightRatio 0.5, padding 20 gives a 180
                        // limit.
                        double maxHeight = (parentParams.height > 0) ? ((parentParams.height * heightRatio) - paddingY) : (view.getMeasuredHeight() * heightRatio) - paddingY;

                        // Work out the width and height limits.
                        if ((maxWidth > 0) && (constrainedWidth > maxWidth)) {
                            constrainedWidth = maxWidth;
                        }
                        if ((maxHeight > 0) && (constrainedHeight > maxHeight)) {
                            constrainedHeight = maxHeight;
                        }
                    }
                    break;
                }

                // Move up the view tree.
                parentView = view.getParent();
            }
        }

        // Get the drawable displayed by this view and check that it is valid.
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                // Compute scaling for both width and height.
                double originalWidth = drawable.getIntrinsicWidth();
                double originalHeight = drawable.getIntrinsicHeight();
                if ((originalWidth > 0) && (originalHeight > 0) && !Double.isInfinite(Math.min(constrainedWidth, constrainedHeight))) {
                    // Calculate the scaling required for each dimension and select the smaller one.
                    double ratioW = Math.abs(constrainedWidth / originalWidth);
                    double ratioH = Math.abs(constrainedHeight / originalHeight);
                    // Taking the smaller scale fits the image inside both limits. Example: 200x100
                    // image in 300x300 gives ratios 1.5 and 3, so the view is 300x150.
                    double ratio = Math.min(ratioW, ratioH);

                    // Calculate the new width and height.
                    int newWidth = (int)((originalWidth * ratio) + 0.5);
                    int newHeight = (int)((originalHeight * ratio) + 0.5);

                    // Set the final size and return.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + paddingX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight + paddingY, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (adjustWidth) {
                // The height will be computed to preserve the image aspect ratio at the specified width.
                double originalWidth = drawable.getIntrinsicWidth();
                if ((originalWidth > 0) && !Double.isInfinite(constrainedWidth)) {
                    double originalHeight = drawable.getIntrinsicHeight();
                    // Height follows width via the intrinsic ratio, e.g. width 300, image 200x100
                    // gives 150.
                    int newHeight = (int) (((constrainedWidth * originalHeight) / originalWidth) + 0.5);
                    // Width keeps the parent's original spec, so the ratio parent cap changes only
                    // the computed height here.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight + paddingY, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (adjustHeight) {
                // The width will be computed to preserve the image aspect ratio at the specified height.
                double originalHeight = drawable.getIntrinsicHeight();
                if ((originalHeight > 0) && !Double.isInfinite(constrainedHeight)) {
                    double originalWidth = drawable.getIntrinsicWidth();
                    int newWidth = (int) (((constrainedHeight * originalWidth) / originalHeight) + 0.5);
                    // Height keeps the parent's spec; only the width is computed from the capped
                    // height.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + paddingX, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
            }
        }

        // Just call the superclass version.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
