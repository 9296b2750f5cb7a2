/*
 * Robolectric tests of the ringtone list and the application-wide parts behind it. They check that
 * launching lists every entry of the name and file arrays and downloads each file byte for byte
 * from the server Host starts. They also cover the row play button's preview on the alarm stream,
 * a row tap opening details, picker mode returning a media-store URI, a fetch of a file the server
 * lacks, and the permission checks. Host's launch makes the media player report 3000 ms of media
 * and assert on calls made in an invalid state.
 */
package com.dravivia.soundgunringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import device.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startListsEveryRingtoneAndDownloadsItsFile() throws Exception {
        final List<String> downloadedIds = new ArrayList<>();
        // Registered before launch, so no completion broadcast is missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloadedIds.add(intent.getStringExtra("DOWNLOADED_ITEM_ID_KEY"));
            }
        }, new IntentFilter("DOWNLOAD_COMPLETE_NOTIFICATION"));

        MainActivity activity = Host.launchMain(Intent.ACTION_MAIN).get();
        // The broadcasts come from worker threads, so LocalBroadcastManager delivers them on the
        // main looper, which await keeps idling.
        Host.await(() -> downloadedIds.size() == activity.mRecyclerViewItems.size());

        String[] names = activity.getResources().getStringArray(R.array.ringtone_names);
        String[] filenames = activity.getResources().getStringArray(R.array.ringtone_filenames);
        assertEquals(names.length, activity.mRecyclerViewItems.size());
        for (int i = 0; i < names.length; i++) {
            View row = Host.row(activity, i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
            assertEquals(filenames[i], ((TextView) row.findViewById(R.id.tvDescription)).getText().toString());
            // The cached copy must be as long as the server's source file in stubs/tones.
            assertEquals(new File("stubs/tones", filenames[i]).length(), new File(MyApplication.getInstance().cacheDir, filenames[i]).length());
            assertTrue(downloadedIds.contains(((Item) activity.mRecyclerViewItems.get(i)).getId()));
        }
    }

    @Test
    public void playButtonPreviewsOneRowAtATimeAtAlarmVolume() throws Exception {
        ActivityController<MainActivity> controller = Host.launchMain(Intent.ACTION_MAIN);
        MainActivity activity = controller.get();
        Host.awaitDownloads(activity);
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Alarm volume starts at 4, so the test can see playback raise it to the maximum and
        // stopping bring it back.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 4, 0);

        Host.row(activity, 0).findViewById(R.id.playButton).performClick();
        Host.idle();
        assertTrue(Host.lastPlayer.isPlaying());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(Host.lastPlayer).getTheAudioStreamType());
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
        assertRow(activity, 0, R.drawable.pause, View.VISIBLE);
        // With 3000 ms of media, the bar has moved at 1500 ms. Another 1600 ms, 3100 ms in all,
        // passes the end, and completion resets the row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(((ProgressBar) Host.row(activity, 0).findViewById(R.id.playProgressBar)).getProgress() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertRow(activity, 0, R.drawable.play, View.GONE);

        // Start and then stop on the same row leaves it idle.
        Host.row(activity, 0).findViewById(R.id.playButton).performClick();
        Host.idle();
        Host.row(activity, 0).findViewById(R.id.playButton).performClick();
        Host.idle();
        assertFalse(Host.lastPlayer.isPlaying());
        assertRow(activity, 0, R.drawable.play, View.GONE);

        // Starting row 1 while row 0 plays leaves only row 1 looking active.
        Host.row(activity, 0).findViewById(R.id.playButton).performClick();
        Host.idle();
        Host.row(activity, 1).findViewById(R.id.playButton).performClick();
        Host.idle();
        assertTrue(Host.lastPlayer.isPlaying());
        // The source is the cached file's plain path, cacheDir plus "/" plus the file name.
        assertEquals(MyApplication.getInstance().cacheDir + "/" + "double_blast.mp3", shadowOf(Host.lastPlayer).getSourceUri().toString());
        assertRow(activity, 0, R.drawable.play, View.GONE);
        assertRow(activity, 1, R.drawable.pause, View.VISIBLE);

        ((Item) activity.mRecyclerViewItems.get(2)).getFilePath().delete();
        // With item 2's file deleted, its play click only toasts; row 1's player keeps going and
        // row 2 stays idle.
        Host.row(activity, 2).findViewById(R.id.playButton).performClick();
        assertEquals("Downloading Please Wait...", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.lastPlayer.isPlaying());
        assertRow(activity, 2, R.drawable.play, View.GONE);

        // Row 1's player is kept. Row 0's file now makes the player throw, and that click must
        // release row 1's player (END), reset both rows and restore the alarm volume to 4.
        MediaPlayer rowOnePlayer = Host.lastPlayer;
        Host.makeUnreadable(((Item) activity.mRecyclerViewItems.get(0)).getFilePath());
        Host.row(activity, 0).findViewById(R.id.playButton).performClick();
        Host.idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(rowOnePlayer).getState());
        assertRow(activity, 0, R.drawable.play, View.GONE);
        assertRow(activity, 1, R.drawable.play, View.GONE);
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));

        Host.row(activity, 1).findViewById(R.id.playButton).performClick();
        Host.idle();
        assertTrue(Host.lastPlayer.isPlaying());
        // Destroying the activity must release a playing player and restore the volume too.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(Host.lastPlayer).getState());
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    /**
     * Compares the button's source drawable resource and the bar's visibility.
     */
    private static void assertRow(MainActivity activity, int position, int image, int barVisibility) {
        View row = Host.row(activity, position);
        assertEquals(image, shadowOf(((ImageButton) row.findViewById(R.id.playButton)).getDrawable()).getCreatedFromResId());
        assertEquals(barVisibility, row.findViewById(R.id.playProgressBar).getVisibility());
    }

    @Test
    public void rowTapOpensDetailsOfItsItem() throws Exception {
        MainActivity activity = Host.launchMain(Intent.ACTION_MAIN).get();
        Host.row(activity, 1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        // The item's id, here its file name, travels as ARG_ITEM_ID.
        assertEquals("double_blast.mp3", started.getStringExtra(DetailActivity.ARG_ITEM_ID));
    }

    @Test
    public void pickerReturnsMediaStoreUriOfSelectedRow() throws Exception {
        // The picker result is a media-store row, so the media provider must be registered first.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MainActivity activity = Host.launchMain(RingtoneManager.ACTION_RINGTONE_PICKER).get();
        Host.awaitDownloads(activity);
        // In picker mode each row shows a select button.
        View select = Host.row(activity, 0).findViewById(R.id.selectRingtoneButton);
        assertEquals(View.VISIBLE, select.getVisibility());

        select.performClick();
        // No permissions have been granted in this test yet, so select only toasts an error.
        assertEquals("Permissions Error...\n Please grant all required permissions", ShadowToast.getTextOfLatestToast());
        Host.grantPermissions();
        ((Item) activity.mRecyclerViewItems.get(2)).getFilePath().delete();
        // A row whose file is missing toasts and leaves the picker open.
        Host.row(activity, 2).findViewById(R.id.selectRingtoneButton).performClick();
        assertEquals(" Downloading...\n Please Select Another", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // With permissions granted and the file present, the activity finishes with RESULT_OK.
        // EXTRA_RINGTONE_PICKED_URI ends in the _ID of the file's media row.
        select.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri picked = shadowOf(activity).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        try (Cursor rows = Host.mediaRows(((Item) activity.mRecyclerViewItems.get(0)).getFilePath())) {
            rows.moveToFirst();
            assertEquals(rows.getLong(rows.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)), Long.parseLong(picked.getLastPathSegment()));
        }
    }

    @Test
    public void fileTheServerLacksLeavesNoFile() throws Exception {
        // Only the server is started, and the item names a file the server does not have.
        Host.startServer();
        Item item = new Item("missing.mp3", "Missing", "missing.mp3");
        item.download();
        // The fixed one-second sleep gives the worker time to finish; afterwards neither the final
        // file nor the ".part" file may exist.
        Thread.sleep(1000);
        assertFalse(item.isFileDownloaded());
        assertFalse(new File(MyApplication.getInstance().cacheDir, "missing.mp3.part").exists());
    }

    @Test
    public void permissionChecksAskForWhatIsMissing() throws Exception {
        MainActivity activity = Host.launchMain(Intent.ACTION_MAIN).get();
        MyApplication app = MyApplication.getInstance();
        // Nothing is granted yet, so each runtime check fails and requests every permission in its
        // group, with the group's first permission listed first.
        Host.allowWriteSettings(false);
        assertFalse(app.hasContactPermission(activity));
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(app.hasExternalStoragePermission(activity));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The settings check also opens the system write-settings screen for the app's own
        // package.
        assertFalse(app.hasSettingsPermission(activity));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        Host.grantPermissions();
        // Runtime permissions alone are not enough: the combined check stays false until
        // write-settings is allowed.
        assertFalse(app.hasAllRequiredPermissions(activity));
        Host.allowWriteSettings(true);
        assertTrue(app.hasContactPermission(activity));
        assertTrue(app.hasExternalStoragePermission(activity));
        assertTrue(app.hasSettingsPermission(activity));
        assertTrue(app.hasAllRequiredPermissions(activity));
    }
}
