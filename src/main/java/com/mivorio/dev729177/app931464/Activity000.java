/*
 * Builds a list of screen labels from the manifest in the order of SCREENS and starts the screen
 * whose row is tapped. The list position is used directly as the index into SCREENS, so the
 * adapter's rows and the array must stay in the same order.
 */
package com.mivorio.dev729177.app931464;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's home screen ("activity_000", the parent of every screen): lists the screens by their
 * manifest labels and opens the one tapped.
 */
public class Activity000 extends ListActivity {

    /**
     * onCreate adds one label per entry in this order, and onListItemClick indexes this array by
     * the tapped row. A screen added here needs no other change here, but it must also be declared
     * in the manifest.
     */
    static final Class<?>[] SCREENS = {
            Audio496286.class,
            Audio496315.class,
            Audio496317.class,
            Audio496327.class,
            Radio254424.class,
            Radio254425.class,
            Rss94871.class,
            Rss94872.class,
            MivorioAboutActivity.class,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        List<CharSequence> labels = new ArrayList<>();
        for (Class<?> screen : SCREENS) {
            try {
                labels.add(pm.getActivityInfo(new ComponentName(this, screen), 0).loadLabel(pm));
            } catch (PackageManager.NameNotFoundException e) {
                // A class that is not in the manifest stops the home screen at start-up rather
                // than showing a row that could not be opened.
                throw new IllegalStateException(screen.getName() + " is not in the manifest", e);
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }
}
