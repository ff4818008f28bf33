/*
 * Launches the player activity under Robolectric with a fresh AppHost and prints its toolbar
 * title, each row's title numbered from 1, the track title and the current and total times. It
 * asserts nothing, so it passes unless the launch or a view lookup throws.
 */
package com.cydevia.laguarmada;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: launches the player screen with its services, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppHost host = new AppHost();
        Audio480486 screen = Robolectric.buildActivity(Audio480486.class).setup().get();
        host.pump();
        System.out.println("Title: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + ((PlaylistAdapter) list.getAdapter()).getItem(i).title);
        }
        System.out.println("Track: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        System.out.println("Time: " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());
    }
}
