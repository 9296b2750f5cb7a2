/*
 * Models one ringtone: an id, a display name and a file name, plus public display state that the
 * screens read and write. The only record of a finished download is the file itself in the
 * application's cacheDir, which getFilePath and isFileDownloaded check afresh on each call.
 * download starts at most one fetch per item at a time on a worker thread. The fetch writes to a
 * ".part" file, renames it to the final name on success, and then broadcasts the item's id locally
 * so open screens can refresh.
 */
package com.dravivia.soundgunringtone;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One ringtone of the list: its file on the ringtone server, the downloaded copy in
 * MyApplication's cacheDir, and the display state of its player.
 */
public class Item {
    private final String id;
    private final String name;
    private final String filename;
    /**
     * Guarded by the item's monitor: download reads and sets it, and the worker clears it under
     * the same lock.
     */
    private boolean downloading = false;

    /**
     * Screens write these fields freely; resetStatus puts the first three back to their starting
     * values, while positionInList is left alone.
     */
    public int progress = 0;
    public int progressBarVisibility = View.GONE;
    public int buttonImageDrawable = R.drawable.play;
    public int positionInList;

    public Item(String id, String name, String filename) {
        this.id = id;
        this.name = name;
        this.filename = filename;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * The downloaded file, or null while it is not there.
     */
    public File getFilePath() {
        // The File is built and checked on each call, so deleting it on disk makes the item count
        // as not downloaded at once. A file still arriving exists only under its ".part" name and
        // so stays invisible here.
        File file = new File(MyApplication.getInstance().cacheDir, filename);
        return file.exists() ? file : null;
    }

    public boolean isFileDownloaded() {
        return getFilePath() != null;
    }

    public void resetStatus() {
        progress = 0;
        progressBarVisibility = View.GONE;
        buttonImageDrawable = R.drawable.play;
    }

    /**
     * Fetches the file from the ringtone server on a background thread. Only a whole file is
     * moved into place, and then DOWNLOAD_COMPLETE_NOTIFICATION is sent with this item's id.
     */
    public synchronized void download() {
        // A second call while a fetch is running returns without starting another thread.
        if (downloading) {
            return;
        }
        downloading = true;
        // The file name is appended to server_base_url with no separator added.
        final String address = MyApplication.getInstance().getString(R.string.server_base_url) + filename;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloaded = fetch(address);
                // The flag is cleared whether or not the fetch succeeded, so a later download call
                // can try again.
                synchronized (Item.this) {
                    downloading = false;
                }
                if (downloaded) {
                    // The broadcast is sent from the worker thread, and only after a successful
                    // rename; a failed fetch sends nothing.
                    Intent intent = new Intent("DOWNLOAD_COMPLETE_NOTIFICATION");
                    intent.putExtra("DOWNLOADED_ITEM_ID_KEY", id);
                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
                }
            }
        }).start();
    }

    private boolean fetch(String address) {
        File cacheDir = MyApplication.getInstance().cacheDir;
        // Bytes land under filename plus ".part", so the final name only ever names a complete
        // file.
        File partFile = new File(cacheDir, filename + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Both streams close before disconnect runs. An HTTP error status makes getInputStream
            // throw an IOException, which the catch below turns into false.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                connection.disconnect();
            }
            // renameTo reports failure as false rather than throwing, and that result is what the
            // method returns.
            return partFile.renameTo(new File(cacheDir, filename));
        } catch (IOException e) {
            // This also runs when opening the connection failed before any part file existed; in
            // that case delete just returns false.
            partFile.delete();
            return false;
        }
    }
}
