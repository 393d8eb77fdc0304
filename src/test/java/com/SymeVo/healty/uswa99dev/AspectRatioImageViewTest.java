/*
 * Checks how AspectRatioImageView sizes itself against a 200x100 drawable under different measure
 * specs. Each case builds the view from a Robolectric attribute set holding the adjustDimension
 * flags and, optionally, an ancestor id with a height ratio, then measures it and compares the
 * "WxH" result. The expected sizes come from the drawable's 2:1 ratio, from an ancestor's size and
 * ratio, or from plain ImageView measuring when no flags or no drawable apply.
 */
package com.SymeVo.healty.uswa99dev;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Robolectric supplies the Android framework, so views and attribute sets can be built without a
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Every case uses this 2:1 picture, so a derived side is always half or double the other.
     */
    private static ShapeDrawable picture() {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        return drawable;
    }

    /**
     * A null ancestor leaves out both the parent id and the height ratio, so the ratio is only
     * ever set together with an ancestor id.
     */
    private AspectRatioImageView view(String flags, String ancestor, String heightRatio) {
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (flags != null) {
            attrs.addAttribute(R.attr.adjustDimension, flags);
        }
        if (ancestor != null) {
            attrs.addAttribute(R.attr.parentViewId, ancestor);
            attrs.addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        view.setImageDrawable(picture());
        return view;
    }

    /**
     * Returns both measured sides in one string, so a single assertEquals checks width and height
     * together.
     */
    private static String measure(View view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
    }

    @Test
    public void measuresFromTheDrawablesAspectRatio() {
        // An exact width of 400 with the 2:1 picture gives a height of 400 / 2 = 200.
        assertEquals("400x200", measure(view("heightFromWidth", null, null), exactly(400), View.MeasureSpec.UNSPECIFIED));
        // With both flags and both sides at most 300, the width stops at 300 and the height
        // follows at 150.
        assertEquals("300x150", measure(view("heightFromWidth|widthFromHeight", null, null), atMost(300), atMost(300)));
        // An exact height of 50 gives a width of 50 × 2 = 100, well under the 400 allowed.
        assertEquals("100x50", measure(view("widthFromHeight", null, null), atMost(400), exactly(50)));
    }

    @Test
    public void anAncestorWithTheGivenIdAndRatioCapsTheSize() {
        FrameLayout box = new FrameLayout(activity);
        box.setId(R.id.recycler);
        box.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
        // The extra layout puts the view two levels below the box with the id, so the match is
        // found past the direct parent.
        FrameLayout inner = new FrameLayout(activity);
        box.addView(inner);
        AspectRatioImageView view = view("heightFromWidth|widthFromHeight", "@id/recycler", "0.5");
        inner.addView(view);
        // Without the box the result would be 400x200; 150 equals 0.5 of the box's 300, and 300 is
        // twice that.
        assertEquals("300x150", measure(view, atMost(400), atMost(400)));

        // No ancestor has the id: the walk ends at the window's root and nothing caps the size.
        AspectRatioImageView unmatched = view("heightFromWidth|widthFromHeight", "@id/recycler", "0.5");
        // Here the view's parent is the window's content frame, and no view in the chain carries
        // the id.
        activity.setContentView(unmatched);
        assertEquals("400x200", measure(unmatched, atMost(400), atMost(400)));
    }

    @Test
    public void withoutDrawableOrFlagsItMeasuresAsAnImageView() {
        AspectRatioImageView empty = view("heightFromWidth", null, null);
        // Dropping the drawable after the view is built leaves nothing to take a ratio from, so
        // both exact specs are kept as given.
        empty.setImageDrawable(null);
        assertEquals("400x50", measure(empty, exactly(400), exactly(50)));
        ImageView plain = new ImageView(activity);
        plain.setImageDrawable(picture());
        // With no flags the view must measure exactly as a plain ImageView holding the same
        // picture.
        assertEquals(measure(plain, atMost(400), atMost(400)), measure(view(null, null, null), atMost(400), atMost(400)));
    }
}
