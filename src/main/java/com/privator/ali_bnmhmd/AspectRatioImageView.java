/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio inside the space the parent
 * offers. The constructor reads four attributes once into final fields. onMeasure takes the
 * available content box from the measure specs minus padding and may shrink it to a ratio of an
 * ancestor's size. It then turns that box into EXACTLY specs for ImageView's own onMeasure,
 * depending on which sides are constrained. With no drawable, no constrained side, or a drawable
 * without an intrinsic size, the parent's specs pass through unchanged.
 */
package com.privator.ali_bnmhmd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
        
        /**
         * Multipliers applied to the reference view's width and height; both default to 1, and
         * when both are 1 the reference lookup in onMeasure is skipped entirely.
         */
        private final double widthRatio;
        private final double heightRatio;
        /**
         * Id of an ancestor whose size caps this view; -1 means no reference view.
         */
        private final int referenceViewId;
        /**
         * Both flags come from one flags attribute: bit value 1 constrains width and 2 constrains
         * height, so a value of 3 constrains both.
         */
        private final boolean constrainWidth;
        private final boolean constrainHeight;
        
        /**
         * Constructor used when the view is inflated from XML; it delegates with a default style
         * of 0.
         */
        public AspectRatioImageView(Context context, AttributeSet attrs) {
                this(context, attrs, 0);
        }
        
        public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
                super(context, attrs, defStyle);
                
                // Indexes 0 to 3 below are positions in the generated
                // R.styleable.AspectRatioImageView array, so they must stay in step with that
                // array's attribute order.
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                                defStyle, 0);
                constrainWidth = ((a.getInt(0, 0) & 1) == 1);
                constrainHeight = ((a.getInt(0, 0) & 2) == 2);
                referenceViewId = a.getResourceId(2, -1);
                widthRatio = a.getFloat(3, 1);
                heightRatio = a.getFloat(1, 1);
                // A TypedArray has to be recycled after reading and must not be used afterwards.
                a.recycle();
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int widthMode = MeasureSpec.getMode(widthMeasureSpec);
                int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                double width = MeasureSpec.getSize(widthMeasureSpec);
                double height = MeasureSpec.getSize(heightMeasureSpec);
                
                // Padding is taken off the available size here and added back to the final specs,
                // so the drawable is scaled to the content area only.
                int hPadding = getPaddingLeft() + getPaddingRight();
                int vPadding = getPaddingTop() + getPaddingBottom();
                
                // Determine maximum allowed width/height from the measure specs.
                double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
                double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
                
                // Get size from reference view.
                if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
                        // The search starts at the direct parent and climbs through View
                        // ancestors, so the reference must be an ancestor, not a sibling; it stops
                        // at the first match or at the root, whose parent is not a View.
                        View refView = getParent() instanceof View ? (View) getParent() : null;
                        while (refView != null) {
                                if (refView.getId() == referenceViewId) {
                                        ViewGroup.LayoutParams lp = refView.getLayoutParams();
                                        if (lp != null) {
                                                double w = maxWidth;
                                                double h = maxHeight;
                                                // A positive layout width is a fixed pixel size and
                                                // is used as is, e.g. 800 * 0.5 - 20 padding = 380;
                                                // MATCH_PARENT and WRAP_CONTENT are negative, so
                                                // they fall back to the ancestor's last measured
                                                // width.
                                                if (lp.width > 0) {
                                                        w = lp.width * widthRatio - hPadding;
                                                }
                                                else {
                                                        w = refView.getMeasuredWidth() * widthRatio - hPadding;
                                                }
                                                if (lp.height > 0) {
                                                        h = lp.height * heightRatio - vPadding;
                                                }
                                                else {
                                                        h = refView.getMeasuredHeight() * heightRatio - vPadding;
                                                }
                                                // The reference can only shrink the limit: a result
                                                // of 0 or less, such as from an ancestor not yet
                                                // measured, or one larger than the spec's limit
                                                // leaves the limit unchanged.
                                                if (w > 0 && maxWidth > w) {
                                                        maxWidth = w;
                                                }
                                                if (h > 0 && maxHeight > h) {
                                                        maxHeight = h;
                                                }
                                        }
                                        break;
                                }
                                refView = refView.getParent() instanceof View ? (View) refView.getParent() : null;
                        }
                }
                
                Drawable d = getDrawable();
                
                if (d != null) {
                        if (constrainWidth && constrainHeight) {
                                // Determine how to resize image to fill available space.
                                double drawableWidth = d.getIntrinsicWidth();
                                double drawableHeight = d.getIntrinsicHeight();
                                if (drawableWidth > 0 && drawableHeight > 0) {
                                        // Taking the smaller ratio fits the drawable inside the
                                        // box, e.g. a 200x100 drawable in a 980x300 box gives
                                        // ratios 4.9 and 3, so ratio 3 and a 600x300 result.
                                        double wRatio = Math.abs(maxWidth / drawableWidth);
                                        double hRatio = Math.abs(maxHeight / drawableHeight);
                                        double ratio = Math.min(wRatio, hRatio);
                                        // Adding 0.5 before the int cast rounds half up instead of
                                        // truncating.
                                        int w = (int) (drawableWidth * ratio + 0.5);
                                        int h = (int) (drawableHeight * ratio + 0.5);
                                        // Both specs become EXACTLY, so ImageView measures to the
                                        // scaled drawable plus padding whatever the original modes
                                        // were.
                                        super.onMeasure(
                                                        MeasureSpec.makeMeasureSpec(w + hPadding, MeasureSpec.EXACTLY),
                                                        MeasureSpec.makeMeasureSpec(h + vPadding, MeasureSpec.EXACTLY));
                                }
                                else {
                                        // A drawable without an intrinsic size (getIntrinsicWidth
                                        // or getIntrinsicHeight returns -1) cannot be scaled by
                                        // ratio, so the parent's specs are used.
                                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                                }
                        }
                        else if (constrainWidth) {
                                // Determine how to constrain image width to fill available width.
                                double drawableWidth = d.getIntrinsicWidth();
                                if (drawableWidth > 0) {
                                        // Height follows the drawable's ratio at the full
                                        // available width, e.g. 980 wide with a 200x100 drawable
                                        // gives 980 * 100 / 200 = 490.
                                        height = maxWidth * d.getIntrinsicHeight() / drawableWidth;
                                        width = maxWidth;
                                        // Only the height spec is replaced; the original width
                                        // spec goes through, so ImageView still resolves the width
                                        // from the parent's mode.
                                        super.onMeasure(
                                                        widthMeasureSpec,
                                                        MeasureSpec.makeMeasureSpec((int) (height + 0.5) + vPadding,
                                                                        MeasureSpec.EXACTLY));
                                }
                                else {
                                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                                }
                        }
                        else if (constrainHeight) {
                                // Determine how to constrain image height to fill available height.
                                double drawableHeight = d.getIntrinsicHeight();
                                if (drawableHeight > 0) {
                                        // Mirror of the width case: width = available height *
                                        // intrinsic width / intrinsic height, e.g. 300 high with a
                                        // 200x100 drawable gives 600.
                                        width = maxHeight * d.getIntrinsicWidth() / drawableHeight;
                                        height = maxHeight;
                                        super.onMeasure(
                                                        MeasureSpec.makeMeasureSpec((int) (width + 0.5) + hPadding,
                                                                        MeasureSpec.EXACTLY), heightMeasureSpec);
                                }
                                else {
                                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                                }
                        }
                        else {
                                // Neither side is constrained, so ImageView's normal measurement
                                // applies.
                                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        }
                }
                else {
                        // Default measurement if no image has been set.
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
        }
}
