/*
 * Stand-in for androidx.core's FileProvider (androidx is not served by any
 * reachable registry): maps a file under one of the roots that the provider's
 * FILE_PROVIDER_PATHS meta-data names to its content:// URI. Only the
 * external-files-path root kind is read.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("No FileProvider for " + authority);
        }
        try (XmlResourceParser paths = info.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS)) {
            if (paths == null) {
                throw new IllegalArgumentException("No " + META_DATA_FILE_PROVIDER_PATHS + " for " + authority);
            }
            String path = file.getCanonicalPath();
            for (int type = paths.next(); type != XmlPullParser.END_DOCUMENT; type = paths.next()) {
                if (type != XmlPullParser.START_TAG || !"external-files-path".equals(paths.getName())) {
                    continue;
                }
                String name = paths.getAttributeValue(null, "name");
                String rootPath = paths.getAttributeValue(null, "path");
                String root = new File(context.getExternalFilesDir(null),
                        rootPath == null ? "" : rootPath).getCanonicalPath();
                if (path.startsWith(root + File.separator)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .encodedPath(Uri.encode(name) + "/"
                                    + Uri.encode(path.substring(root.length() + 1), "/"))
                            .build();
                }
            }
        } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
            throw new IllegalArgumentException("Cannot read the paths of " + authority, e);
        }
        throw new IllegalArgumentException("No configured root holds " + file);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Always null in this stub; androidx's FileProvider answers with the file's display name
        // and size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; androidx's FileProvider gives a MIME type from the file extension, or
        // application/octet-stream.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing here; androidx's FileProvider deletes the mapped file and returns 1 on
        // success.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
