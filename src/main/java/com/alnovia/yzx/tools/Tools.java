/*
 * Static helpers used across the app: activity and web navigation, a shared toast, date and age
 * formatting, MD5 hashing, screen size, image file paths, JPEG compression, image cropping and
 * preference storage. Several helpers reach the app through the static MyApplication.myapp rather
 * than a passed Context. That field must be set before they run. The per-user preference helpers
 * and isGuide also read the current UserInfo from it. goCut and bitmapToBase64Str_compress hand
 * their results back through the shared field photoTemp and through compressBitmap.
 */
package com.alnovia.yzx.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alnovia.yzx.ChatActivity;
import com.alnovia.yzx.MyApplication;
import com.alnovia.yzx.SecondActivity;
import com.alnovia.yzx.entity.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.kymjs.kjframe.utils.PreferenceHelper;

@SuppressLint("SimpleDateFormat")
public class Tools {

	/**
	 * Request code that goCut passes to startActivityForResult, so the fragment can tell the crop
	 * result apart from other results.
	 */
	public static final int CAMERA_CUT = 136;
	/**
	 * Set by goCut to the file the crop app writes into, so the code handling the CAMERA_CUT
	 * result can find it.
	 */
	public static File photoTemp;

	public static MyApplication getApplication(Context context) {
		return (MyApplication) context.getApplicationContext();
	}

	public static void goSecondActivity(String tag, Activity from,
			String[] keys, String[] values) {
		Intent in = new Intent(from, SecondActivity.class);
		in.putExtra("tag", tag);
		if (keys != null && values != null) {
			// Only the first min(keys, values) pairs are added, so extra entries in the longer
			// array are dropped.
			int min = Math.min(keys.length, values.length);
			for (int i = 0; i < min; i++) {
				in.putExtra(keys[i], values[i]);
			}
		}
		from.startActivity(in);
	}

	/**
	 * A single Toast is shared, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	public static Toast to;

	public static void showToast(String str) {
		if (to == null)
			to = Toast.makeText(MyApplication.myapp, str, Toast.LENGTH_SHORT);
		else
			to.setText(str);
		to.show();
	}

	/**
	 * Whole years since a millisecond timestamp, counting 365-day years. Example: a timestamp 3.5
	 * × 365 days ago gives "3". A future timestamp gives "", and so does text that is not a
	 * number.
	 */
	public static String timestamp_2_age(final String timestamp) {
		String s = "";
		try {
			long now = System.currentTimeMillis();
			long cha = now - Long.parseLong(timestamp);
			if (cha < 0)
				return "";
			else {
				int year = (int) (cha / 1000 / 60 / 60 / 24 / 365);
				return String.valueOf(year);
			}
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Builds "yyyy-MM-dd" and parses it in the default time zone, so the result is local midnight
	 * in milliseconds. Example: (15, 3, 7) becomes "2015-03-07". The result is -1 if parsing
	 * fails.
	 */
	public static long ymd_2_timestamp(int y, int m, int d) {
		String str_mon, str_day, str_year;
		// Zero-padding keeps the string matching the "yyyy-MM-dd" pattern.
		if (m < 10)
			str_mon = "0" + m;
		else
			str_mon = String.valueOf(m);

		if (d < 10)
			str_day = "0" + d;
		else
			str_day = String.valueOf(d);

		// A year below 100 is taken as 20yy, so 15 becomes "2015" and 5 becomes "2005".
		if (y < 100)
			str_year = String.valueOf(2000 + y);
		else
			str_year = String.valueOf(y);

		String time = new StringBuffer().append(str_year).append("-")
				.append(str_mon).append("-").append(str_day).toString();

		SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd");
		long l = -1;
		try {
			Date dd = ff.parse(time);
			l = dd.getTime();
		} catch (ParseException e) {
		}
		return l;

	}

	public static int getScreenWidth() {
		return MyApplication.myapp.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Display height minus the system status bar height, read from the framework dimen
	 * "status_bar_height".
	 */
	public static int getScreenHeight() {
		int px = 0;
		Resources resources = Resources.getSystem();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen",
				"android");
		px = resources.getDimensionPixelSize(resourceId);
		return MyApplication.myapp.getResources().getDisplayMetrics().heightPixels
				- px;
	}

	/**
	 * A user counts as logged in only with a non-empty mobile and non-null password, gender and
	 * type.
	 */
	public static boolean isUserUseful(UserInfo user) {
		if (user != null) {
			if (!StrTools.isEmptyStr(user.getMobile())
					&& user.getPwd() != null && user.getGender() != null
					&& user.getType() != null)
				return true;
		}
		return false;
	}

	public static void exec(Runnable run) {
		new Thread(run).start();
	}

	/**
	 * Returns the lowercase 32-character hex digest of the text's default-charset bytes, or null
	 * if hashing fails.
	 */
	public static String MD5(String text) {
		String s = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(text.getBytes());
			byte b[] = md.digest();

			int i;

			StringBuffer sb = new StringBuffer();
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				// Bytes are signed in Java, so -1 is shifted to 255. It then prints as "ff".
				if (i < 0)
					i += 256;
				// Pads single-digit values so each byte yields two hex characters, e.g. 10 becomes
				// "0a".
				if (i < 16)
					sb.append("0");
				sb.append(Integer.toHexString(i));
			}
			return sb.toString();

		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Handler() binds to the Looper of the thread that first loads Tools, and runOnMain posts
	 * there.
	 */
	private final static Handler handler = new Handler();

	public static final void runOnMain(Runnable run) {
		handler.post(run);
	}

	public static final void log(String str) {
		Log.e("--------->>", str);
	}

	public static File getImageDir(Context context) {
		return context.getExternalFilesDir("images");
	}

	public static File getAutoImageFile(Context context) {
		return new File(getImageDir(context), "i" + System.currentTimeMillis());
	}

	/**
	 * Resolves a content Uri to an existing file path through the first row's MediaStore DATA
	 * column. With no cursor, the Uri's own path is tried. Returns "" when no existing file is
	 * found.
	 */
	public static String uri2FilePath(Context context, Uri uri) {
		String s = "";
		Cursor cursor = context.getContentResolver().query(uri, null, null,
				null, null);
		if (cursor != null) {
			String picturePath;
			try {
				cursor.moveToFirst();
				int columnIndex = cursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				picturePath = cursor.getString(columnIndex);
			} finally {
				cursor.close();
			}
			// The literal text "null" is treated the same as a missing column value.
			if (picturePath == null || picturePath.equals("null")) {
				return s;
			}
			File file = new File(picturePath);
			if (file.exists())
				s = file.getAbsolutePath();
		} else {
			File file = new File(uri.getPath());
			if (file.exists())
				s = file.getAbsolutePath();
		}
		return s;
	}

	public static void goCut(File file, Fragment fragment) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(file), "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		// A new timestamped file is made for each crop, and the crop app writes into it because
		// "return-data" is false.
		photoTemp = getAutoImageFile(MyApplication.myapp);
		intent.putExtra("output", Uri.fromFile(photoTemp));
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);
		fragment.startActivityForResult(intent, CAMERA_CUT);
	}

