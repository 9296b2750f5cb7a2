/*
 * Shows one downloadable ringtone item, previews it with a MediaPlayer, and offers to install it
 * as the default ringtone, notification or alarm sound, assign it to a contact, or share it.
 * onCreate resolves the item by ID from MainActivity's list, starts its download if needed and
 * wires the buttons. The item's progressBarVisibility and buttonImageDrawable fields hold the
 * player's view state: the player methods set them and updatePlayerView copies them into the
 * views. Install and share actions first register the downloaded file in MediaStore, replacing any
 * row for the same path, then pass the resulting content URI to RingtoneManager or a share
 * chooser. A local broadcast for finished downloads refreshes the player view, and onDestroy
 * unregisters it and releases the player.
 */
package com.dravivia.soundgunringtone;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

/**
 * Detail screen for a single ringtone item: playback preview and
 * actions to set it as ringtone, notification, alarm, contact ringtone or share it.
 */
public class DetailActivity extends AppCompatActivity {
    /**
     * Intent extra holding the ID of the item shown by this activity.
     */
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * The item this activity is presenting.
     */
    private Item mItem;
    /**
     * Request code that lets onActivityResult recognise the contact picker's reply.
     */
    public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 3729;
    /**
     * Alarm stream volume saved before the max-volume preview raises it, and written back by
     * releaseMediaPlayer; 3 is only the value used if no preview has saved one yet.
     */
    private int originalVolume = 3;
    /**
     * Chooses the preview path in createMediaPlayerForItem: false uses MediaPlayer.create on the
     * default stream, true plays on the alarm stream at its maximum volume.
     */
    private Boolean shouldUseMaxVolume = false;
    private MediaPlayer mediaPlayer;
    private ImageButton playButton = null;
    private ProgressBar progressBar = null;
    /**
     * Duration and position in milliseconds from the last poll, shared by UpdateTime and
     * updateProgressOfProgressBar.
     */
    private int maxTime;
    private int curTime;
    /**
     * Built with the constructing thread's looper, which for an activity field is the main thread,
     * so runnables posted here may touch views.
     */
    private Handler handler = new Handler();

