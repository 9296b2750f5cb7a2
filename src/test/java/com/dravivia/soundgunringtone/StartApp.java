package com.dravivia.soundgunringtone;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on its host, as the launcher would, and prints what the list shows once the
 * downloads have ended. Not part of the test suite: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Host.launchMain(Intent.ACTION_MAIN).get();
        Host.awaitDownloads(activity);
        for (int i = 0; i < activity.mRecyclerViewItems.size(); i++) {
            View row = Host.row(activity, i);
            String title = ((TextView) row.findViewById(R.id.tvTitle)).getText().toString();
            String filename = ((TextView) row.findViewById(R.id.tvDescription)).getText().toString();
            boolean arrived = ((Item) activity.mRecyclerViewItems.get(i)).isFileDownloaded();
            System.out.println(title + " | " + filename + " | " + (arrived ? "file arrived" : "file missing"));
        }
    }
}
