/*
 * Lets other apps read and write files in the cache's share directory through content URIs. Every
 * callback resolves its URI with file(), so type, contents and the metadata row describe the same
 * file; insert, update and delete change nothing.
 */
package app.kitto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves content://app.kitto.share/<name>, the files in cache/share, to the apps that are granted them. */
public class ShareProvider extends ContentProvider {
    /**
     * Only the name part of the last segment is kept, so the file always lies directly in
     * cache/share.
     */
    File file(Uri u) { return new File(new File(getContext().getCacheDir(), "share"), new File(u.getLastPathSegment()).getName()); }
    @Override public boolean onCreate() { return true; }
    /**
     * Guessed from the extension, so "n.txt" gives text/plain; unknown extensions fall back to
     * application/octet-stream.
     */
    @Override public String getType(Uri u) { String t = java.net.URLConnection.guessContentTypeFromName(file(u).getName()); return t == null ? "application/octet-stream" : t; }
    /**
     * The mode string is parsed, so "w" opens the file for writing as well as reading.
     */
    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException { return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.parseMode(mode)); }
    @Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String sort) {
        File f = file(u); if (cols == null) cols = new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        Object[] row = new Object[cols.length];
        // One row is always returned, even for a missing file; a null projection yields name and
        // size, and any other column is null.
        for (int i = 0; i < cols.length; i++) row[i] = OpenableColumns.DISPLAY_NAME.equals(cols[i]) ? f.getName() : OpenableColumns.SIZE.equals(cols[i]) ? (Object) f.length() : null;
        MatrixCursor c = new MatrixCursor(cols); c.addRow(row); return c;
    }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
}
