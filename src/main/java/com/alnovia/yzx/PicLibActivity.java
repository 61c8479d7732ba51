/*
 * Shows a three-column grid of device images plus a camera tile, and lets the user pick up to a
 * caller-given maximum or take a new photo. onCreate loads image URIs from MediaStore, puts a null
 * placeholder for the camera tile at index 0, and builds the adapter over that list. Taps toggle
 * selection through the adapter, which enforces the maximum. The confirm button or a finished
 * camera capture leads to ok, which turns URIs into file paths in the static resultList. Back
 * navigation leads to failed, which sets resultList to null.
 */
package com.alnovia.yzx;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.StrTools;
import com.alnovia.yzx.tools.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.kymjs.kjframe.utils.DensityUtils;

public class PicLibActivity extends BaseActivity {
	/**
	 * Result handed back to the caller through a static field, not an Intent. It holds file paths
	 * after a confirmed pick and null after a cancel. It can be empty if no chosen URI resolves to
	 * a path.
	 */
	public static List<String> resultList;
	private File cameraFile;
	private static final int CAMERA_REQUEST_CODE = 0x11;
	/**
	 * Grid data indexed by grid position. Index 0 is null and stands for the camera tile.
	 */
	private List<Uri> ulist;
	/**
	 * Upper limit on selected images, taken from the "max" extra and never below 1.
	 */
	private int max;

