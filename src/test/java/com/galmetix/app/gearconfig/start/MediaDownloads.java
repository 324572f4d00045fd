/*
 * Serves the MediaStore authority inside Robolectric with a provider backed by real files under
 * the external storage directory. Each file's id is its position in the files list plus one. uri()
 * assigns that id and hooks the content resolver's input and output streams for the uri to the
 * file, and file() turns an id back into its file. insert creates only the directory and returns a
 * uri; the first write through the output stream creates the file. query lists a directory's files
 * by name, and delete removes a file from disk.
 */
package com.galmetix.app.gearconfig.start;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's MediaStore Downloads collection, as the app uses it on Android 10 and later: insert
 * by display name and relative path, write through openOutputStream, list a bucket with name, size
 * and id, delete by uri. Entries are the files under the external storage directory.
 */
public class MediaDownloads extends ContentProvider {
    /**
     * Known files, in the order they were first seen. No entry is ever removed, so an id keeps
     * naming the same file even after delete.
     */
    final List<File> files = new ArrayList<>();

    /**
     * Attaches the provider under MediaStore.AUTHORITY, so resolver calls on MediaStore uris such
     * as Downloads reach it.
     */
    public static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(MediaDownloads.class).create(info);
    }

    /** The file's uri; reading and writing it reach the file (Robolectric's streams by uri). */
    Uri uri(File file) {
        // File.equals compares paths, so a file seen again keeps its id: the first file gets 1,
        // the second gets 2.
        if (!files.contains(file)) files.add(file);
        Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, files.indexOf(file) + 1);
        ShadowContentResolver resolver = Shadows.shadowOf(getContext().getContentResolver());
        // Each open of the uri gets a new stream on the file. The supplier cannot throw the
        // checked exception, so a missing file on read surfaces as IllegalStateException.
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        resolver.registerOutputStreamSupplier(uri, () -> {
            try {
                // FileOutputStream creates or truncates the file, so a write replaces any earlier
                // content.
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    File file(Uri uri) {
        // Ids start at 1, so id 1 maps to index 0; an id that was never handed out throws
        // IndexOutOfBoundsException.
        return files.get((int) ContentUris.parseId(uri) - 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The parent of the public Downloads directory is the external storage root, so a
        // RELATIVE_PATH such as Download/rides lands inside the Downloads directory.
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile();
        File dir = new File(root, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // mkdirs does nothing harmful when the directory already exists, and no file is created
        // here.
        dir.mkdirs();
        return uri(new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The bucket name in selectionArgs[0] is taken relative to the Downloads directory;
        // selection and sortOrder are not read.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), selectionArgs[0]);
        String[] names = dir.list();
        MatrixCursor cursor = new MatrixCursor(projection);
        // list() gives null for a missing directory, which yields an empty cursor that still has
        // the requested columns.
        if (names == null) return cursor;
        // Rows come in name order whatever sortOrder asks for.
        Arrays.sort(names);
        for (String name : names) {
            File file = new File(dir, name);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Any column other than display name and size gets the file's id, assigned through
                // uri(), so a listed file can be opened for reading or writing at once.
                row[i] = projection[i].equals(MediaStore.MediaColumns.DISPLAY_NAME) ? name
                        : projection[i].equals(MediaStore.MediaColumns.SIZE) ? file.length()
                        : ContentUris.parseId(uri(file));
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The list entry stays in place, so other ids remain valid; a file that is already gone
        // gives 0.
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates change nothing and report no rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "application/octet-stream";
    }
}
