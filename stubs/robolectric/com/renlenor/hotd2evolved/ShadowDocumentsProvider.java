/*
 * Part of the storage provider stand-in: Robolectric's ContentResolver calls a provider's
 * five-argument query, which DocumentsProvider refuses since Android O. This shadow forwards it to
 * the Bundle form that Android's own resolver uses, so LocalDocumentsProvider is reached.
 */
package com.renlenor.hotd2evolved;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {
  @RealObject private DocumentsProvider realProvider;

  @Implementation
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    return realProvider.query(uri, projection,
        ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
  }
}
