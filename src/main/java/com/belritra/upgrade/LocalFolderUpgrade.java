package com.belritra.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.belritra.u2b.DataBaseManager;
import com.belritra.u2b.LibraryFileItem;
import com.belritra.u2b.MainActivity;
import com.belritra.u2b.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns the database name and the default save folder, brings an earlier version's database and
 * folder into the current ones, and lets the user pick another save folder.
 */
public class LocalFolderUpgrade {

    public interface UpdateLocationListener {
        void onResetLocation(String folder);
    }

    private static final String DB_NAME = "media_library.db";
    /** The database file name an earlier version used, in the same databases folder. */
    private static final String OLD_DB_NAME = "library.db";
    /** The save folder an earlier version used, directly under external storage. */
    private static final String OLD_VERSION_DIR = "LinkDownload";

    private static LocalFolderUpgrade sInstance;

    private Context mContext;
    private Activity mResumedActivity;
    private UpdateLocationListener mListener;

    public static synchronized LocalFolderUpgrade Instance() {
        if (sInstance == null) {
            sInstance = new LocalFolderUpgrade();
        }
        return sInstance;
    }

    public String getDbName() {
        return DB_NAME;
    }

    /**
     * The default save folder: external storage plus R.string.save_dir, ending with '/'.
     */
    public String getLocalDir() {
        String saveDir = getContext().getString(R.string.save_dir);
        return new File(Environment.getExternalStorageDirectory(), saveDir).getAbsolutePath() + "/";
    }

    /**
     * Renames an earlier version's database file to the current name when no current database
     * exists yet; DatebaseHelper.onUpgrade then brings its schema up to date when it is opened.
     */
    public void updateOldDatabaseToNew(Context ctx) {
        attach(ctx);
        File oldDb = ctx.getDatabasePath(OLD_DB_NAME);
        File newDb = ctx.getDatabasePath(DB_NAME);
        if (oldDb.exists() && !newDb.exists()) {
            oldDb.renameTo(newDb);
            File oldJournal = new File(oldDb.getPath() + "-journal");
            if (oldJournal.exists()) {
                oldJournal.renameTo(new File(newDb.getPath() + "-journal"));
            }
        }
    }

    /**
     * Moves the files of an earlier version's save folder into the current save folder.
     */
    public void updateOldVerFolderToNew(Context ctx) {
        attach(ctx);
        String current = LibraryFileItem.getLocalSaveDir();
        if (current == null) {
            current = getLocalDir();
        }
        File oldDir = new File(Environment.getExternalStorageDirectory(), OLD_VERSION_DIR);
        if (oldDir.isDirectory() && !oldDir.getAbsoluteFile().equals(new File(current).getAbsoluteFile())) {
            LibraryFileItem.moveDirectory(oldDir.getAbsolutePath(), current);
        }
    }

    /**
     * Shows a list of writable save folders; the chosen one becomes the current location.
     */
    public void setlectNewLocation() {
        final Activity activity = mResumedActivity != null ? mResumedActivity : MainActivity.Instance();
        if (activity == null) {
            return;
        }
        final String[] folders = writableFolders(activity).toArray(new String[0]);
        new AlertDialog.Builder(activity)
                .setTitle("Download location")
                .setItems(folders, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String folder = folders[which];
                        DataBaseManager.Instance(activity).updateCurLocation(folder);
                        LibraryFileItem.resetLocalSaveDir(activity, activity.getString(R.string.save_dir));
                        if (mListener != null) {
                            mListener.onResetLocation(folder);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Tells the user the app is up to date; a newer version is shown by the update screen.
     */
    public void showLastUpdateMessage(boolean hasNew, final Activity activity) {
        if (hasNew || activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, "It is the latest version.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The app's version name, or "" when it can't be read.
     */
    public String versionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public void setListener(UpdateLocationListener listener) {
        mListener = listener;
    }

    /**
     * The default folder and R.string.save_dir in each app folder on external storage, each
     * ending with '/', kept when its nearest existing folder is writable.
     */
    private List<String> writableFolders(Context ctx) {
        List<String> candidates = new ArrayList<>();
        candidates.add(getLocalDir());
        String saveDir = ctx.getString(R.string.save_dir);
        for (File dir : ctx.getExternalFilesDirs(null)) {
            if (dir != null) {
                candidates.add(new File(dir, saveDir).getAbsolutePath() + "/");
            }
        }
        List<String> folders = new ArrayList<>();
        for (String path : candidates) {
            File probe = new File(path);
            while (probe != null && !probe.exists()) {
                probe = probe.getParentFile();
            }
            if (probe != null && probe.canWrite() && !folders.contains(path)) {
                folders.add(path);
            }
        }
        return folders;
    }

    private Context getContext() {
        return mContext != null ? mContext : MainActivity.Instance();
    }

    /**
     * Keeps the application context and follows the resumed activity, so the location chooser
     * opens over whichever screen asked for it.
     */
    private void attach(Context ctx) {
        if (mContext == ctx.getApplicationContext()) {
            return;
        }
        mContext = ctx.getApplicationContext();
        if (ctx instanceof Activity) {
            mResumedActivity = (Activity) ctx;
        }
        ((Application) mContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                mResumedActivity = activity;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (mResumedActivity == activity) {
                    mResumedActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }
}
