/*
 * Serves a single cached update package through a read-only content URI. Only the path
 * "/latest.apk" with no query string maps to the file updates/latest.apk in the cache directory,
 * and only while that file exists. openFile and query both resolve the file through packageFile,
 * so the same checks apply to them. Inserts, updates and deletes are refused, and every URI is
 * reported as an APK.
 */
package top.mivitix.user;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Throws FileNotFoundException for any other path, any query string, or a missing file.
     */
    private File packageFile(Uri uri) throws FileNotFoundException {
        if (!"/latest.apk".equals(uri.getPath()) || uri.getQuery() != null)
            throw new FileNotFoundException();
        final var file = new File(getContext().getCacheDir(), "updates/latest.apk");
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is accepted; write modes fail as not found.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(packageFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            final var file = packageFile(uri);
            final var cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
            cursor.addRow(new Object[]{"Flowly-Update.apk", file.length()});
            return cursor;
        } catch (FileNotFoundException ignored) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
