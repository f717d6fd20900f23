package com.dordenor.umbulngentiaw;

import android.content.Context;

/**
 * Looks up a section's title from its index in the activity_000_classes array.
 */
public class ActivityNameResolver
    {
    /**
     * @param  context          context holding the resources
     *
     * @param  index            index into activity_000_classes
     *
     * @return                  the section's title, or "" for an index outside the array
    */
    public static String getActivityName(Context context, int index)
        {
        // activity_000_titles runs parallel to activity_000_classes.
        String[] titles
            = context.getResources().getStringArray(R.array.activity_000_titles);
        return (index >= 0 && index < titles.length) ? titles[index] : "";
        }
    }
