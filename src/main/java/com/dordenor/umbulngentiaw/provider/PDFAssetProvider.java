/*
 * Exposes bundled assets through a read-only content provider and reports each of them as a PDF.
 * Only openAssetFile does real work: it maps the URI's last path segment to an asset file
 * descriptor. Query, insert, delete and update keep no data and return null or 0.
 */
package com.dordenor.umbulngentiaw.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the bundled PDF assets read-only: content://com.dordenor.umbulngentiaw.provider.PDFAssetProvider/<asset>
 * opens src/main/assets/<asset>, reported as application/pdf so that viewers match it by type.
 */
public class PDFAssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing to set up, since each request reads the assets directly.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets the same type, whatever asset it names.
        return "application/pdf";
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            // Earlier path segments are ignored, so a URI ending in /docs/guide.pdf opens the
            // asset guide.pdf; the mode is not checked, and openFd needs an asset stored
            // uncompressed.
            return getContext().getAssets().openFd(uri.getLastPathSegment());
        } catch (IOException e) {
            // The declared exception lets callers tell a missing asset from other failures.
            throw new FileNotFoundException(uri + ": " + e.getMessage());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No table is served.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing can be added.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing to delete, so zero rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing to update, so zero rows.
        return 0;
    }
}
