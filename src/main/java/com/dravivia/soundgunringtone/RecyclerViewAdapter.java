/*
 * Shows a list of Item objects as rows with a title, filename, play button and progress bar, and
 * plays one item's cached audio at a time through a single shared MediaPlayer. A tap on a play
 * button goes to buttonClicked, which creates, pauses or restarts the player, sets the status
 * fields of the tapped and previously tapped items, and asks RecyclerView to rebind those rows.
 * onBindViewHolder reads those fields back to show the bar and button image, and the UpdateTime
 * runnable polls the player every 100 ms to move the shown bar until playback stops. When another
 * app started the activity to pick a ringtone, each row also gets a select button that registers
 * the file in MediaStore and returns its URI as the activity result; otherwise tapping a row opens
 * DetailActivity unless an interstitial is shown.
 */
package com.dravivia.soundgunringtone;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

/**
 * An class to map a list to UI components
 */
class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int ITEM_VIEW_TYPE = 0;
    private final Context mContext;
    private final List<Object> mRecyclerViewItems;
    /**
     * Alarm stream volume saved just before it is raised to maximum, and written back by
     * releaseMediaPlayer; it stays 1 until the first max-volume player is created.
     */
    private int originalVolume = 1;
    /**
     * Picks the player creation path in createMediaPlayerForItem and decides whether
     * releaseMediaPlayer restores the alarm volume.
     */
    private Boolean shouldUseMaxVolume = true;
    /**
     * Static, so it is shared by every adapter instance; holds the item whose button was last
     * tapped, used to tell a repeat tap from a switch and to reset that row when playback stops.
     */
    private static Item prevToneItemClicked;
    /**
     * The only player; null before the first play and after release.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Assigned only in onBindViewHolder, to the bar of the row bound as playing; the progress loop
     * does nothing while it is null.
     */
    private ProgressBar currProgressBar=null;
    /**
     * Created on the constructing thread's Looper, so UpdateTime runs on that thread and may touch
     * views.
     */
    private Handler handler = new Handler();
    private int curTime;
    private int maxTime;

    // Refreshes the current progress bar every 100 ms while playing
    Runnable UpdateTime = new Runnable() {
        // Each pass scales position by duration to the bar's range, e.g. 1500 ms of 3000 ms with
        // max 100 gives 50, then reposts itself; once the player is paused, finished or released
        // it resets the last tapped item, rebinds its row and does not repost, which ends the
        // loop.
        public void run() {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    maxTime = mediaPlayer.getDuration();
                    curTime = mediaPlayer.getCurrentPosition();
                    int progress = (int) (((float) curTime / maxTime) * currProgressBar.getMax());
                    currProgressBar.setProgress(progress);
                    handler.postDelayed(this, 100);
                } else {
                    prevToneItemClicked.resetStatus();
                    notifyItemChanged(prevToneItemClicked.positionInList);
                }
        }
    };

    /**
     * The list is kept as given, not copied; every element must be an Item because
     * onBindViewHolder casts it.
     */
    public RecyclerViewAdapter(Context mContext, List<Object> mRecyclerViewItems) {
        this.mContext = mContext;
        this.mRecyclerViewItems = mRecyclerViewItems;
    }
    @Override
    public int getItemViewType(int position) {
        // Just 1 type support
        return ITEM_VIEW_TYPE;
    }
    @Override
    public int getItemCount() {
        return mRecyclerViewItems.size();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int positionInList) {
           ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            final Item item = (Item) mRecyclerViewItems.get(positionInList);

            // Recorded so click handling and the progress loop can rebind this row through
            // notifyItemChanged; it is the position as of the latest bind.
            item.positionInList = positionInList;

            // A missing file starts a download but the row still binds; the play and select
            // buttons show a toast instead of acting until the file is there.
            if (!item.isFileDownloaded()){
                item.download();
            }


            final String name = item.getName();
            String filename = item.getFilename();
            itemViewHolder.title.setText(name);
            itemViewHolder.description.setText(filename);


            // VISIBLE is set only by createMediaPlayerForItem and restartMediaplayerForItem, so it
            // marks the item that is playing.
            if(item.progressBarVisibility==View.VISIBLE){
                // On the list's first play the tap finds no bar yet, so the loop starts here.
                boolean loopNotStarted = currProgressBar == null;
                currProgressBar=itemViewHolder.progressBar;
                if (loopNotStarted) {
                    updateProgressOfCurrentProgressBar();
                }
            }
            else{
                // A recycled holder may still show another item's playing state, so non-playing
                // items are reset before their fields are applied.
                item.resetStatus();
            }
            itemViewHolder.progressBar .setVisibility(item.progressBarVisibility);
            // The item travels on the button's tag, so buttonClicked reads it from the view
            // instead of a captured position.
            itemViewHolder.playButton.setTag(item);
            itemViewHolder.playButton.setImageResource(item.buttonImageDrawable );
            itemViewHolder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonClicked(v);
                }
            });

            if(MainActivity.amICalledFromExternalApps ) {
                itemViewHolder.selectRingToneButton.setVisibility(View.VISIBLE);
                itemViewHolder.selectRingToneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Registering a file that is still downloading would give MediaStore a
                        // missing or partial file, so the tap is refused.
                        if(item.isFileDownloaded()==false){
                            Toast.makeText(MyApplication.getInstance(), " Downloading...\n Please Select Another", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(MyApplication.getInstance().hasAllRequiredPermissions(MainActivity.getInstance())== false){
                            Toast.makeText(MyApplication.getInstance(), "Permissions Error...\n Please grant all required permissions", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        File filePath = item.getFilePath();// create an abstract file path
                        ContentValues values = new ContentValues();
                        // getContentUriForPath below chooses the internal or external audio table
                        // from this same absolute path.
                        values.put(MediaStore.MediaColumns.DATA, filePath.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.TITLE, item.getName());
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

                        values.put(MediaStore.MediaColumns.SIZE, filePath.length());

                        values.put(MediaStore.Audio.Media.ARTIST, MyApplication.getInstance().getString(R.string.app_name));
                        // Marks the sound as usable for ringtone, notification and alarm pickers
                        // while keeping it out of music listings.
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                        values.put(MediaStore.Audio.Media.IS_ALARM, true);
                        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                        Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePath.getAbsolutePath());
                        Uri newUri = MyApplication.getInstance().getContentResolver().insert(uri, values);
                        Intent intent = new Intent();
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, newUri);
                        // The inserted URI goes back to the calling app under the ringtone
                        // picker's extra key.
                        MainActivity.activityCalledFromExternalApps.setResult(Activity.RESULT_OK, intent);
                        // Cleared before finishing so later binds give rows the detail-opening
                        // click instead of the select button.
                        MainActivity.amICalledFromExternalApps =false;
                        MainActivity.activityCalledFromExternalApps.finish();
                    }
                });
            }
            else{
                itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When the interstitial is shown, this tap is used up by it and the detail
                        // screen is not opened.
                        if (MainActivity.getInstance().showInterstitialIfNecessary()== true){
                            // interstitial shown, do not open details here
                        }
                        else{
                            Intent intent = new Intent( MainActivity.getInstance(), DetailActivity.class);
                            intent.putExtra(DetailActivity.ARG_ITEM_ID, item.getId());
                            MainActivity.getInstance().startActivity(intent);
                        }
                    }
                });
            }
    }
    /**
     * Trace: the first tap on A sets prev to A, creates a player and rebinds A. Tapping A again
     * pauses it if playing, or replays it from the start if not. Tapping B while A plays pauses A,
     * creates B's player, resets A, rebinds both rows and makes B the previous item.
     */
    private void buttonClicked(View view) {
        Item selectedItem = (Item) view.getTag();
        if (selectedItem.isFileDownloaded() == false){
            Toast.makeText(MyApplication.getInstance(), "Downloading Please Wait...", Toast.LENGTH_SHORT).show();
            return;
        }

        // With no earlier tap, the tapped item counts as the same item, so only its own row is
        // rebound.
        if (prevToneItemClicked == null) {
            prevToneItemClicked = selectedItem;
        }

        Boolean isSameItem=  selectedItem.equals( prevToneItemClicked);

        if (mediaPlayer == null) {
            createMediaPlayerForItem(selectedItem);
        } else {
            if (isSameItem == true) {
                if (mediaPlayer.isPlaying() == true) {
                    pauseMediaplayerForItem(selectedItem);
                } else {
                    restartMediaplayerForItem(selectedItem);
                }
            } else {
                if (mediaPlayer.isPlaying() == true ){
                    if (prevToneItemClicked != null) {
                        pauseMediaplayerForItem(prevToneItemClicked);
                    }
                }
                // createMediaPlayerForItem releases A's player first, so the pause above matters
                // only for A's status fields.
                createMediaPlayerForItem(selectedItem);
            }
        }

        if(prevToneItemClicked==null){
            prevToneItemClicked = selectedItem;
            isSameItem = true;
        }

         if (isSameItem == true) {
            updateItemAtPosition(selectedItem.positionInList);
        } else {
             prevToneItemClicked.resetStatus();
             // Reset prev state it is not clicked
             updateItemAtPosition(prevToneItemClicked.positionInList);
             updateItemAtPosition(selectedItem.positionInList);
             prevToneItemClicked = selectedItem;
         }

        // Returns at once if no playing bar has been bound yet; the bind that shows the bar then
        // starts the loop through loopNotStarted.
        updateProgressOfCurrentProgressBar();
    }

    public void updateItemAtPosition(int position){
            notifyItemChanged(position);
    }

    /**
     * Only the item's fields change here; the caller rebinds the row so the bar hides and the play
     * icon returns.
     */
    private void pauseMediaplayerForItem(Item selectedItem) {
        mediaPlayer.pause();
        selectedItem.progress = 0;
        selectedItem.progressBarVisibility = View.GONE;
        selectedItem.buttonImageDrawable = R.drawable.play;
    }
    /**
     * Replays from the start rather than resuming where the pause left off.
     */
    private void restartMediaplayerForItem(Item selectedItem) {
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
        selectedItem.progress = 0;
        selectedItem.progressBarVisibility = View.VISIBLE;
        selectedItem.buttonImageDrawable = R.drawable.pause;
    }

    private void createMediaPlayerForItem(Item selectedItem) {
        // Releasing first keeps a single player and puts back any alarm volume raised by the old
        // one.
        releaseMediaPlayer();
        String filename = selectedItem.getFilename();
        File baseFolder = MyApplication.getInstance().cacheDir;
        File file = new File(baseFolder + "/" + filename);
        if  (shouldUseMaxVolume== false ) {
            // Below code sets the volume of media player to the one set by the phone
            mediaPlayer = MediaPlayer.create(MyApplication.getInstance(), Uri.parse(file.toString()));
        } else {
            // Play on the alarm stream at its maximum volume
            AudioManager audioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // Example: original 3 and max 7 raises the alarm stream to 7 for playback and restores
            // 3 on release; flag 0 shows no volume UI.
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, max, 0 );
            mediaPlayer = new MediaPlayer();
            // The stream type must be set before prepare to take effect.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            try {
                mediaPlayer.setDataSource(MyApplication.getInstance(), Uri.parse(file.toString()));
                mediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                // An unreadable file leaves an unprepared player, which can neither seek nor start.
                releaseMediaPlayer();
            }
        }
        // On failure the item's fields stay unchanged, so its row keeps its current look.
        if (mediaPlayer == null) {
            return;
        }
        // Runs for both creation paths once a player is prepared, so every new player starts at
        // the beginning.
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
        selectedItem.progress = 0;
        selectedItem.progressBarVisibility = View.VISIBLE;
        selectedItem.buttonImageDrawable = R.drawable.pause;

    }

    /**
     * Public so the host can stop playback and restore volume.
     */
    public void releaseMediaPlayer(){
        // Volume is restored only with max volume on and a player whose playback raised it.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            if (shouldUseMaxVolume== true) {
                AudioManager audioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
            }
        }

    }

    public void updateProgressOfCurrentProgressBar(){
        if (currProgressBar == null || mediaPlayer == null){
            return;
        }
        // A range of 100 makes the progress value a percentage of the duration.
        currProgressBar.setMax(100);
        maxTime = mediaPlayer.getDuration();
        curTime = mediaPlayer.getCurrentPosition();

            int progress = (int) (((float) curTime / maxTime) * currProgressBar.getMax());
            currProgressBar.setProgress(progress);
            // post rather than postDelayed runs the first UpdateTime pass on the next loop turn.
            handler.post(UpdateTime);

    }

    /**
     * Looks up the row's views once so each bind reuses them.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView title, description;
        private ImageButton playButton;
        private ProgressBar progressBar;
        private Button selectRingToneButton;

        ItemViewHolder(View itemView) {
            super(itemView);
            playButton =  itemView.findViewById(R.id.playButton);
            title = itemView.findViewById(R.id.tvTitle);
            description = itemView.findViewById(R.id.tvDescription);
            progressBar=itemView.findViewById(R.id.playProgressBar);
            selectRingToneButton=itemView.findViewById(R.id.selectRingtoneButton);
        }
    }
}