	public static boolean isEmptyList(List<?> list) {
		return list == null || list.isEmpty();
	}

	/**
	 * Compresses to about 90 KB of JPEG and Base64-encodes it. The bitmap is recycled, so the
	 * caller must not draw it afterwards. Returns null for a null bitmap.
	 */
	public static String bitmapToBase64Str_compress(Bitmap bitmap) {
		String data = null;
		byte[] lastBin = null;

		if (bitmap == null)
			return data;

		lastBin = compressBitmap(bitmap, 90f);

		bitmap.recycle();

		data = Base64.encodeToString(lastBin, Base64.DEFAULT);

		return data;
	}

	public static void goChatActivity(Activity from, String mobile,
			String name, String url) {
		Intent intent = new Intent(from, ChatActivity.class);
		intent.putExtra("mobile", mobile);
		intent.putExtra("name", name);
		if (!StrTools.isEmptyStr(url))
			intent.putExtra("url", url);
		from.startActivity(intent);
	}

	@SuppressLint("SimpleDateFormat")
	public static String stampToTime(String stamp) {
		String s = "";
		try {
			Date date = new Date(Long.parseLong(stamp));
			Date now = new Date(System.currentTimeMillis());
			{
				SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd");
				String[] ts = ff.format(date).split("-");
				String[] tss = ff.format(now).split("-");
				int y1 = Integer.parseInt(ts[0]);
				int m1 = Integer.parseInt(ts[1]);
				int d1 = Integer.parseInt(ts[2]);

				int y2 = Integer.parseInt(tss[0]);
				int m2 = Integer.parseInt(tss[1]);
				int d2 = Integer.parseInt(tss[2]);

				if (y1 == y2) {
					if (m1 == m2) {
						if (d1 == d2) {
							SimpleDateFormat ss = new SimpleDateFormat(
									"HH:mm:ss");
							String time = ss.format(date);
							s = "今天 " + time;
						} else if (d2 - d1 == 1) {
							SimpleDateFormat ss = new SimpleDateFormat("HH:mm");
							String time = ss.format(date);
							s = "昨天 " + time;
						} else if (d2 - d1 == 2) {
							SimpleDateFormat ss = new SimpleDateFormat("HH:mm");
							String time = ss.format(date);
							s = "前天 " + time;
						} else {
							SimpleDateFormat ss = new SimpleDateFormat(
									"dd日 HH:mm");
							s = ss.format(date);
						}
					} else {
						SimpleDateFormat ss = new SimpleDateFormat(
								"MM月dd日");
						s = ss.format(date);
					}
				} else {
					SimpleDateFormat ss = new SimpleDateFormat(
							"yyyy年MM月dd日");
					s = ss.format(date);
				}

			}
		} catch (Exception e) {
		}
		return s;
	}

