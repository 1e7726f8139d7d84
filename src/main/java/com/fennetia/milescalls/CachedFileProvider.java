/*
 * Serves files from the app's cache directory as read-only descriptors through a content provider
 * whose URI matcher accepts any single path segment under one authority. onCreate must build the
 * matcher before openFile can match anything. openFile resolves the URI's last segment against the
 * canonical cache path and opens that file. query returns a one-row cursor holding the same
 * segment under the caller's single column. Insert, delete, update and getType return 0 or null
 * without acting.
 */
package com.fennetia.milescalls;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public class CachedFileProvider extends ContentProvider {
    private UriMatcher uriMatcher;

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public boolean onCreate() {
        // URIs that match nothing report UriMatcher.NO_MATCH, so only code 1 is served.
        this.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        this.uriMatcher.addURI("fennetia.milescalls.gmailattach.provider", "*", 1);
        return true;
    }

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A URI with no path segments has no file name, so it is rejected before matching.
        if (uri.getLastPathSegment() == null) {
            throw new IllegalArgumentException();
        } else {
            Log.v("CachedFileProvider-open", "Called with uri: '" + uri + "'." + uri.getLastPathSegment());
            // URIs that do not match, and I/O errors while resolving the paths, both fall through
            // to the FileNotFoundException at the end.
            if (this.uriMatcher.match(uri) == 1) {
                try {
                    Context context = this.getContext();
                    Objects.requireNonNull(context);
                    // Both sides of the prefix check are canonical, so "." and ".." inside the
                    // segment are resolved first. For example, with cache "/x/cache", the segment
                    // "../files/a" becomes "/x/files/a", which does not start with "/x/cache/" and
                    // is rejected. The segment "." resolves to the cache directory itself and
                    // fails the check because of the trailing separator.
                    String cachePath = context.getCacheDir().getCanonicalPath();
                    File file = new File(cachePath, uri.getLastPathSegment());
                    // Only files inside the cache directory may be opened
                    if (!file.getCanonicalPath().startsWith(cachePath + File.separator)) {
                        throw new IllegalArgumentException();
                    } else {
                        // Read-only, so the descriptor cannot be written through.
                        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.v("CachedFileProvider-open", "Unsupported uri: '" + uri + "'.");

            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        // Only a one-column projection gets a row, filled with the URI's last segment. A null
        // projection or one with any other length makes the method return null. For example, a
        // projection {"name"} on a URI ending in "report.pdf" gives one row whose value is
        // "report.pdf".
        if (projection != null && projection.length == 1) {
            MatrixCursor cursor = new MatrixCursor(projection, 1);
            ArrayList<Object> row = new ArrayList<>();
            row.add(uri.getLastPathSegment());
            cursor.addRow(row);

            result = cursor;
        }
        return result;
    }

    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