    /**
     * Polling loop that keeps the progress bar in step with playback. While playing, it
     * repositions the bar and reposts itself 100 ms later. Once playback has paused or finished,
     * it resets the item's status, redraws the player view and does not repost, which ends the
     * loop.
     */
    Runnable UpdateTime = new Runnable() {
        @Override
        public void run() {

            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                maxTime = mediaPlayer.getDuration();
                curTime = mediaPlayer.getCurrentPosition();
                // Scales the played fraction to the bar's range, e.g. 1500 ms of 3000 ms with a
                // max of 100 gives 0.5 × 100 = 50; the float cast keeps the fraction from
                // truncating to 0 as integer division would.
                int progress = (int) (((float) curTime / maxTime) * progressBar.getMax());
                progressBar.setProgress(progress);
                handler.postDelayed(this, 100);
            } else {
                mItem.resetStatus();
                updatePlayerView();
            }
        }
    };

    /**
     * Selects which MediaStore type flag uriForRingtoneManager sets on the inserted row.
     */
    enum RingtoneType {
        RINGTONE,
        NOTIFICATION,
        ALARM
    }

    /**
     * Action keys passed to performActionWithDialog; both switches there compare against these
     * strings, so they must stay distinct constants.
     */
    class MyActions {
        public static final String standard = "standard";
        public static final String notification = "notification";
        public static final String alarm = "alarm";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Any failure while reading the extra or searching the list leaves mItem null, which hides
        // the content layout below instead of ending the activity.
        try {
            String itemId = getIntent().getStringExtra(ARG_ITEM_ID);
            this.mItem = findItemForID(itemId);
        } catch (Exception exception) {
        }
        this.setTitle(getString(R.string.app_name));

        playButton = findViewById(R.id.playButton);
        progressBar = findViewById(R.id.playProgressBar);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playButtonClicked(v);
            }
        });

        // Starts the download when the file isn't on disk yet; the action buttons below refuse to
        // act while getFilePath is null, and the broadcast receiver redraws the player once the
        // download completes.
        if (mItem != null) {
            if(!mItem.isFileDownloaded())
                mItem.download();

            TextView textView = findViewById(R.id.ringtone_name_textview);
            textView.setText(mItem.getName());
            // Resets the item's player state before updatePlayerView copies it into the views.
            mItem.resetStatus();
            updatePlayerView();
            findViewById(R.id.contentLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.contentLayout).setVisibility(View.GONE);
        }

        // Buttons are wired only for a found item, since every listener dereferences mItem.
        if (mItem != null) {
            setupButtonActions();
        }

        AdView adBanner = findViewById(R.id.admobBannerView);
        // Builds a banner ad request that names a test device and loads it into the layout's
        // banner view.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        adBanner.loadAd(adRequest);
        
        // Listens on the application-wide local broadcast manager for download completions;
        // onDestroy unregisters this same receiver instance through the same manager.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(mMessageReceiver,
                new IntentFilter("DOWNLOAD_COMPLETE_NOTIFICATION"));
    }

    @Override
    public void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(mMessageReceiver);
        releaseMediaPlayer();
        super.onDestroy();
    }


        /**
         * Refreshes the player view when the finished download belongs to the shown item. The
         * reference comparison works because findItemForID returns the same list object that mItem
         * was set from.
         */
        private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String itemId = intent.getStringExtra("DOWNLOADED_ITEM_ID_KEY");
            Item item = findItemForID(itemId);
            if (item == mItem) {
                updatePlayerView();
            }
        }
    };

    /**
     * Linear search of MainActivity's list that skips entries which aren't Item; returns the first
     * item with an equal ID, or null when none matches or the list is empty.
     */
    Item findItemForID(String itemId) {
        for (Object item : MainActivity.getInstance().mRecyclerViewItems) {
            if (item instanceof Item) {
                Item itemCastedAfterVerification = (Item) item;
                if (itemCastedAfterVerification.getId().equals(itemId))
                    return itemCastedAfterVerification;
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation rebuilds the parent intent with CLEAR_TOP and SINGLE_TOP, so an existing
        // parent instance is brought forward rather than a new one stacked on top.
        if (item.getItemId() == android.R.id.home) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each install button shows a download-in-progress toast while the file path is null, and
     * otherwise forwards its action key to performActionWithDialog.
     */
    private void setupButtonActions() {
        final Button standardButton = this.findViewById(R.id.standardButton);
        standardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mItem.getFilePath() == null)
                    Toast.makeText(DetailActivity.this, getString(R.string.download_in_progress), Toast.LENGTH_SHORT).show();
                else {
                    DetailActivity.this.performActionWithDialog(MyActions.standard);
                }
            }
        });

        final Button contactButton = this.findViewById(R.id.contactButton);
        contactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mItem.getFilePath() == null)
                    Toast.makeText(DetailActivity.this, getString(R.string.download_in_progress), Toast.LENGTH_SHORT).show();
                else {
                    // The picker opens only when the contact permission check passes; its reply is
                    // handled in onActivityResult under CONTACT_CHOOSER_ACTIVITY_CODE.
                    if (MyApplication.getInstance().hasContactPermission(DetailActivity.this)) {
                        Intent intentContact = new Intent(Intent.ACTION_PICK);
                        intentContact.setType(ContactsContract.Contacts.CONTENT_TYPE);
                        startActivityForResult(intentContact, CONTACT_CHOOSER_ACTIVITY_CODE);
                    }
                }
            }
        });


        final Button notificationButton = this.findViewById(R.id.notificationButton);
        notificationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mItem.getFilePath() == null)
                    Toast.makeText(DetailActivity.this, getString(R.string.download_in_progress), Toast.LENGTH_SHORT).show();
                else {
                    DetailActivity.this.performActionWithDialog(MyActions.notification);
                }
            }
        });

        final Button alarmButton = this.findViewById(R.id.alarmButton);
        alarmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mItem.getFilePath() == null)
                    Toast.makeText(DetailActivity.this, getString(R.string.download_in_progress), Toast.LENGTH_SHORT).show();
                else {
                    DetailActivity.this.performActionWithDialog(MyActions.alarm);
                }
            }
        });

        final Button shareButton = this.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final File sourceAudioFile = mItem.getFilePath();
                if (sourceAudioFile == null) {
                    Toast.makeText(DetailActivity.this, getString(R.string.download_in_progress), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // Describes the file for MediaStore: its path, the item name as title, the MP3
                    // MIME type, its byte size and the app name as artist.
                    final ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, sourceAudioFile.getAbsolutePath());
                    values.put(MediaStore.MediaColumns.TITLE, mItem.getName());
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                    values.put(MediaStore.MediaColumns.SIZE, sourceAudioFile.length());
                    values.put(MediaStore.MediaColumns.ARTIST, getString(R.string.app_name));

                    Uri uriForCurrentOptions = MediaStore.Audio.Media.getContentUriForPath(sourceAudioFile.getAbsolutePath());
                    // Deletes any row with the same file path before inserting, so repeated shares
                    // don't leave several rows for one file.
                    getContentResolver().delete(uriForCurrentOptions, MediaStore.MediaColumns.DATA + "=?", new String[]{sourceAudioFile.getAbsolutePath()});
                    // The chooser receives the content URI returned by insert as EXTRA_STREAM; if
                    // any step in this block throws, the error toast is shown instead.
                    Uri uri = MyApplication.getInstance().getContentResolver().insert(uriForCurrentOptions, values);

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("audio/mp3");
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(sharingIntent, "Share Ringtone"));
                } catch (Exception e) {
                    Toast.makeText(DetailActivity.this, "Share Failed with Error: \n" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

        });
    }


    /**
     * Proceeds only when both the settings-write and external-storage permission checks pass;
     * otherwise nothing is shown. The first switch picks the dialog text and the confirm listener
     * switches on the same key to call the matching setter, so a new action needs a case in both.
     */
    public void performActionWithDialog(final String action) {
        if (MyApplication.getInstance().hasSettingsPermission(DetailActivity.this)) {
            if (MyApplication.getInstance().hasExternalStoragePermission(DetailActivity.this)) {

                String dialogTitle = "";
                String dialogMessage = "";
                switch (action) {
                    case MyActions.alarm:
                        dialogTitle = getString(R.string.Setting_Alarm_Ringtone);
                        dialogMessage = getString(R.string.Alarm_Ringtone_Description_Setting);
                        break;
                    case MyActions.notification:
                        dialogTitle = getString(R.string.Setting_Notification_Ringtone);
                        dialogMessage = getString(R.string.Notification_Ringtone_Description_Setting);
                        break;
                    case MyActions.standard:
                        dialogTitle = getString(R.string.Setting_Default_Ringtone);
                        dialogMessage = getString(R.string.Default_Ringtone_Description_Setting);
                        break;
                    // An unknown key shows no dialog.
                    default:
                        return;
                }

                new AlertDialog.Builder(DetailActivity.this)
                        .setTitle(dialogTitle)
                        .setMessage(dialogMessage)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (action) {
                                    case MyActions.alarm:
                                        DetailActivity.this.setAsAlarmRingtone();
                                        break;
                                    case MyActions.notification:
                                        DetailActivity.this.setAsNotificationRingtone();
                                        break;
                                    case MyActions.standard:
                                        DetailActivity.this.setAsStandardRingtone();
                                        break;
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            // No only dismisses the dialog.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }


    /**
     * Registers the file as a ringtone row and makes that URI the system default ringtone; any
     * exception from registration or the settings write is reported in a long toast.
     */
    public void setAsStandardRingtone() {
        // setting as standard ringtone
        try {
            Uri standardRingtoneUri = uriForRingtoneManager(RingtoneType.RINGTONE);
            RingtoneManager.setActualDefaultRingtoneUri(MyApplication.getInstance(), RingtoneManager.TYPE_RINGTONE, standardRingtoneUri);
            Toast.makeText(DetailActivity.this, "Standard Ringtone Set - OK", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Standard Ringtone Setting Failed: \n" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as setAsStandardRingtone, using the notification flag and the notification
     * ringtone type.
     */
    public void setAsNotificationRingtone() {
        // setting as notification ringtone
        try {
            Uri notificationRingtoneUri = uriForRingtoneManager(RingtoneType.NOTIFICATION);
            RingtoneManager.setActualDefaultRingtoneUri(MyApplication.getInstance(), RingtoneManager.TYPE_NOTIFICATION, notificationRingtoneUri);
            Toast.makeText(DetailActivity.this, "Notification Ringtone Set - OK", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Notification Ringtone Setting Failed: \n" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as setAsStandardRingtone, using the alarm flag and the alarm ringtone type.
     */
    public void setAsAlarmRingtone() {
        // setting as alarm ringtone
        try {
            Uri alarmRingtoneUri = uriForRingtoneManager(RingtoneType.ALARM);
            RingtoneManager.setActualDefaultRingtoneUri(MyApplication.getInstance(), RingtoneManager.TYPE_ALARM, alarmRingtoneUri);
            Toast.makeText(DetailActivity.this, "Alarm Ringtone Set - OK", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Alarm Ringtone Setting Failed: \n" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Inserts a MediaStore row for the item's file with exactly one of the ringtone, notification
     * and alarm flags true, chosen by type, and IS_MUSIC false, then returns the row's content
     * URI. For example, ALARM gives IS_RINGTONE false, IS_NOTIFICATION false and IS_ALARM true.
     * Callers check that getFilePath is non-null first, because the file is used here without a
     * check.
     */
    Uri uriForRingtoneManager(RingtoneType type) {
        Boolean isRingtone = false;
        Boolean isNotification = false;
        Boolean isAlarm = false;
        switch (type) {
            case RINGTONE:
                isRingtone = true;
                break;
            case NOTIFICATION:
                isNotification = true;
                break;
            case ALARM:
                isAlarm = true;
                break;
        }
        File sourceAudioFile = mItem.getFilePath();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sourceAudioFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, mItem.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.MediaColumns.SIZE, sourceAudioFile.length());
        values.put(MediaStore.MediaColumns.ARTIST, getString(R.string.app_name));

        values.put(MediaStore.Audio.Media.IS_RINGTONE, isRingtone);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, isNotification);
        values.put(MediaStore.Audio.Media.IS_ALARM, isAlarm);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // Content URI of the volume that holds the path. The old row for the same path is deleted
        // first, so the new flags replace the earlier ones instead of adding a second row.
        Uri uriForCurrentOptions = MediaStore.Audio.Media.getContentUriForPath(sourceAudioFile.getAbsolutePath());
        getContentResolver().delete(uriForCurrentOptions, MediaStore.MediaColumns.DATA + "=?", new String[]{sourceAudioFile.getAbsolutePath()});
        return MyApplication.getInstance().getContentResolver().insert(uriForCurrentOptions, values);
    }



    /**
     * Copies the item's player state into the views; callers change that state first, so this must
     * run after each change.
     */
    private void updatePlayerView() {
        progressBar.setVisibility(mItem.progressBarVisibility);
        playButton.setImageResource(mItem.buttonImageDrawable);
    }


    /**
     * Ignores clicks until the file exists. The first click creates and starts a player; later
     * clicks pause a playing one or restart a paused one from the beginning, so playing again
     * after a pause does not resume.
     */
    private void playButtonClicked(View view) {
        if (!mItem.isFileDownloaded()) {
            return;
        }
        if (mediaPlayer == null) {
            createMediaPlayerForItem(mItem);
        } else {
            if (mediaPlayer.isPlaying()) {
                pauseMediaplayerForItem(mItem);
            } else {
                restartMediaplayerForItem(mItem);
            }
        }

        // Redraws and restarts polling after every state change; updateProgressOfProgressBar
        // returns at once if creation left no player.
        updatePlayerView();
        updateProgressOfProgressBar();

    }

    /**
     * Pausing keeps the player allocated, so the next click takes the restart path.
     */
    private void pauseMediaplayerForItem(Item item) {
        mediaPlayer.pause();
        item.progress = 0;
        item.progressBarVisibility = View.GONE;
        item.buttonImageDrawable = R.drawable.play;
    }

    private void restartMediaplayerForItem(Item item) {
        // Seeking to 0 makes play-after-pause start the clip over.
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
        item.progress = 0;
        item.progressBarVisibility = View.VISIBLE;
        item.buttonImageDrawable = R.drawable.pause;
    }

    /**
     * Releases the previous player first, so only one exists at a time. Both creation paths read
     * the file from the application cache directory under the item's filename.
     */
    private void createMediaPlayerForItem(Item item) {
        //first we need to release mediaPlayer
        releaseMediaPlayer();
        String fileName = item.getFilename();
        File cacheDir = MyApplication.getInstance().cacheDir;
        File mp3file_temp = new File(cacheDir + "/" + fileName);

        if (!shouldUseMaxVolume) {
            // MediaPlayer.create prepares synchronously and returns null when the file can't be
            // played.
            mediaPlayer = MediaPlayer.create(MyApplication.getInstance(), Uri.parse(mp3file_temp.toString()));
        } else {
            // Saves the alarm stream's current volume in originalVolume before raising it to the
            // maximum; releaseMediaPlayer restores it, including on the failure path below. The
            // stream type must be set before setDataSource and prepare.
            AudioManager audioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
            int maxVolumeValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolumeValue, 0);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            try {
                mediaPlayer.setDataSource(MyApplication.getInstance(), Uri.parse(mp3file_temp.toString()));
                mediaPlayer.prepare();
            } catch (Exception ex) {
                ex.printStackTrace();
                // An unreadable file leaves an unprepared player, which can neither seek nor start.
                releaseMediaPlayer();
            }
        }

        // Either creation path leaves no player when the file can't be read.
        if (mediaPlayer == null) {
            return;
        }
        // A prepared player always starts from position 0.
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
        item.progress = 0;
        item.progressBarVisibility = View.VISIBLE;
        item.buttonImageDrawable = R.drawable.pause;
    }

    /**
     * Does nothing when no player exists, so the calls from onDestroy and createMediaPlayerForItem
     * may overlap. The volume is restored only while a player exists and max-volume mode is on.
     */
    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            if (shouldUseMaxVolume) {
                AudioManager audioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
            }
        }
    }

    /**
     * Puts the bar on a 0–100 scale and draws the current position once, then posts UpdateTime,
     * which keeps updating until playback stops.
     */
    public void updateProgressOfProgressBar() {
        if (mediaPlayer == null) {
            return;
        }
        progressBar.setMax(100);
        maxTime = mediaPlayer.getDuration();
        curTime = mediaPlayer.getCurrentPosition();
        int progress = (int) (((float) curTime / maxTime) * progressBar.getMax());
        progressBar.setProgress(progress);
        handler.post(UpdateTime);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a successful contact-picker reply; cancellations and other request codes
        // get only the superclass handling.
        if (requestCode == CONTACT_CHOOSER_ACTIVITY_CODE && resultCode == RESULT_OK) {
            try {
                Uri contactData = data.getData();
                String contactIdString = contactData.getLastPathSegment();
                String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER};
                // Reads the ID and display name from the first cursor row, then rebuilds the
                // contact's URI under Contacts.CONTENT_URI to use in the update.
                Cursor c = getContentResolver().query(contactData, projection, null, null, null);
                c.moveToFirst();
                String contactId = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                String contactNameString = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                Uri myContactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
                c.close();

                ContentValues values = new ContentValues();
                // CUSTOM_RINGTONE receives a file URI string of the downloaded file, not a
                // MediaStore content URI as the other actions use.
                String ringtoneLocation = Uri.fromFile(mItem.getFilePath()).toString();

                values.put(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, contactIdString);
                values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtoneLocation);
                // If any step here throws, for example on a null cursor or file path, its message
                // is shown in a long toast.
                getContentResolver().update(myContactUri, values, null, null);
                Toast.makeText(this, "Ringtone assigned to: " + contactNameString, Toast.LENGTH_SHORT).show();


            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }


}
