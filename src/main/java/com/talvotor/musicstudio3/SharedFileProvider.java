/*
 * A read-only content provider for files handed out by content URIs. uriFor puts a file's absolute
 * path into the URI path, and each callback turns uri.getPath() back into a File. getType derives
 * a MIME type from the extension. query reports one row with the file's name and size. openFile
 * opens the file read only, and every write operation throws.
 */
package com.talvotor.musicstudio3;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Lets the app a file is shared with (AppModel.shareFile) read it: the content URI carries the
 * file's path, and only URIs the share grants can be opened, read only.
 */
public final class SharedFileProvider extends ContentProvider {
  static final String AUTHORITY = "com.talvotor.musicstudio3.files";

  static Uri uriFor(File file) {
    // Example: a file at /x/a.mid becomes a content URI with this authority and path /x/a.mid; the
    // other callbacks read that path back.
    return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    // The extension is lowercased with Locale.US, so A.MID and a.mid map the same. An extension
    // the map does not know falls back to the generic binary type.
    final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
        FileExtensions.getExtension(uri.getPath()).toLowerCase(Locale.US));
    return type != null ? type : "application/octet-stream";
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    // Projection, selection and order are ignored; the cursor always has the display-name and size
    // columns and a single row.
    final File file = new File(uri.getPath());
    final MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    cursor.addRow(new Object[] {file.getName(), file.length()});
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The requested mode is ignored; the descriptor is read only even for "w" or "rw".
    return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("read only");
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException("read only");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException("read only");
  }
}