	public void back(View v) {
		this.failed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pic_lib);
		// Must be filled before the adapter is created, because the GVAdapter constructor sizes
		// checkList from ulist.
		ulist = this.getAllImageUri(this);
		ulist.add(0, null);
		// A missing extra gives 1, and zero or negative values are raised to 1, so single
		// selection is the fallback.
		max = getIntent().getIntExtra("max", 1);
		if (max < 1) {
			max = 1;
		}
		GridView gv = (GridView) findViewById(R.id.gv);
		final GVAdapter adapter = new GVAdapter(R.drawable.image_failed,
				R.drawable.image_default);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the camera tile, so it launches capture into a fresh file instead
				// of toggling a check.
				if (position == 0) {
					cameraFile = Tools.getAutoImageFile(PicLibActivity.this);
					startActivityForResult(new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
							MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(cameraFile)), CAMERA_REQUEST_CODE);
				} else {
					adapter.changeCheck(position);
				}
			}
		});
		findViewById(R.id.bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Uri> uri = adapter.getCheckUri();
				// Nothing checked shows a toast and keeps the activity open instead of returning
				// an empty result.
				if (uri.size() < 1) {
					Tools.showToast("请选择图片");
				} else {
					ok(uri);
				}
			}
		});
	}

	/**
	 * Replaces any earlier result with a new list. URIs whose path comes back empty are skipped,
	 * so the list can be shorter than the selection.
	 */
	private void ok(List<Uri> list) {
		resultList = new ArrayList<String>();
		for (Uri uri : list) {
			String path = Tools.uri2FilePath(PicLibActivity.this, uri);
			if (!StrTools.isEmptyStr(path)) {
				resultList.add(path);
			}
		}
		finish();
	}

	private void failed() {
		resultList = null;
		finish();
	}

	/**
	 * 获取图片uri list
	 */
	public List<Uri> getAllImageUri(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ArrayList<Uri> ulist = new ArrayList<Uri>();
		// Only the _ID column is read, and only images larger than 120 pixels on both sides are
		// returned. A null cursor or zero rows gives an empty list.
		Cursor cursor = resolver
				.query(uri,
						new String[] { BaseColumns._ID }, MediaStore.Images.ImageColumns.HEIGHT + " > 120 and " + MediaStore.Images.ImageColumns.WIDTH +" >120",
						null,null);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				// Each row's id is appended to the external images content URI to make that
				// image's own content URI.
				Uri itemUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
						.buildUpon().appendPath(cursor.getString(0)
						).build();
				ulist.add(itemUri);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return ulist;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the capture file exists, it becomes the single result and the activity finishes.
		// Otherwise the picker stays open.
		if (requestCode == CAMERA_REQUEST_CODE) {
			if (cameraFile != null && cameraFile.exists()) {
				ArrayList<Uri> ulist = new ArrayList<Uri>();
				ulist.add(Uri.fromFile(cameraFile));
				ok(ulist);
			}
		}
	}

	@Override
	public void onBackPressed() {
		failed();
	}

	private class GVAdapter extends BaseAdapter {
		private DisplayImageOptions dio;
		/**
		 * Selection flags indexed by grid position. Index 0 matches the camera tile and is never
		 * toggled, because taps on position 0 go to the camera.
		 */
		private List<Boolean> checkList;

		public GVAdapter(int failedRes, int loadingRes) {
			dio = FileTools.getDio(loadingRes, failedRes, Bitmap.Config.RGB_565,
					false, true);
			checkList = new ArrayList<Boolean>();
			for (int i = 0, len = ulist.size(); i < len; i++) {
				checkList.add(false);
			}
			checkList.add(0, false);
		}

		public void changeCheck(int position) {
			// Toggles the flag first, then counts every true flag to check the limit.
			checkList.set(position, !checkList.get(position));
			int count = 0;
			for (boolean b : checkList) {
				if (b)
					count++;
			}
			// Example: with max 3 and three images checked, checking a fourth makes the count 4,
			// so the toggle is undone and the limit toast is shown. Unchecking never goes over the
			// limit, so it always refreshes the grid.
			if (count > max) {
				checkList.set(position, !checkList.get(position));
				Tools.showToast("最多能选择" + max + "张图片");
			} else {
				notifyDataSetChanged();
			}
		}

		public List<Uri> getCheckUri() {
			ArrayList<Uri> list = new ArrayList<Uri>();
			// Walks positions up to ulist's size, so each checked flag is mapped to the URI at the
			// same position.
			for (int i = 0, len = PicLibActivity.this.ulist.size(); i < len; i++) {
				if (checkList.get(i)) {
					list.add(ulist.get(i));
				}
			}
			return list;
		}

		@Override
		public int getCount() {
			return ulist.size();
		}

		@Override
		public Object getItem(int position) {
			return ulist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = View.inflate(PicLibActivity.this,
						R.layout.pic_lib_item, null);
				holder = new Holder();
				holder.image = (ImageView) convertView.findViewById(R.id.iv);
				holder.mask = (ImageView) convertView.findViewById(R.id.iv2);
				holder.check = (ImageView) convertView.findViewById(R.id.iv3);

				// Three tiles per row, each a third of the screen width minus 2dp for spacing.
				int size = Tools.getScreenWidth() / 3 - DensityUtils.dip2px(PicLibActivity.this, 2.0f);
				// The same square size is used for the photo and its mask overlay, so the overlay
				// covers the tile exactly. For example, on a 1080-pixel-wide screen where 2dp is 6
				// pixels, each square is 360 - 6 = 354 pixels.
				FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(size, size);
				holder.image.setLayoutParams(p);
				holder.mask.setLayoutParams(p);

				// The check icon size is in raw pixels, not dp, and the icon is pinned to the
				// tile's right edge.
				FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(48, 48);
				p2.gravity = Gravity.RIGHT;
				holder.check.setLayoutParams(p2);

				convertView.setTag(holder);
			} else {
				// A recycled view keeps its sizing from first inflation, so only its content and
				// visibility are updated below.
				holder = (Holder) convertView.getTag();
			}
			Uri uri = ulist.get(position);
			// The camera tile hides the mask and the check icon and shows the camera drawable
			// instead of loading an image.
			if (position == 0 || uri == null) {
				holder.mask.setVisibility(View.GONE);
				holder.check.setVisibility(View.GONE);
				holder.image.setImageResource(R.drawable.camera);
			} else {
				ImageLoader.getInstance()
						.displayImage(uri.toString(), holder.image, dio);
				// Every image tile shows a check icon. Only checked tiles also show the mask, with
				// the checked icon.
				if (checkList.get(position)) {
					holder.mask.setVisibility(View.VISIBLE);
					holder.check.setVisibility(View.VISIBLE);
					holder.check.setImageResource(R.drawable.checked);
				} else {
					holder.mask.setVisibility(View.GONE);
					holder.check.setVisibility(View.VISIBLE);
					holder.check.setImageResource(R.drawable.check_not);
				}
			}
			return convertView;
		}

		private class Holder {
			ImageView image, mask, check;
		}
	}
}