	public static boolean isActivityAlive(Activity activity) {
		if (activity == null || activity.isFinishing())
			return false;
		return true;
	}

	public static void savePrivateValue(String key, String value) {
		// Private values are stored per user, in a preference file named after the current user's
		// mobile. getUserInfo() must not be null here.
		PreferenceHelper.write(MyApplication.myapp, MyApplication.myapp
				.getUserInfo().getMobile(), key, value);
	}

	/**
	 * Reads from the same per-user preference file that savePrivateValue writes, so a user must be
	 * set.
	 */
	public static String getPrivateValue(String key) {
		return PreferenceHelper.readString(MyApplication.myapp, MyApplication.myapp
				.getUserInfo().getMobile(), key);
	}
	
	/**
	 * Unlike the private values, these go into one shared preference file named "wt", whatever the
	 * user.
	 */
	public static void saveCommentValue(String key, String value) {
		PreferenceHelper.write(MyApplication.myapp, "wt", key, value);
	}

	public static String getCommentValue(String key) {
		return PreferenceHelper.readString(MyApplication.myapp, "wt", key);
	}

	/**
	 * With no user the app is treated as in guide mode. Otherwise the mode depends on the user's
	 * type being "g".
	 */
	public static boolean isGuide() {
		UserInfo user = MyApplication.myapp.getUserInfo();
		if (user == null)
			return true;
		else
			return user.getType().equals("g");
	}

	public static boolean isLoginIn() {
		return isUserUseful(MyApplication.myapp.getUserInfo());
	}

	public static void callPhone(String mobile, Context context) {
		Intent intentPhone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
				+ mobile));
		context.startActivity(intentPhone);
	}

	/**
	 * 
	 * 从父亲那里remove自己
	 * 
	 * @param v
	 */
	public static void removeSelfFromParent(View v) {
		ViewGroup vp = (ViewGroup) v.getParent();
		if (vp != null)
			vp.removeView(v);
	}

	/**
	 * 逐步降低JPEG质量，直到数据不超过 target_size_k KB
	 * 
	 * @param bitmap
	 * @param target_size_k
	 * @return
	 */
	public static byte[] compressBitmap(Bitmap bitmap, float target_size_k) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int quality = 100;
		// Quality drops by 4 per pass from 100 until the JPEG fits the target. Example: with a 90
		// KB target, a 200 KB image at 100 is retried at 96, 92 and so on.
		while (baos.toByteArray().length / 1024f > target_size_k) {
			quality -= 4;
			// The stream is cleared before each retry so the size check sees only the newest
			// encoding.
			baos.reset();
			if (quality < 1) {
				break;
			}
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		return baos.toByteArray();
	}
	
	/**
	 * Reads the whole "data.db" asset as JSON and returns its "version" string, or null on any
	 * failure.
	 */
	public static String getVersion(){
		String s=null;
		try {
			InputStream in = MyApplication.myapp.getAssets().open("data.db");
			final byte b[] = new byte[in.available()];
			in.read(b);
			in.close();
			
			String json = new String(b);
			JSONObject jo = new JSONObject(json);
			s= jo.getString("version");
		} catch (Exception e) {
		}
		return s;
	}
	
	/**
	 * Throws if either array is null or the lengths differ. A repeated key keeps the last value
	 * put.
	 */
	public static JSONObject getJsonObject(String[] keys, String[] values) throws Exception {
		if (keys == null || values == null)
			throw new Exception("key 和 value 有为null的");
		if (keys.length != values.length)
			throw new Exception("key 和 value 长度不同");
		JSONObject jo = new JSONObject();
		for (int i = 0; i < values.length; i++) {
			jo.put(keys[i], values[i]);
		}
		return jo;
	}
	
	public static void goWeb(String url,Activity activity) {
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(it);
	}

}
