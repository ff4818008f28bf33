package com.cydevia.laguarmada;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 
 * An ImageView that maintains its aspect ratio when either its height or width
 * is adjusted. It can also limit itself to a fraction of an enclosing view
 * without violating its aspect ratio.
 * 
 * 
 */
public class AspectRatioImageView extends ImageView {

   /**
    * Whether to adjust the height to conform to the picture's aspect ratio.
    */
   private final boolean adjustHeight;
   /**
    * Whether to adjust the width to conform to the picture's aspect ratio.
    */
   private final boolean adjustWidth;
   /**
    * The ID of the enclosing view that limits this view's size, or -1.
    */
   private final int targetViewId;
   /**
    * The fraction of the enclosing view's width this view may use.
    */
   private final double widthRatio;
   /**
    * The fraction of the enclosing view's height this view may use.
    */
   private final double heightRatio;

   /**
    * Constructor.
    * 
    * @param context
    *           the context
    * @param attrs
    *           the attributes
    */
   public AspectRatioImageView( final Context context, final AttributeSet attrs ) {
      // Passes a default style of 0 so XML inflation and this constructor share one
      // attribute-reading path.
      this( context, attrs, 0 );
   }

   /**
    * Constructor.
    * 
    * @param context
    *           the context
    * @param attrs
    *           the attributes
    * @param defStyle
    *           the style
    */
   public AspectRatioImageView( final Context context, final AttributeSet attrs, final int defStyle ) {
      super( context, attrs, defStyle );

      final TypedArray typedArray = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0 );

      // Whether to adjust the height to conform to the picture's aspect ratio
      adjustHeight = ( typedArray.getInt( R.styleable.AspectRatioImageView_adjust, 0 ) & 1 ) == 1;
      // Whether to adjust the width to conform to the picture's aspect ratio
      adjustWidth = ( typedArray.getInt( R.styleable.AspectRatioImageView_adjust, 0 ) & 2 ) == 2;

      // The enclosing view whose layout params should limit this view's
      // dimensions
      // Set to -1 if non-specified
      targetViewId = typedArray.getResourceId( R.styleable.AspectRatioImageView_targetView, -1 );

