/*
 * Tests PicLibActivity, the image picker, over a content provider registered under the "media"
 * authority. The provider answers MediaStore image queries from PNG files written to the app's
 * files directory. gallery(n) writes n files and registers the provider, and picker() starts the
 * activity with an intent whose "max" extra caps the number of checked pictures. Grid position 0
 * is the camera tile and position i is file i-1. Confirming finishes the activity and leaves the
 * chosen paths in the static PicLibActivity.resultList.
 */
package com.alnovia.yzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.GridView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The picture picker on the device's gallery (a stand-in MediaStore provider). */
public class PicLibTest extends AppTestBase {

	/** Stand-in for the device's MediaStore images: row i+1 is files[i], 200x200. */
	public static class Gallery extends ContentProvider {
		/**
		 * The list is static so that gallery() and the provider's queries share it; each gallery()
		 * call clears it first.
		 */
		static final List<File> files = new ArrayList<File>();

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "width", "height" });
			for (int i = 0; i < files.size(); i++)
				if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || uri.getLastPathSegment().equals("" + (i + 1)))
					c.addRow(new Object[] { i + 1, files.get(i).getPath(), 200, 200 });
			return c;
		}

		/** MediaStore.scanFile, which Android calls when an intent carries a file:// output. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	static File png(File f) throws Exception {
		f.getParentFile().mkdirs();
		// The picture is a black image of the same 200x200 size the query reports in its width and
		// height columns.
		ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	/** n PNG files in the app's files, listed by the stand-in gallery. */
	static List<File> gallery(int n) throws Exception {
		// Clearing the list drops files left by an earlier call, so row ids again start at 1.
		Gallery.files.clear();
		for (int i = 0; i < n; i++)
			Gallery.files.add(png(new File(RuntimeEnvironment.getApplication().getFilesDir(), "p" + i + ".png")));
		// Registering under "media", the authority of MediaStore URIs, sends the picker's queries
		// to Gallery.
		Robolectric.buildContentProvider(Gallery.class).create("media");
		return Gallery.files;
	}

	static PicLibActivity picker(Intent in) {
		return Robolectric.buildActivity(PicLibActivity.class, in).setup().get();
	}

	static void tap(Activity a, int pos) {
		((GridView) a.findViewById(R.id.gv)).performItemClick(null, pos, pos);
	}

	@Test
	public void checksUpToTheMaximumAndConfirmHandsBackThePaths() throws Exception {
		List<File> f = gallery(3);
		PicLibActivity a = picker(new Intent().putExtra("max", 2));
		// The grid holds three pictures plus the camera tile.
		assertEquals(4, ((GridView) a.findViewById(R.id.gv)).getAdapter().getCount());
		// Taps check files 0 and 1, and the third tap goes over the maximum of 2 and toasts.
		// Tapping position 1 again unchecks file 0, so position 3 then checks file 2. The result
		// is files 1 and 2, in that order.
		tap(a, 1);
		tap(a, 2);
		tap(a, 3);
		assertEquals("最多能选择2张图片", ShadowToast.getTextOfLatestToast());
		tap(a, 1);
		tap(a, 3);
		a.findViewById(R.id.bt).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Arrays.asList(f.get(1).getPath(), f.get(2).getPath()), PicLibActivity.resultList);
	}

	@Test
	public void noneToastsOneByDefaultCameraTileAndBack() throws Exception {
		gallery(2);
		PicLibActivity a = picker(new Intent());
		a.findViewById(R.id.bt).performClick();
		assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
		// Without a "max" extra only one picture may be checked, so the second tap toasts the
		// limit of 1.
		tap(a, 1);
		tap(a, 2);
		assertEquals("最多能选择1张图片", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// Back finishes the picker without a confirmed choice, and resultList stays null.
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertNull(PicLibActivity.resultList);

		a = picker(new Intent());
		// The camera tile starts a capture whose EXTRA_OUTPUT names a file. The PNG written at
		// that path stands for the shot, and RESULT_OK alone finishes the picker with that single
		// path.
		tap(a, 0);
		Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		File shot = png(new File(((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
		assertEquals(Arrays.asList(shot.getPath()), PicLibActivity.resultList);
	}
}
