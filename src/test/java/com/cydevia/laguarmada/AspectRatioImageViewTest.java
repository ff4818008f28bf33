/*
 * Checks the sizes AspectRatioImageView measures to when it is built from attributes given in code
 * and shows a ShapeDrawable of a chosen intrinsic size. The view helper builds the view and sets
 * the picture, and the measure helper applies one width spec and one height spec. Each assertion
 * then compares a single "WxH" string. The three cases are adjusting one or both sides to the
 * picture's ratio, limits taken from an ancestor with a given id, and plain measuring when the
 * drawable has no intrinsic size.
 */
package com.cydevia.laguarmada;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AspectRatioImageView from its XML attributes: the sizes it measures to.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Short aliases, so each measure call reads as size and mode pairs.
     */
    private static final int EXACTLY = View.MeasureSpec.EXACTLY;
    private static final int AT_MOST = View.MeasureSpec.AT_MOST;

    /** A view inflated with the given attributes, showing a picture of the given size. */
    private static AspectRatioImageView view(int pictureWidth, int pictureHeight, String... attrs) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // The attrs arguments are read as name and value pairs, so an odd count throws at attrs[i
        // + 1].
        for (int i = 0; i < attrs.length; i += 2) {
            // Turns the attribute name into its resource id in the app's package.
            int attr = RuntimeEnvironment.getApplication().getResources().getIdentifier(attrs[i], "attr", "com.cydevia.laguarmada");
            builder.addAttribute(attr, attrs[i + 1]);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), builder.build());
        // A ShapeDrawable takes its intrinsic size from these setters, so the picture's ratio is
        // exactly the numbers passed in.
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(pictureWidth);
        picture.setIntrinsicHeight(pictureHeight);
        view.setImageDrawable(picture);
        return view;
    }

    private static String measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode), View.MeasureSpec.makeMeasureSpec(height, heightMode));
        // Returning both sides in one string lets one assertion check width and height together.
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void adjustsOneSideOrFitsBothToThePicturesRatio() {
        AspectRatioImageView height = view(400, 200, "adjust", "height");
        height.setPadding(0, 5, 0, 5);
        // Width is fixed at 300, and the 400x200 picture has a ratio of 2:1, so the content height
        // is 150; adding the 5 + 5 padding gives 160.
        assertEquals("300x160", measure(height, 300, EXACTLY, 1000, AT_MOST));
        // Height is fixed at 200, so the width follows the ratio to 400, which fits under the
        // AT_MOST bound of 1000.
        assertEquals("400x200", measure(view(400, 200, "adjust", "width"), 1000, AT_MOST, 200, EXACTLY));
        // When both sides may adjust, the 600x400 picture is fitted into 300x400; width is the
        // tighter bound, so 300 wide gives 200 high.
        assertEquals("300x200", measure(view(600, 400, "adjust", "height|width"), 300, AT_MOST, 400, AT_MOST));
    }

    @Test
    public void aTargetAncestorLimitsTheSpace() {
        FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
        target.setId(R.id.contentAdLayout);
        target.setLayoutParams(new ViewGroup.LayoutParams(1000, 800));
        FrameLayout nearer = new FrameLayout(RuntimeEnvironment.getApplication());
        target.addView(nearer);
        AspectRatioImageView view = view(400, 400, "adjust", "height|width", "targetView", "@id/contentAdLayout",
                "widthRatio", "0.5", "heightRatio", "0.25");
        nearer.addView(view);
        // The target is 1000x800, and the ratios 0.5 and 0.25 limit the view to 500x200; the
        // square picture then fits at 200x200, inside the 900 specs.
        assertEquals("200x200", measure(view, 900, AT_MOST, 900, AT_MOST));

        // The first ancestor with the id wins; a limit that is not positive is ignored.
        nearer.setId(R.id.contentAdLayout);
        nearer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
        // The nearer parent's width is MATCH_PARENT (-1), which is not positive and so is skipped;
        // its height gives 600 × 0.25 = 150, and the square picture is 150x150.
        assertEquals("150x150", measure(view, 900, AT_MOST, 900, AT_MOST));
    }

    @Test
    public void withoutAPictureSizeItMeasuresAsAPlainImageView() {
        AspectRatioImageView none = view(400, 200, "adjust", "height|width");
        none.setImageDrawable(null);
        // With no drawable, both exact specs come back unchanged.
        assertEquals("300x500", measure(none, 300, EXACTLY, 500, EXACTLY));
        AspectRatioImageView unsized = view(400, 200, "adjust", "height");
        // A ColorDrawable reports no intrinsic size (-1), so the view again keeps the exact specs.
        unsized.setImageDrawable(new ColorDrawable());
        assertEquals("300x500", measure(unsized, 300, EXACTLY, 500, EXACTLY));
    }
}
