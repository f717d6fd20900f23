package com.dordenor.umbulngentiaw;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the layout's toolbar as the action bar
 * with an up arrow leading to the parent screen, and hands the toolbar's colors on.
 */
public abstract class AndromoActivity
        extends AppCompatActivity
    {
    /**
     * Checks whether the parent activity is reachable from an activity.
     */
    public static class ParentChecker
        {
        /**
         * @param  activity         the activity
         *
         * @param  navigationStyle  the app's navigation style; the app has a single one, the
         *                          home list, so it does not change the answer
         *
         * @return  true if the manifest names a parent activity and, for an AndromoActivity,
         *          the parent's section list names this activity
        */
        public boolean isReachable(Activity activity, String navigationStyle)
            {
            if (activity.getParentActivityIntent() == null)
                return false;
            if (! (activity instanceof AndromoActivity))
                return true;
            String className = activity.getClass().getName();
            String packagePrefix = activity.getPackageName() + ".";
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray())
                {
                if (className.equals(packagePrefix + name))
                    return true;
                }
            return false;
            }
        }

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled())
            {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
            }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }

    /**
     * The toolbar's colors are handed on once the subclass has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
        {
        super.onPostCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        Drawable background = (toolbar != null) ? toolbar.getBackground() : null;
        // The toolbar has no text color of its own; -1 stands for its theme's.
        onToolbarSwatchReady(
                (background instanceof ColorDrawable) ? ((ColorDrawable) background).getColor() : -1,
                -1);
        }

    /**
     * Sets the toolbar's title.
     *
     * @param  titleId          string resource id of the title
    */
    protected void setToolbarTitle(int titleId)
        {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleId);
        else
            setTitle(titleId);
        }

    /**
     * Completes the options menu that the subclass has inflated.
     *
     * @param  inflater         inflater the subclass used
     *
     * @param  menu             the options menu
     *
     * @param  addItems         whether the base adds items of its own; it has none to add
     *
     * @return                  true to show the menu
    */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems)
        {
        return super.onCreateOptionsMenu(menu);
        }

    /**
     * The up arrow leads back to the parent activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        if (item.getItemId() == android.R.id.home)
            {
            Intent upIntent = getParentActivityIntent();
            if (upIntent != null)
                {
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                }
            finish();
            return true;
            }
        return super.onOptionsItemSelected(item);
        }

    /** Sets the activity's layout. */
    protected abstract void setContentView();

    /** @return  true if the activity shows the detail of another one */
    protected abstract boolean isDetailActivity();

    /** @return  true if the layout's toolbar is the action bar */
    protected abstract boolean isToolbarEnabled();

    /** @return  package-relative class names of the parent's sections */
    public abstract String[] getParentClassNamesArray();

    /** @return  true if the up arrow is shown */
    protected abstract boolean isParentReachable();

    /** @return  true if the activity colors its window itself */
    protected abstract boolean getHandleCustomWindowColor();

    /** @return  the activity's type for analytics, which this app does not send */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Receives the toolbar's colors.
     *
     * @param  defaultHeaderBackground  toolbar background color, or -1 for none
     *
     * @param  defaultHeaderText        toolbar text color, or -1 for the toolbar theme's
    */
    protected abstract void onToolbarSwatchReady(int defaultHeaderBackground, int defaultHeaderText);
    }