      // The width and height ratios of this view's enclosing view
      // By default they have no effect on this view
      widthRatio = typedArray.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1.0F );
      // A ratio of 1.0 on both axes later skips the target-view search entirely, even when a
      // target ID is set.
      heightRatio = typedArray.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1.0F );

      // The typed array must be recycled before returning; the final fields already hold copies of
      // every value needed.
      typedArray.recycle();
   }

   /**
    * Measures the view against the area provided by a parent view in such a way
    * that the view respects the picture's aspect ratio, and does not overflow
    * the area allowed by its target view.
    * 
    * @param widthMeasureSpecInt
    *           the original specification for the views's width
    * @param heightMeasureSpecInt
    *           the original specification for the view's height
    */
   @Override
   protected void onMeasure( final int widthMeasureSpecInt, final int heightMeasureSpecInt ) {

      // Inclusive horizontal padding (in pixels) for this view
      final int horizontalPadding = getPaddingLeft() + getPaddingRight();
      // Inclusive vertical padding (in pixels) for this view
      final int verticalPadding = getPaddingTop() + getPaddingBottom();

      // Available width without padding
      double paddingAdjustedWidthMeasureSpec = MeasureSpec.getSize( widthMeasureSpecInt ) - horizontalPadding;
      // Available height without padding
      double paddingAdjustedHeightMeasureSpec = MeasureSpec.getSize( heightMeasureSpecInt ) - verticalPadding;

      /*
       * Adjusts the maximum measurements to account for the maximum view
       * size relative to its enclosing view (if any).
       */
      if ( targetViewId != -1 && ( widthRatio != 1.0 || heightRatio != 1.0 ) ) {

         // Start from this view's parent
         ViewParent parent = getParent();

         // Search upward through the view hierarchy
         // Stop if no more parent view or desired target view found
         while ( parent instanceof View ) {
            // The walk stops at the first ancestor whose ID matches, so a nearer ancestor sharing
            // the ID shadows farther ones.
            final View otherView = (View) parent;
            // If target view found
            if ( otherView.getId() == targetViewId ) {
               // Get the view's layout parameters
               final ViewGroup.LayoutParams layoutParams = otherView.getLayoutParams();

               // If layout parameters exist
               if ( layoutParams != null ) {

                  // Layout width if it is an actual width, else the measured width
                  final double otherViewWidthMax = layoutParams.width > 0 ? layoutParams.width : otherView.getMeasuredWidth();

                  // Scales the target's width and subtracts this view's padding
                  final double targetWidth = otherViewWidthMax * widthRatio - horizontalPadding;

                  // Layout height if it is an actual height, else the measured height
                  final double otherViewHeightMax = layoutParams.height > 0 ? layoutParams.height : otherView.getMeasuredHeight();

                  // Scales the target's height and subtracts this view's padding
                  final double targetHeight = otherViewHeightMax * heightRatio - verticalPadding;

                  /*
                   * Only shrink a dimension if the computed limit is positive
                   * and smaller than the available space.
                   */
                  if ( targetWidth > 0.0 && paddingAdjustedWidthMeasureSpec > targetWidth ) {
                     // Example: a target 1000 px wide with ratio 0.5 and 20 px padding gives a
                     // limit of 480, which replaces a larger available width.
                     paddingAdjustedWidthMeasureSpec = targetWidth;
                  }
                  // A non-positive limit, such as from an unmeasured target with a wrap or match
                  // size, leaves the available height untouched.
                  if ( targetHeight > 0.0 && paddingAdjustedHeightMeasureSpec > targetHeight ) {
                     paddingAdjustedHeightMeasureSpec = targetHeight;
                  }
               }
               // Stops after the first match whether or not it had layout parameters, so no higher
               // ancestor is consulted.
               break;
            }
            // A non-View parent, such as the view root, ends the loop without applying any limit.
            parent = otherView.getParent();
         }
      }

      // Gets the image currently assigned to view
      final Drawable drawable = getDrawable();

      // Only if picture is specified
      if ( drawable != null ) {

         // With both flags set the picture is fitted inside the available box and both dimensions
         // are forced exactly.
         if ( adjustHeight && adjustWidth ) {

            // Get the image's intrinsic width and height
            final double widthIntrinsic = drawable.getIntrinsicWidth();
            // Drawables without an intrinsic size report -1, which the positivity check below
            // routes to the default measurement.
            final double heightIntrinsic = drawable.getIntrinsicHeight();

            // If dimensions have valid values
            if ( widthIntrinsic > 0.0 && heightIntrinsic > 0.0 ) {

               // Takes the smaller scale of available space to picture size
               final double scale = Math.min( Math.abs( paddingAdjustedWidthMeasureSpec / widthIntrinsic ), Math.abs( paddingAdjustedHeightMeasureSpec / heightIntrinsic ) );

               // Applies the scale with rounding, adds back the padding and
               // measures with exact pixel values
               super.onMeasure( MeasureSpec.makeMeasureSpec( (int) ( widthIntrinsic * scale + 0.5 ) + horizontalPadding, MeasureSpec.EXACTLY ),
                     MeasureSpec.makeMeasureSpec( (int) ( heightIntrinsic * scale + 0.5 ) + verticalPadding, MeasureSpec.EXACTLY ) );
               // Example: space 300x400 and a 600x400 image give scale min(0.5, 1.0) = 0.5, so
               // 300x200 plus padding.
               return;
            }

            // Only measures the image
            super.onMeasure( widthMeasureSpecInt, heightMeasureSpecInt );
         }
         else if ( adjustHeight ) {

            // Only width must be positive here since it is the divisor; a zero or negative height
            // yields a height of just the padding.
            final double widthIntrinsic = drawable.getIntrinsicWidth();

            if ( widthIntrinsic > 0.0 ) {

               // Example: available width 300 with a 400x200 image gives 150 plus vertical
               // padding.
               final double heightIntrinsic = drawable.getIntrinsicHeight();
               // Height that keeps the picture's aspect ratio at the available width,
               // rounded and with the padding added back
               final double computedHeight = (int) ( paddingAdjustedWidthMeasureSpec * heightIntrinsic / widthIntrinsic + 0.5 ) + verticalPadding;

               // Keeps the original width and measures the height exactly
               super.onMeasure( widthMeasureSpecInt, MeasureSpec.makeMeasureSpec( (int) computedHeight, MeasureSpec.EXACTLY ) );
            }
            else {

               // Uses the original width and height
               super.onMeasure( widthMeasureSpecInt, heightMeasureSpecInt );
            }
         }
         else if ( adjustWidth ) {

            // Only height must be positive here since it is the divisor.
            final double heightIntrinsic = drawable.getIntrinsicHeight();

            if ( heightIntrinsic > 0.0 ) {

               // Example: available height 200 with a 400x200 image gives 400 plus horizontal
               // padding.
               final double widthIntrinsic = drawable.getIntrinsicWidth();
               // Width that keeps the picture's aspect ratio at the available height,
               // rounded and with the padding added back
               final double computedWidth = (int) ( paddingAdjustedHeightMeasureSpec * widthIntrinsic / heightIntrinsic + 0.5 ) + horizontalPadding;

               // Keeps the original height and measures the width exactly
               super.onMeasure( MeasureSpec.makeMeasureSpec( (int) computedWidth, MeasureSpec.EXACTLY ), heightMeasureSpecInt );
            }
            else {

               // Uses the original width and height
               super.onMeasure( widthMeasureSpecInt, heightMeasureSpecInt );
            }
         }
         else {

            // Just measures the image
            super.onMeasure( widthMeasureSpecInt, heightMeasureSpecInt );
         }
      }
      else {

         // Only measures the image
         super.onMeasure( widthMeasureSpecInt, heightMeasureSpecInt );
      }
   }
}
