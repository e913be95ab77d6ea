/*
 * Stand-in for the device's MediaStore provider (authority "media"), which Robolectric does not
 * have: insert keeps the row and answers <collection>/<id>, openFile opens the row's file at
 * <external storage>/<RELATIVE_PATH>/<DISPLAY_NAME>, update merges values into an existing row and
 * delete removes the row and its file. Registered by the caller that plays the device with
 * Robolectric.setupContentProvider(DeviceMediaStore.class, "media").
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DeviceMediaStore extends ContentProvider {
    private final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
    private final AtomicLong next = new AtomicLong(1);

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri collection, ContentValues values) {
        long id = next.getAndIncrement();
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(collection, id);
    }

    @Override public ParcelFileDescriptor openFile(Uri item, String mode) throws FileNotFoundException {
        File file = file(item);
        if (file == null) throw new FileNotFoundException(item.toString());
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int update(Uri item, ContentValues values, String selection, String[] arguments) {
        ContentValues row = rows.get(ContentUris.parseId(item));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override public int delete(Uri item, String selection, String[] arguments) {
        File file = file(item);
        if (file == null) return 0;
        file.delete();
        rows.remove(ContentUris.parseId(item));
        return 1;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        return null;
    }

    @Override public String getType(Uri uri) { return null; }

    private File file(Uri item) {
        ContentValues row = rows.get(ContentUris.parseId(item));
        if (row == null) return null;
        return new File(new File(Environment.getExternalStorageDirectory(),
            row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
            row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }
}
