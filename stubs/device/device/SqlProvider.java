package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for one of the phone's content providers (stubs/device): a single in-memory SQLite
 * table with an _id key; a URI ending in a number names that row. As the media provider, getType
 * and openFile answer from a row's mime_type and _data.
 */
public class SqlProvider extends ContentProvider {

	private final String columns;
	private SQLiteDatabase db;

	private SqlProvider(String columns) {
		this.columns = columns;
	}

	/** Registered under its authority, and under "0@" + authority, as the phone's user 0 names it. */
	static void register(Context context, String authority, String columns) {
		SqlProvider provider = new SqlProvider(columns);
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		provider.attachInfo(context, info);
		ShadowContentResolver.registerProviderInternal(authority, provider);
		ShadowContentResolver.registerProviderInternal("0@" + authority, provider);
	}

	@Override
	public boolean onCreate() {
		// Rows live only in memory, lost when the run ends; the phone's providers keep theirs on
		// disk.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns + ")");
		return true;
	}

	private static String rowId(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && last.matches("\\d+") ? last : null;
	}

	private static String where(Uri uri, String selection) {
		return rowId(uri) == null ? selection : DatabaseUtils.concatenateWhere("_id=?", selection);
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		return rowId(uri) == null ? selectionArgs : DatabaseUtils.appendSelectionArgs(new String[] { rowId(uri) }, selectionArgs == null ? new String[0] : selectionArgs);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("t", projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("t", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("t", values, where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("t", where(uri, selection), whereArgs(uri, selectionArgs));
	}

	private String column(Uri uri, String column) {
		try (Cursor cursor = query(uri, new String[] { column }, null, null, null)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	@Override
	public String getType(Uri uri) {
		// A URI without a row number gets null, where the phone's providers give a directory type.
		return rowId(uri) == null ? null : column(uri, "mime_type");
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = column(uri, "_data");
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		// The mode is ignored and the file always opened read-only, where the phone's provider
		// honours a write mode.
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}
}
