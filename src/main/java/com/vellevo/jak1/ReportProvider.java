/*
 * Shares the ZIPs that ReportBuilder.build writes, read-only, through content URIs made by uriFor.
 * Each request goes through fileFor, which accepts only a last path segment shaped like a report
 * name and existing as a file in ReportBuilder.reportsDir. openFile then hands out a read-only
 * descriptor, and query reports name and size. Insert, delete and update always throw.
 */
package com.vellevo.jak1;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Proveedor de contenido de solo lectura para compartir el reporte recién armado
 * (un ZIP en la caché interna de la app).
 */
public final class ReportProvider extends ContentProvider {

  static Uri uriFor(Context context, File report) {
    // The name is URI-encoded here and decoded by getLastPathSegment in fileFor.
    return Uri.parse("content://" + context.getPackageName() + ".reports/" + Uri.encode(report.getName()));
  }

  private File fileFor(Uri uri) throws FileNotFoundException {
    var name = uri.getLastPathSegment();
    // The pattern allows only digits and hyphens between the fixed prefix and ".zip", so no
    // separators or ".." can reach outside the reports directory.
    if (name == null || !name.matches("precursor-reporte-[0-9-]+\\.zip")) {
      throw new FileNotFoundException(String.valueOf(uri));
    }
    var file = new File(ReportBuilder.reportsDir(getContext()), name);
    if (!file.isFile()) {
      throw new FileNotFoundException(name);
    }
    return file;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any mode other than exactly "r", including "rw", is refused.
    if (!"r".equals(mode)) {
      throw new SecurityException("Solo lectura");
    }
    return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    return "application/zip";
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    File file;
    try {
      file = fileFor(uri);
    } catch (FileNotFoundException e) {
      return null;
    }
    MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    cursor.addRow(new Object[] {file.getName(), file.length()});
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }
}
