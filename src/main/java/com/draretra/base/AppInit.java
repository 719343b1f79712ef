/*
 * Exposes the process Context through a static field that is filled in when the Android system
 * creates this content provider. Every data operation returns null or zero, so the class holds no
 * data of its own.
 */
package com.draretra.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Nullable;

public class AppInit extends ContentProvider {

    /**
     * Context captured when this provider is created.
     */
    public static Context appContext;

    @Override
    public boolean onCreate() {
        // appContext stays null until this runs. Returning true tells the system that the provider
        // loaded.
        appContext = getContext();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

}
