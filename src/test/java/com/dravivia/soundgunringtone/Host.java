package com.dravivia.soundgunringtone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.RingtoneServer;

/**
 * The host's part, as a phone and the ringtone server would play it: the server stand-in, media
 * the host's player knows, the launcher, and the main looper's time.
 */
public class Host {
    private static RingtoneServer server;
    /**
     * The media player the app created last.
     */
    public static MediaPlayer lastPlayer;

    public static ActivityController<MainActivity> launchMain(String action) {
        startServer();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            lastPlayer = player;
            // A phone's player throws when it is used in a state that doesn't allow the call.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
        Intent intent = new Intent(action);
        if (Intent.ACTION_MAIN.equals(action)) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Makes the host's player refuse the file, as a phone's does with one that isn't audio.
     */
    public static void makeUnreadable(File file) {
        ShadowMediaPlayer.addException(DataSource.toDataSource(MyApplication.getInstance(), Uri.parse(file.toString())), new IOException("not audio"));
    }

    public static synchronized void startServer() {
        if (server == null) {
            try {
                int port = URI.create(MyApplication.getInstance().getString(R.string.server_base_url)).getPort();
                server = new RingtoneServer(port, new File("stubs/tones"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs the main looper until every item's file has arrived.
     */
    public static void awaitDownloads(final MainActivity activity) throws InterruptedException {
        await(() -> {
            for (Object item : activity.mRecyclerViewItems) {
                if (!((Item) item).isFileDownloaded()) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Runs the main looper until the condition holds, ten seconds at most.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited ten seconds in vain");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Lets a few milliseconds of the main looper's time pass, enough for a layout pass.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Grants the app's runtime permissions, as the user does when asked.
     */
    public static void grantPermissions() {
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Grants or denies the app the right to write system settings, as the system's settings
     * screen does.
     */
    public static void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = MyApplication.getInstance().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                MyApplication.getInstance().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The media store's rows for the file.
     */
    public static Cursor mediaRows(File file) {
        return MyApplication.getInstance().getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
                null, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
    }

    public static View row(MainActivity activity, int position) {
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }
}
