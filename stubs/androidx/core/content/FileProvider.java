// Stand-in for androidx.core's FileProvider (not served by any reachable registry). Needs no
// paths meta-data: it serves files under the app's own folders only, named in the URI as
// content://<authority>/<root>/<path below that root>, the roots being "files" (getFilesDir()),
// "cache" (getCacheDir()), "external_files" (getExternalFilesDir(null)), "data" (the parent of
// getFilesDir()), "external" (the parent of getExternalFilesDir(null)) and "pictures" (the shared
// Pictures folder, where the camera stores trip photos), tried in that order.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileProvider extends ContentProvider {

    /**
     * A content URI for the file under the given authority; throws IllegalArgumentException when
     * the file is not under one of the app's folders.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            for (Map.Entry<String, File> root : roots(context).entrySet()) {
                String rootPath = root.getValue().getCanonicalPath();
                // The first root in map order wins, while androidx picks the longest matching
                // root; the order puts each root ahead of the parent that holds it.
                if (path.startsWith(rootPath + File.separator)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(root.getKey())
                            .appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/"))
                            .build();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot resolve " + file, e);
        }
        throw new IllegalArgumentException("Not under the app's folders: " + file);
    }

    private static Map<String, File> roots(Context context) {
        Map<String, File> roots = new LinkedHashMap<String, File>();
        roots.put("files", context.getFilesDir());
        roots.put("cache", context.getCacheDir());
        File external = context.getExternalFilesDir(null);
        if (external != null) {
            roots.put("external_files", external);
        }
        roots.put("data", context.getFilesDir().getParentFile());
        if (external != null) {
            roots.put("external", external.getParentFile());
        }
        roots.put("pictures", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        return roots;
    }

    /** The file a URI names; IllegalArgumentException when it names none under the roots. */
    private File fileFor(Uri uri) {
        List<String> segments = uri.getPathSegments();
        File root = segments.isEmpty() ? null : roots(getContext()).get(segments.get(0));
        if (root == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        try {
            String rootPath = root.getCanonicalPath();
            String relative = String.join("/", segments.subList(1, segments.size()));
            File file = new File(rootPath, relative).getCanonicalFile();
            if (!file.getPath().startsWith(rootPath + File.separator)) {
                throw new IllegalArgumentException("Outside its root: " + uri);
            }
            return file;
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot resolve " + uri, e);
        }
    }

    /**
     * androidx's FileProvider refuses, in attachInfo, to run exported or without
     * grantUriPermissions; this stub checks neither.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /** Opens the file for reading, writing or both as mode ("r", "w", "rw", "rwt", ...) says. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** One row with the file's display name and size, for the columns asked (both when null). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File file = fileFor(uri);
        if (projection == null) {
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        List<String> columns = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns.add(column);
                values.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns.add(column);
                values.add(file.length());
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
        cursor.addRow(values);
        return cursor;
    }

    /** The MIME type for the file's extension, or application/octet-stream. */
    @Override
    public String getType(Uri uri) {
        String name = fileFor(uri).getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (type != null) {
                return type;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // androidx's FileProvider deletes the file here and returns 1 or 0; this stub throws
        // instead.
        throw new UnsupportedOperationException("No deletes");
    }
}
