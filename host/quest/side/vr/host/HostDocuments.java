/*
 * The start command's host part: the documents of this machine as the system's document providers
 * and pickers hand them to the app. A document id is an absolute path here; the file pickers answer
 * with these URIs (HostSession's pick), and shares and views carry them (a path given to start's
 * -d or --eu). Not a test.
 */
package quest.side.vr.host;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * A DocumentsProvider whose document ids are absolute file paths on this machine, so every method
 * turns an id straight into a File; the provider keeps no state of its own.
 */
public class HostDocuments extends DocumentsProvider {
  public static final String AUTHORITY = "quest.side.vr.host.documents";
  /**
   * The columns used when a caller gives no projection; row fills each of them.
   */
  private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
      Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED};

  /** Registers the provider with the app's content resolver, as the system's would be. */
  public static void install() {
    ProviderInfo info = new ProviderInfo();
    info.authority = AUTHORITY;
    info.exported = true;
    // URIs handed out by the provider can carry per-URI grants, although MANAGE_DOCUMENTS guards
    // its reads and its writes.
    info.grantUriPermissions = true;
    info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
    info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
    // Robolectric creates the provider and registers it under AUTHORITY.
    Robolectric.buildContentProvider(HostDocuments.class).create(info);
  }

  public static Uri document(String path) {
    // getAbsolutePath turns a relative path such as docs/a.apk into a full path, the form that
    // every other method expects as an id.
    return DocumentsContract.buildDocumentUri(AUTHORITY, new File(path).getAbsolutePath());
  }

  public static Uri tree(String path) {
    return DocumentsContract.buildTreeDocumentUri(AUTHORITY, new File(path).getAbsolutePath());
  }

  public static String mimeType(File file) {
    if (file.isDirectory()) return Document.MIME_TYPE_DIR;
    String name = file.getName();
    // The extension is the text after the last dot, lowercased; a name without a dot gives
    // lastIndexOf -1, so the whole name is looked up instead.
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
        name.substring(name.lastIndexOf('.') + 1).toLowerCase());
    // An .apk name gets the package-archive type when MimeTypeMap has none; anything still unknown
    // becomes octet-stream.
    if (type == null && name.toLowerCase().endsWith(".apk")) type = "application/vnd.android.package-archive";
    return type != null ? type : "application/octet-stream";
  }

  /**
   * Robolectric's ContentResolver asks a provider through the pre-O queries, which DocumentsProvider
   * refuses; the system asks through the Bundle query, as these do.
   */
  @Implements(DocumentsProvider.class)
  public static class Queries {
    @RealObject private DocumentsProvider provider;

    @Implementation
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      // The selection, its arguments and the sort order are dropped; the Bundle query gets an
      // empty Bundle instead.
      return provider.query(uri, projection, new Bundle(), null);
    }

    @Implementation
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder,
        CancellationSignal signal) {
      return provider.query(uri, projection, new Bundle(), signal);
    }
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor queryRoots(String[] projection) {
    // An empty cursor: the provider announces no roots, so it is reached only through URIs that
    // document and tree build.
    return new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
  }

  @Override
  public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
    // An unknown id throws FileNotFoundException from existing before any row is added.
    MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
    row(cursor, existing(documentId));
    return cursor;
  }

  @Override
  public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder)
      throws FileNotFoundException {
    MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
    File[] children = existing(parentId).listFiles();
    // listFiles returns null when the path is not a readable directory, which gives an empty
    // cursor rather than an error.
    if (children != null) for (File child : children) row(cursor, child);
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
      throws FileNotFoundException {
    // The file is opened without the existence check, so a write mode, whose parsed flags include
    // create, can make a file that is missing.
    return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public String createDocument(String parentId, String mimeType, String displayName)
      throws FileNotFoundException {
    File file = new File(existing(parentId), displayName);
    // On a clash a counter is appended after the whole name: with report.txt and report.txt (1)
    // present, the new file is report.txt (2).
    for (int n = 1; file.exists(); n++) file = new File(existing(parentId), displayName + " (" + n + ")");
    try {
      // mkdir and createNewFile report failure by returning false, so both outcomes end up as
      // FileNotFoundException, the only checked exception this method may throw.
      if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile()) {
        throw new FileNotFoundException("could not create " + file);
      }
    } catch (IOException e) {
      throw new FileNotFoundException(e.toString());
    }
    // The path of the created file is the new document's id.
    return file.getPath();
  }

  @Override
  public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
    File file = existing(documentId);
    File renamed = new File(file.getParentFile(), displayName);
    // An existing target is refused first, so a rename never replaces another file.
    if (renamed.exists() || !file.renameTo(renamed)) throw new FileNotFoundException("could not rename " + file);
    return renamed.getPath();
  }

  @Override
  public void deleteDocument(String documentId) throws FileNotFoundException {
    // delete returns false for a non-empty directory, which then throws.
    if (!existing(documentId).delete()) throw new FileNotFoundException("could not delete " + documentId);
  }

  @Override
  public boolean isChildDocument(String parentId, String documentId) {
    // A plain prefix test on paths: /a/b/c is a child of /a, and the added slash keeps /ab from
    // counting as a child of /a.
    return documentId.startsWith(parentId + "/");
  }

  private static File existing(String documentId) throws FileNotFoundException {
    File file = new File(documentId);
    if (!file.exists()) throw new FileNotFoundException(documentId);
    return file;
  }

  private static void row(MatrixCursor cursor, File file) {
    // Directories accept new children; files may be written, deleted or renamed.
    int flags = file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE
        : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME;
    cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, file.getPath())
        .add(Document.COLUMN_DISPLAY_NAME, file.getName())
        .add(Document.COLUMN_SIZE, file.isFile() ? file.length() : null)
        .add(Document.COLUMN_MIME_TYPE, mimeType(file))
        .add(Document.COLUMN_FLAGS, flags)
        .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
  }
}
