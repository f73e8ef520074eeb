/*
 * Carries out cleanup for Fileinfos items by switching on each item's cleanuptask code. Code 1
 * deletes files through IO, codes 2 and 4 run a root-shell rm -fr on each path, code 3 removes
 * duplicate playlists that have no data path, and code 5 deletes apps through IO. A root shell and
 * an IO built on it are shared by all actions; one constructor creates both, the other takes them
 * ready-made.
 */
package com.TorveZo.Inteks.org;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.Elvazo.Inteks.org.FileSize;
import com.Elvazo.Inteks.org.myLogger;
import com.Elvazo.Inteks.org.root;
import com.Elvazo.Inteks.org.suRes;

import java.util.ArrayList;
import java.util.List;

public class CleanupWorker {
    /**
     * Columns are read by position: 0 is the id, 1 the data path, 2 the name.
     */
    private final String[] STAR = { "_id", MediaStore.Audio.Playlists.DATA, MediaStore.Audio.Playlists.NAME };
    private Context context;
    private IO io;
    private root rootShell;
    public CleanupWorker(Context context){
        this.context=context;
        this.rootShell = new root(this.context);
        this.io=new IO(this.context, this.rootShell);
    }
    public CleanupWorker(Context context, root rootShell, IO io){
        this.context=context;
        this.rootShell=rootShell;
        this.io=io;
    }
    /**
     * The boolean from each cleanupitem call is not used.
     */
    public void cleanupitems(List<Fileinfos> fis) {
        for (Fileinfos fi : fis) {
            cleanupitem(fi);
        }
    }

    /**
     * Returns true for any positive code, even one no case handles, such as 6. Zero or a negative
     * code returns false and does nothing.
     */
    public boolean cleanupitem(Fileinfos fi) {
        boolean haveAction = false;
        if(fi.cleanuptask>0){
            haveAction=true;
            switch (fi.cleanuptask) {
                case 1:
                    RemoveUnusedFiles(fi.CleanupFileList);

                    break;
                case 2:
                    for (FileSize fs : fi.CleanupFileList) {
                        CleanupAppCache(fs.fullFileName());
                    }
                    break;
                case 3:
                    CleanupEmptyPlaylists();
                    break;
                case 4:
                    for (FileSize fs : fi.CleanupFileList) {
                        CleanupDataData(fs.fullFileName());
                    }
                    break;
                case 5://delete apk
                    for (FileSize fs : fi.CleanupFileList) {
                        io.DeleteApp(fs);
                    }
                    break;
            }
        }
        return haveAction;
    }

    // wraps a value in single quotes so the shell takes it as one literal argument
    private static String shellQuote(String value) {
        // For example, it's becomes 'it'\''s': the quote is closed, an escaped quote is added, and
        // the quote is reopened.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private boolean CleanupDataData(String packageName) {
        // Removes the given path recursively. Success means the command produced no error text.
        suRes result = rootShell.sexec("{busybox} rm -fr " + shellQuote(packageName));
        try {
            // Each removal is followed by a half-second pause.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result.Error.length() <= 0 ? true : false;
    }

    // deletes playlists whose name is duplicated and that have no data path
    private int CleanupEmptyPlaylists() {

        int remo = 0;
        // When the SD card is not mounted, the method only logs and returns 0.
        boolean sdcardMounted = rootShell.IntSdCardMounted();
        if (!sdcardMounted || !sdcardMounted) {
            myLogger.LogInfo("SdCard not mounted!");
        } else {
            List<String> PlayListNames = new ArrayList<String>();

            Uri playlist_uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            Cursor cursor = context.getContentResolver().query( playlist_uri,
                    STAR, null, null, null);
            cursor.moveToFirst();
            // The first playlist with a given name is kept. Later ones with that name are deleted
            // only if their data path is null or empty. For names A, A with data, and A with an
            // empty path, only the third is deleted.
            for (int row = 0; row < cursor.getCount(); row++) {
                int id = cursor.getInt(0);
                String data = cursor.getString(1);
                String name = cursor.getString(2);

                if (PlayListNames.contains(name)) {
                    if (data == null || data.length() <= 0) {
                        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
                        context.getContentResolver().delete(uri, null, null);
                        remo++;
                    }

                } else {
                    PlayListNames.add(name);
                }
                cursor.moveToNext();

            }
            if (remo > 0) myLogger.LogInfo(remo + " duplicated Playlists found and deleted.");
            else myLogger.LogInfo("No duplicated Playlists found.");
            cursor.close();
        }
        return remo;
    }

    private void RemoveUnusedFiles(ArrayList<FileSize> unusedFiles) {


        // The logged count is the list size, not a count of files confirmed deleted.
        if (unusedFiles.size() > 0) {
            for (FileSize f : unusedFiles) {
                io.DeleteFile(f.fullFileName());
            }
            myLogger.LogInfo(unusedFiles.size() + " unused files deleted.");

        } else myLogger.LogInfo("0 unused files found.");

    }

    private boolean CleanupAppCache(String dataPath) {
        // The * sits outside the quotes, so the shell expands it as a pattern. A path like
        // /x/cache matches itself and any sibling whose name starts with cache.
        suRes result = rootShell.sexec("{busybox} rm -fr " + shellQuote(dataPath) + "*");
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // True when the shell reported no error text.
        return result.Error.length() <= 0 ? true : false;

    }
}
