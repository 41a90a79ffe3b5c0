/*
 * Sets up the launcher, lays out its entry list and prints the title, then each entry's text
 * numbered from 1, to standard output.
 */
package com.valvoria.neffex;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Start command (README): opens the launcher under Robolectric, which plays the device here, and
 * prints what its screen shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {
    @Test
    public void run() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        RecyclerView entries = launcher.findViewById(R.id.launcher_entries);
        // Measured and laid out at 1080 by 1920, so the list creates the entry views read below.
        entries.measure(1080, 1920);
        entries.layout(0, 0, 1080, 1920);
        System.out.println("== " + launcher.getTitle());
        for (int i = 0; i < entries.getChildCount(); i++)
            System.out.println("  [" + (i + 1) + "] " + ((TextView) entries.getChildAt(i)).getText());
    }
}
