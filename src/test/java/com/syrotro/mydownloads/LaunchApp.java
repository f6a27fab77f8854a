/*
 * Prints the id, title, name, type and size texts of each row the RecyclerView has laid out, and a
 * marker when that row's progress bar is visible. Only rows attached as children are printed, so
 * rows beyond the screen height are left out.
 */
package com.syrotro.mydownloads;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine: Robolectric, its host, launches MainActivity as a phone would,
 * and the rows it shows are printed, one a line. Run: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is the first child of the content frame because MainActivity sets it directly
        // as its content view.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder line = new StringBuilder();
            for (int id : new int[]{R.id.id, R.id.title, R.id.name, R.id.type, R.id.size}) {
                line.append(((TextView) row.findViewById(id)).getText()).append(' ');
            }
            System.out.println(line + (row.findViewById(R.id.progress).getVisibility() == View.VISIBLE ? "[downloading]" : ""));
        }
    }
}
