/*
 * Builds the ringtone list from two parallel string arrays, one Item per entry, and hands it to a
 * RecyclerViewAdapter in a vertical LinearLayoutManager. On creation it records in static fields
 * whether it was launched with the ringtone-picker action, so code without a reference to it can
 * tell. It loads one interstitial ad at start and shows it when asked. On destroy it has the
 * adapter release its media player.
 */
package com.dravivia.soundgunringtone;

import android.app.Activity;
import android.media.RingtoneManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

/**
 * The ringtone list. Started by the launcher, or by another app as its ringtone picker.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate to the latest created instance and not cleared in this class.
     */
    private static MainActivity instance;
    /**
     * True while another app has launched this activity to pick a sound.
     */
    public static boolean amICalledFromExternalApps = false;
    /**
     * Holds this activity only after a picker launch, otherwise null; it is rewritten on each
     * onCreate.
     */
    public static Activity activityCalledFromExternalApps;

    /**
     * Typed as Object, but every entry built here is an Item, and callers cast it back.
     */
    public List<Object> mRecyclerViewItems = new ArrayList<>();
    private RecyclerViewAdapter adapter;
    private InterstitialAd interstitialAd;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        amICalledFromExternalApps = RingtoneManager.ACTION_RINGTONE_PICKER.equals(getIntent().getAction());
        activityCalledFromExternalApps = amICalledFromExternalApps ? this : null;
        setContentView(R.layout.activity_main);

        String[] names = getResources().getStringArray(R.array.ringtone_names);
        String[] filenames = getResources().getStringArray(R.array.ringtone_filenames);
        // The loop runs over names.length, so filenames needs at least as many entries or the
        // index throws.
        for (int i = 0; i < names.length; i++) {
            // The file name doubles as the id, so the download broadcast for this row carries its
            // file name.
            mRecyclerViewItems.add(new Item(filenames[i], names[i], filenames[i]));
        }

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerViewAdapter(this, mRecyclerViewItems);
        recyclerView.setAdapter(adapter);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the interstitial when one has loaded, and tells whether it did.
     */
    public boolean showInterstitialIfNecessary() {
        // Nothing is shown, and false is returned, until the ad request started in onCreate has
        // loaded.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // The adapter's player is released before the superclass tears the activity down.
        adapter.releaseMediaPlayer();
        super.onDestroy();
    }
}
