package com.dordenor.umbulngentiaw;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resources from a context's theme.
 */
public class ThemeUtil
    {
    /**
     * @return  the color that the theme gives the attribute, or 0 if it gives none
    */
    public static int getAttrColor(Context context, int attr)
        {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
        }

    /**
     * @return  the resource id that the theme gives the attribute, or 0 if it gives none
    */
    public static int getAttrResourceId(Context context, int attr)
        {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
        }

    /**
     * @return  the context wrapped in the specified theme
    */
    public static Context getThemedContext(Context context, int themeResId)
        {
        return new ContextThemeWrapper(context, themeResId);
        }

    /**
     * @return  the theme's primary text color
    */
    public static int getTextColor(Context context)
        {
        return getAttrColor(context, android.R.attr.textColorPrimary);
        }

    /**
     * @return  the color faded by the theme's disabled alpha
    */
    public static int getDisabledColor(Context context, int color)
        {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha),
                Color.red(color), Color.green(color), Color.blue(color));
        }
    }
