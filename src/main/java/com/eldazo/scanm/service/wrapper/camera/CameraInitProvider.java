/*
 * A ContentProvider used only for its early onCreate: the system creates it with the app process,
 * and it stores itself and the application context in statics for classes that have no Context.
 * All data methods return null or 0, meaning no rows and nothing changed.
 */
package com.eldazo.scanm.service.wrapper.camera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.Context;

/**
 * Started by the system with the app, before any activity: keeps the application context for
 * the camera and reader classes, which have none of their own. It serves no data.
 */
public class CameraInitProvider extends ContentProvider {
    public static CameraInitProvider instance;
    public Context context;

    @Override
    public boolean onCreate() {
        // The application context is kept rather than the provider's own, since it lives as long
        // as the process.
        context = getContext().getApplicationContext();
        instance = this;
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
