package cn.mivevex.doctor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;

import org.robolectric.Robolectric;

/**
 * The system's media provider as the tests' phone has it: the gallery holds one picture (its file path) or none, and
 * the scanner answers a camera file's file:// uri.
 */
public class MediaProvider extends ContentProvider {

	private static String picture;

	/** Registers the provider with a gallery of this picture (null = an empty gallery). */
	static void install(String picturePath) {
		picture = picturePath;
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		if (picture != null) {
			Object[] row = new Object[projection.length];
			Arrays.fill(row, picture);
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public Bundle call(String method, String path, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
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
