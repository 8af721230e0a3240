/*
 * Measures AspectRatioImageView under Robolectric with a 100 by 50 drawable and checks the size it
 * settles on for each aspectRatioAdjustment value, for an ancestor found by id, and for a drawable
 * with no intrinsic size. Each test builds its views through view(), which fixes the attributes
 * and the drawable. It then measures them either with the 300 pixel AT_MOST spec from measure() or
 * with specs of its own.
 */
package com.calbelix.band.pharis;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * A new activity for each test, since JUnit creates one instance per test method; it is the
     * context of every view built here.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

    /**
     * Width and height ratio get the same value, so the ancestor's two sides are scaled alike; the
     * parent attribute names the recycler id that theNamedAncestorLimitsTheSize gives its
     * FrameLayout.
     */
    private AspectRatioImageView view(String adjustment, float ratio) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioAdjustment, adjustment)
                .addAttribute(R.attr.aspectRatioParent, "@id/recycler")
                .addAttribute(R.attr.aspectRatioWidth, String.valueOf(ratio))
                .addAttribute(R.attr.aspectRatioHeight, String.valueOf(ratio))
                .build());
        // An intrinsic size of 100 by 50 gives the drawable the 2:1 ratio that each expected size
        // below keeps.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view) {
        // The same AT_MOST 300 spec on both axes, so 300 by 300 is the largest box offered.
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        view.measure(spec, spec);
    }

    @Test
    public void bothBitsFitTheDrawableKeepingItsRatio() {
        AspectRatioImageView view = view("3", 1f);
        measure(view);

        // Fitting 2:1 into 300 by 300: the width of 300 bounds it, and the height is 300 / 2 =
        // 150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // In a vertical scroll view the height is unspecified, and the width alone bounds it.
        AspectRatioImageView scrolled = view("3", 1f);
        scrolled.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, scrolled.getMeasuredWidth());
        assertEquals(150, scrolled.getMeasuredHeight());
    }

    @Test
    public void oneBitFollowsTheOtherSide() {
        AspectRatioImageView widthOnly = view("1", 1f);
        measure(widthOnly);
        // The width of 300 drives the height: 300 / 2 = 150.
        assertEquals(150, widthOnly.getMeasuredHeight());

        AspectRatioImageView heightOnly = view("2", 1f);
        measure(heightOnly);
        // The height of 300 drives the width: 300 × 2 = 600, which is more than the 300 AT_MOST
        // limit and is still the width the view reports.
        assertEquals(600, heightOnly.getMeasuredWidth());
    }

    @Test
    public void theNamedAncestorLimitsTheSize() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 200));
        AspectRatioImageView view = view("3", 0.5f);
        ancestor.addView(view);
        measure(view);

        // The ancestor's 400 by 200 layout size times 0.5 gives a 200 by 100 box, tighter than the
        // 300 spec, and the 2:1 drawable fills it exactly.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // An id on no ancestor leaves the specs as the limit, up to the window's top view.
        AspectRatioImageView alone = view("3", 0.5f);
        // The view becomes another activity's content view, so it has parents up to the window's
        // top view but none with the recycler id.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(alone);
        measure(alone);
        assertEquals(300, alone.getMeasuredWidth());
    }

    @Test
    public void aDrawableWithoutIntrinsicSizeMeasuresAsAPlainImageView() {
        AspectRatioImageView view = view("3", 1f);
        // A ColorDrawable reports -1 as its intrinsic width and height, so there is no ratio to
        // keep.
        view.setImageDrawable(new ColorDrawable(0xff0000ff));
        measure(view);
        ImageView plain = new ImageView(activity);
        plain.setImageDrawable(new ColorDrawable(0xff0000ff));
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        plain.measure(spec, spec);

        assertEquals(plain.getMeasuredWidth(), view.getMeasuredWidth());
        assertEquals(plain.getMeasuredHeight(), view.getMeasuredHeight());
    }
}
