/*
 * Each row's position picks the same entry in two parallel string arrays, one for titles and one
 * for class names. A tapped class is found by reflection: an Activity subclass is started, and any
 * other class is built and handed this context. The options menu holds one entry, which opens the
 * preferences screen.
 */
package com.dordenor.umbulngentiaw;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the sections of activity_000_classes by title and opens the chosen one.
 */
public class HomeActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
    }

    /** An Activity section is started; a Pdf section is created and its runIntent called. */
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The titles and classes arrays must line up entry for entry, and class names are relative
        // to the app package: an entry "Foo" resolves to the package name plus ".Foo".
        String className = getPackageName() + "."
                + getResources().getStringArray(R.array.activity_000_classes)[position];
        try {
            Class<?> section = Class.forName(className);
            if (Activity.class.isAssignableFrom(section)) {
                startActivity(new Intent(this, section));
            } else {
                // Needs a public no-argument constructor and a public runIntent(Context); any
                // reflective failure is rethrown below with the class name.
                section.getMethod("runIntent", Context.class).invoke(section.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id also serves as the item id, which is why onOptionsItemSelected
        // compares the item's id with it.
        menu.add(Menu.NONE, R.string.options_menu_preferences, Menu.NONE, R.string.options_menu_preferences);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.options_menu_preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
