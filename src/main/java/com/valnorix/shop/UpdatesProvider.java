/*
 * Serves the verified update APK to the package installer as content://<package>.updates/<name>:
 * cacheDir/updates/<name>, read-only, only for names that UpdatePolicy.safeFilename accepts.
 */
package com.valnorix.shop;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdatesProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Only update-<positive number>.apk passes, so no separator or ".." reaches the File. For
        // example, "../x.apk" is refused.
        if (!UpdatePolicy.safeFilename(name)) throw new FileNotFoundException("refused");
        // The requested mode is ignored, and the file always opens read-only.
        return ParcelFileDescriptor.open(new File(new File(getContext().getCacheDir(), "updates"), name), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    /**
     * Query, insert, delete and update do nothing. Only openFile and getType answer.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
