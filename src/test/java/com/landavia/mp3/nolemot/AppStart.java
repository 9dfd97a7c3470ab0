/*
 * Launches, through Robolectric, every activity the manifest lists under the launcher category.
 * For each one it waits until the list adapter has items, then prints the activity's title and its
 * tracks numbered from 1. A ServiceHost supplies the application and the waiting, and it is
 * destroyed at the end.
 */
package com.landavia.mp3.nolemot;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its host: launches each launcher activity of the manifest and
 * prints the tracks it lists. Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Every launcher activity must be a ListActivity, or the cast on the next line fails.
            Class<? extends Activity> screenClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            ListActivity screen = (ListActivity) Robolectric.buildActivity(screenClass).setup().get();
            ListAdapter tracks = screen.getListAdapter();
            // The adapter can still be empty when setup returns, so items are awaited before
            // printing.
            host.await(() -> tracks.getCount() > 0);
            System.out.println(screen.getTitle() + " (" + screenClass.getSimpleName() + "):");
            for (int i = 0; i < tracks.getCount(); ++i) {
                // Each item is printed through its toString.
                System.out.println("  " + (i + 1) + ". " + tracks.getItem(i));
            }
        }
        host.destroy();
    }
}
