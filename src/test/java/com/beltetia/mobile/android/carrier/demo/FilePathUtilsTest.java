/*
 * Checks that FilePathUtils.getPath gives an empty string, not a path, for content URIs that it
 * cannot map to a file. The first case is a URI under another app's authority, served by
 * NamesOnly. The second is a document URI from the downloads documents provider, whose authority
 * is first registered with the package manager as a documents provider.
 */
package com.beltetia.mobile.android.carrier.demo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The path lookup behind a picked file's name (J26), for pickers that hand over no file path.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePathUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Another app's provider: it names its files but keeps no "_data" path column. */
    public static class NamesOnly extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query gets a single row holding only DISPLAY_NAME, taken from the URI's last
            // segment, so a lookup of any path column finds nothing.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pathsThatCannotBeResolvedAreEmpty() {
        Robolectric.setupContentProvider(NamesOnly.class, "other.app.files");
        assertEquals("", FilePathUtils.getPath(context, Uri.parse("content://other.app.files/photo.jpg")));

        // DocumentsContract counts a URI as a document URI only when its authority belongs to a
        // provider that answers the PROVIDER_INTERFACE intent, so a resolve entry with this
        // authority is added first.
        String downloads = "com.android.providers.downloads.documents";
        ResolveInfo documents = new ResolveInfo();
        documents.providerInfo = new ProviderInfo();
        documents.providerInfo.authority = downloads;
        shadowOf(context.getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        Uri download = DocumentsContract.buildDocumentUri(downloads, "msf:12");
        assertEquals("", FilePathUtils.getPath(context, download));
    }
}
