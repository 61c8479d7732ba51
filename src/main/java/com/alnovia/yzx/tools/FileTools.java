package com.alnovia.yzx.tools;

import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.alnovia.yzx.MyApplication;
import com.alnovia.yzx.R;
import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.net.NetTools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileTools {
	/**
	 * Any exception while writing or closing is caught and ignored; each save replaces the whole
	 * file.
	 */
	public static void saveUser(UserInfo user){
		String json = JsonTool.objectToJson(user);
		byte[] buf = Base64.encode(json.getBytes(), Base64.DEFAULT);
		
		File file = new File(MyApplication.myapp.getFilesDir(),"import_user_info_file.inf");
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
			bos.write(buf);
			bos.flush();
		} catch (Exception e) {
		} finally {
			try {
				if (bos != null)
					bos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns null when the file is missing or when any read, decode or parse step throws.
	 */
	public static UserInfo getUser(){
		File file = new File(MyApplication.myapp.getFilesDir(),"import_user_info_file.inf");
		BufferedInputStream bis;
		byte[] buffer = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			// The buffer is sized from available() and filled by a single read call.
			buffer = new byte[bis.available()];
			bis.read(buffer);
			bis.close();
			String json = new String(Base64.decode(buffer, Base64.DEFAULT));
			return JsonTool.jsonToObj(json, UserInfo.class);
		} catch (Exception e) {
			return null;
		}
	}

	
	
	
	
	public static boolean isHttpUrl(String url){
		if(url != null && url.startsWith("http://")){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Matches relative server paths such as /photo/a.jpg, which the setters turn into full URLs by
	 * prefixing NetTools.HOME.
	 */
	public static boolean isHttpSubUrl(String url){
		if(url != null && url.startsWith("/photo")){
			return true;
		}else if(url != null && url.startsWith("/order_images")){
			return true;
		}else{
			return false;
		}
	}
	
	public static void setImagePhoto(ImageView iv,String url){
		// The default head stays in place when the URL is null or matches neither check.
		iv.setImageResource(R.drawable.default_head);
		if(isHttpSubUrl(url) || isHttpUrl(url)){
			if(isHttpSubUrl(url)){
				url = NetTools.HOME+url;
			}
			ImageLoader.getInstance().displayImage(url, iv,
					getDio(R.drawable.default_head, R.drawable.default_head, Bitmap.Config.RGB_565, true, true));
		}
	}
	
	public static void setImage(ImageView iv,String url){
		iv.setImageResource(R.drawable.default_image);
		if(isHttpSubUrl(url) || isHttpUrl(url)){
			if(isHttpSubUrl(url)){
				url = NetTools.HOME+url;
			}
			ImageLoader.getInstance().displayImage(url, iv,
					getDio(R.drawable.default_image, R.drawable.default_image, Bitmap.Config.RGB_565, true, true));
		}
	}
	
	/**
	 * Images decode with power-of-two downsampling and EXIF orientation; imageResOther covers both
	 * empty URIs and load failures.
	 */
	public static DisplayImageOptions getDio(int imageResLoadding,int imageResOther,Bitmap.Config bc,boolean cacheOnDisk,boolean cacheInMemory){
		return new DisplayImageOptions.Builder()
		.bitmapConfig(bc)
		.cacheInMemory(cacheInMemory)
		.cacheOnDisk(cacheOnDisk)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.resetViewBeforeLoading(false)
		.showImageForEmptyUri(imageResOther)
		.showImageOnFail(imageResOther)
		.showImageOnLoading(imageResLoadding)
		.build();
	}
	



}
