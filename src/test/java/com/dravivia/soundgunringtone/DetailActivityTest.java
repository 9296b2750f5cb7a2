/*
 * Robolectric tests of the detail screen that a list row opens, run against items whose files have
 * already been downloaded. Before each test, content providers from the device package are
 * registered for the media and contacts authorities, the list is launched from the launcher, the
 * looper runs until every file exists, and the runtime permissions are granted. openDetails then
 * clicks a row and builds the detail activity from the intent the list started. The tests cover
 * the preview player, the refresh after a download broadcast, setting the sound as ringtone,
 * notification or alarm, assigning it to a contact, sharing and navigating Up.
 */
package com.dravivia.soundgunringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import device.ContactsProvider;
import device.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    private MainActivity main;

    /**
     * Order matters: the providers are in place before any activity queries them, and every item's
     * getFilePath is non-null before a test reads it.
     */
    @Before
    public void launchListAndGrant() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        main = Host.launchMain(Intent.ACTION_MAIN).get();
        Host.awaitDownloads(main);
        Host.grantPermissions();
    }

    /**
     * Opens the details of the list's row as a tap on it does.
     */
    private DetailActivity openDetails(int position) {
        // Robolectric records the started activity rather than launching it, so the test builds it
        // from that recorded intent.
        Host.row(main, position).performClick();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Lets posted work and a layout pass run before the views are read.
        Host.idle();
        return detail;
    }

    private Item item(int position) {
        return (Item) main.mRecyclerViewItems.get(position);
    }

    @Test
    public void detailScreenShowsItemAndPreviewsIt() throws Exception {
        // Item 0's title is checked against its name from the ringtone_names array.
        DetailActivity detail = openDetails(0);
        assertEquals("Laser Shot", ((TextView) detail.findViewById(R.id.ringtone_name_textview)).getText().toString());
        ImageButton playButton = detail.findViewById(R.id.playButton);
        View bar = detail.findViewById(R.id.playProgressBar);

        // The first click starts the preview, switching the button to pause and showing the bar.
        playButton.performClick();
        assertTrue(Host.lastPlayer.isPlaying());
        assertEquals(R.drawable.pause, shadowOf(playButton.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, bar.getVisibility());

        // The second click stops it, restoring the play image and hiding the bar.
        playButton.performClick();
        Host.idle();
        assertFalse(Host.lastPlayer.isPlaying());
        assertEquals(R.drawable.play, shadowOf(playButton.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, bar.getVisibility());

        // The third click must restart from position 0, not resume. idle runs due work without
        // advancing the clock, so the position cannot have moved on its own.
        playButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.lastPlayer.isPlaying());
        assertEquals(0, Host.lastPlayer.getCurrentPosition());
        assertEquals(View.VISIBLE, bar.getVisibility());

        // The player is made to throw IOException for item 1's file before its screen opens; a
        // click must then leave the play image and the hidden bar.
        Host.makeUnreadable(item(1).getFilePath());
        DetailActivity unreadable = openDetails(1);
        ImageButton unreadablePlay = unreadable.findViewById(R.id.playButton);
        unreadablePlay.performClick();
        Host.idle();
        assertEquals(R.drawable.play, shadowOf(unreadablePlay.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, unreadable.findViewById(R.id.playProgressBar).getVisibility());
    }

    @Test
    public void finishedDownloadRefreshesOpenScreen() throws Exception {
        DetailActivity detail = openDetails(1);
        // State the list's player has left on the item while its file was on its way.
        item(1).progressBarVisibility = View.VISIBLE;
        // A broadcast naming another item leaves the screen as it was, even though item 1's state
        // now says VISIBLE.
        Intent otherDone = new Intent("DOWNLOAD_COMPLETE_NOTIFICATION").putExtra("DOWNLOADED_ITEM_ID_KEY", item(2).getId());
        // sendBroadcastSync delivers on the calling thread before returning, so the assertion sees
        // its effect without idling.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcastSync(otherDone);
        assertEquals(View.GONE, detail.findViewById(R.id.playProgressBar).getVisibility());

        // The matching id makes the screen re-read the item, so the bar now shows.
        Intent done = new Intent("DOWNLOAD_COMPLETE_NOTIFICATION").putExtra("DOWNLOADED_ITEM_ID_KEY", item(1).getId());
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcastSync(done);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.playProgressBar).getVisibility());
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmSound() throws Exception {
        DetailActivity detail = openDetails(0);
        File file = item(0).getFilePath();
        // The five arrays are parallel: index i holds one button's dialog title, ringtone type,
        // media-store flag column and toast.
        int[] buttons = {R.id.standardButton, R.id.notificationButton, R.id.alarmButton};
        int[] titles = {R.string.Setting_Default_Ringtone, R.string.Setting_Notification_Ringtone, R.string.Setting_Alarm_Ringtone};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        String[] toasts = {"Standard Ringtone Set - OK", "Notification Ringtone Set - OK", "Alarm Ringtone Set - OK"};
        for (int i = 0; i < 3; i++) {
            detail.findViewById(buttons[i]).performClick();
            // Each button opens a confirmation dialog, and only its positive button applies the
            // setting.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(detail.getString(titles[i]), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            Host.idle();

            // The file keeps exactly one media-store row across all three rounds. After round i
            // only flag i is 1; after the alarm button, for example, IS_ALARM is 1 while
            // IS_RINGTONE and IS_NOTIFICATION are back to 0.
            try (Cursor rows = Host.mediaRows(file)) {
                assertEquals(1, rows.getCount());
                rows.moveToFirst();
                for (int j = 0; j < 3; j++) {
                    assertEquals(i == j ? 1 : 0, rows.getInt(rows.getColumnIndexOrThrow(flags[j])));
                }
                // The system default for the matching type must point at that row: the URI's last
                // path segment is its _ID.
                Uri set = RingtoneManager.getActualDefaultRingtoneUri(detail, types[i]);
                assertEquals(rows.getLong(rows.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)), Long.parseLong(set.getLastPathSegment()));
            }
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void setAsOpensNoDialogWithoutFileOrPermissions() throws Exception {
        // Three refusals are checked in turn, and the latest dialog is compared at the end, so
        // none of the three may open one.
        DetailActivity detail = openDetails(2);
        Dialog before = ShadowDialog.getLatestDialog();

        // With write-settings denied, the alarm button opens the system screen that grants it.
        Host.allowWriteSettings(false);
        detail.findViewById(R.id.alarmButton).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(detail).getNextStartedActivity().getAction());
        Host.allowWriteSettings(true);

        // With storage denied, the notification button requests WRITE_EXTERNAL_STORAGE.
        shadowOf(MyApplication.getInstance()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.findViewById(R.id.notificationButton).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);

        // Once the file is deleted, the standard button only toasts download_in_progress.
        item(2).getFilePath().delete();
        detail.findViewById(R.id.standardButton).performClick();
        assertEquals(detail.getString(R.string.download_in_progress), ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowDialog.getLatestDialog());
        // No RINGTONE system setting was written by any of the three attempts.
        assertNull(Settings.System.getString(detail.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void contactGetsRingtoneFromPicker() throws Exception {
        // A contact inserted through the resolver gives a URI that the picker result can hand
        // back.
        ContentValues ann = new ContentValues();
        ann.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann");
        ann.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
        Uri contact = main.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, ann);
        DetailActivity detail = openDetails(1);

        detail.findViewById(R.id.contactButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, picker.intent.getType());
        // receiveResult returns the result under the request code the picker was started with, so
        // that code must be 3729.
        assertEquals(3729, picker.requestCode);
        shadowOf(detail).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(contact));

        // CUSTOM_RINGTONE becomes the file: URI string of the cached file, not a media-store URI,
        // and the name stays unchanged.
        try (Cursor row = main.getContentResolver().query(contact, null, null, null, null)) {
            row.moveToFirst();
            assertEquals(Uri.fromFile(item(1).getFilePath()).toString(), row.getString(row.getColumnIndexOrThrow(ContactsContract.Contacts.CUSTOM_RINGTONE)));
            assertEquals("Ann", row.getString(row.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)));
        }
        assertEquals("Ringtone assigned to: Ann", ShadowToast.getTextOfLatestToast());

        // With READ_CONTACTS denied, the button only requests permissions. The permission request
        // is the one started activity, and the queue is empty after it.
        shadowOf(MyApplication.getInstance()).denyPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(detail).clearNextStartedActivities();
        detail.findViewById(R.id.contactButton).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(detail).getNextStartedActivity().getAction());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void shareSendsMediaStoreUriOfFile() throws Exception {
        DetailActivity detail = openDetails(0);
        // Share wraps an ACTION_SEND in a chooser; the inner intent is read from EXTRA_INTENT.
        detail.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp3", send.getType());
        // The stream must be a media-store URI whose last segment is the _ID of the file's row.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (Cursor rows = Host.mediaRows(item(0).getFilePath())) {
            rows.moveToFirst();
            assertEquals(rows.getLong(rows.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)), Long.parseLong(stream.getLastPathSegment()));
        }
    }

    @Test
    public void upReturnsToList() throws Exception {
        DetailActivity detail = openDetails(0);
        // The system's side of Up: what the activity asks it to navigate up to.
        final List<Intent> upIntents = new ArrayList<>();
        // The first call returns the controller in place. The proxy records navigateUpTo and
        // forwards every other call to that controller.
        final IActivityClientController system = ActivityClient.setActivityClientController(null);
        ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IActivityClientController.class}, (proxy, method, args) -> {
                    if (method.getName().equals("navigateUpTo")) {
                        // The second argument is the intent the activity navigates up with.
                        upIntents.add((Intent) args[1]);
                        // Reports the navigation as done, so the activity does not fall back to
                        // other handling.
                        return true;
                    }
                    return method.invoke(system, args);
                }));
        try {
            assertTrue(detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        } finally {
            ActivityClient.setActivityClientController(system);
        }
        // Up must target MainActivity with CLEAR_TOP and SINGLE_TOP, so an existing list instance
        // is brought forward instead of a new one being stacked.
        assertEquals(MainActivity.class.getName(), upIntents.get(0).getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, upIntents.get(0).getFlags());
    }
}
