/*
 * Builds solid GradientDrawable backgrounds with rounded corners, and StateListDrawable pairs that
 * change colour with the checked state. Every radius passes through dp, which reads the display
 * metrics of App.sApp, so the app object must exist before any of these is called.
 */
package net.brarerio.ghostworld.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;

import net.brarerio.ghostworld.App;

/**
 * Solid rounded shapes built in code. Radii are in dp.
 */
public class UShape {

    /**
     * Turns a colour resource id into an ARGB value through the app's resources, with no theme.
     */
    public static int getColor(int colorRes) {
        return App.sApp.getResources().getColor(colorRes);
    }

    public static Drawable getCornerDrawable(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // Radius 8 on a screen of density 2.0 gives 16 px.
        d.setCornerRadius(dp(radius));
        return d;
    }

    /**
     * checkedColor when checked, normalColor otherwise; radii are the 8 corner values top-left,
     * top-right, bottom-right, bottom-left (x and y each).
     */
    public static Drawable getCheckedDrawable(int checkedColor, int normalColor, float[] radii) {
        // The pixels go into a new array, so the caller's array keeps its dp values;
        // setCornerRadii reads eight values.
        float[] px = new float[radii.length];
        for (int i = 0; i < radii.length; i++)
            px[i] = dp(radii[i]);
        return checked(rounded(checkedColor, px), rounded(normalColor, px));
    }

    /**
     * Like the array version, but one radius serves all four corners of both states.
     */
    public static Drawable getCheckedDrawable(int checkedColor, int normalColor, int radius) {
        GradientDrawable on = new GradientDrawable();
        on.setColor(checkedColor);
        on.setCornerRadius(dp(radius));
        GradientDrawable off = new GradientDrawable();
        off.setColor(normalColor);
        off.setCornerRadius(dp(radius));
        return checked(on, off);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    private static GradientDrawable rounded(int color, float[] radii) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadii(radii);
        return d;
    }

    /**
     * StateListDrawable uses the first entry whose states match, and the empty set matches any
     * state, so the checked entry must be added first.
     */
    private static Drawable checked(Drawable on, Drawable off) {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_checked}, on);
        d.addState(new int[0], off);
        return d;
    }

    /**
     * Multiplies by the screen density, so 1 dp is 1.5 px at density 1.5.
     */
    private static float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                App.sApp.getResources().getDisplayMetrics());
    }
}
