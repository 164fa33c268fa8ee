/*
 * File and image helpers: they open a URL stream, copy and delete files, and load bitmaps from
 * assets or paths. loadBitmapOrDownload fetches a bitmap from a local cache file, or downloads it
 * and saves it there. Failures mostly show up as a null result or a printed stack trace rather
 * than an exception; copyFile is the one that throws IOException.
 */
package com.fentaria.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageFileUtils {
	/**
	 * Computed once at class load from the external storage root, with a trailing slash so file
	 * names can be appended directly.
	 */
	public static String imageDir = Environment.getExternalStorageDirectory()+"/com.fentaria.imgs/";

	/**
	 * 打开网络连接流
	 */
	public static InputStream openUrlStream(String url) {
		// Any failure, such as a malformed URL or an HTTP error status, is swallowed and null is
		// returned, so callers must null-check the result.
		InputStream is = null;
		try {
			URL connectUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) connectUrl
					.openConnection();
			is = conn.getInputStream();
		} catch (Exception e) {
		}
		return is;
	}

	/**
	 * 复制文件
	 */
	public static void copyFile(File source, File target) throws IOException {
		InputStream bufferedInput = new BufferedInputStream(
				new FileInputStream(source));
		OutputStream bufferedOutput = new BufferedOutputStream(
				new FileOutputStream(target));
		try {
			// Blocks until the whole source is copied; an existing target file is overwritten from
			// the start.
			StreamUtils.copyStream(bufferedInput, bufferedOutput);
			bufferedOutput.flush();
		} finally {
			StreamUtils.closeQuietly(bufferedInput, bufferedOutput);
		}

	}

	/**
	 * 删除指定文件
	 */
	public static void deleteFile(String path) {
		File file = new File(path);
		// Only deletes regular files the process can write; directories and missing paths are
		// ignored silently.
		if (file != null && file.isFile() && file.canWrite()) {
			file.delete();
		}
	}

	// 从assets中获取icon的图片
	public static Bitmap loadAssetBitmap(Context context, String fileName) {
		Bitmap image = null;
		AssetManager assetManager = context.getResources().getAssets();
		InputStream is;
		try {
			is = assetManager.open("icon/" + fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}
	
	public static Drawable loadDrawable(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		Drawable drawable = Drawable.createFromPath(path);
		return drawable;
	}

	/**
	 * 判断本地是否缓存有该文件
	 */
	public static boolean fileExists(String filename) {
		File file = new File(filename);
		return file.isFile() && file.exists();
	}

	public static Bitmap loadBitmapOrDownload(String url, String filename) {
		Bitmap image = null;

		File file = new File(filename);
		// An empty filename never exists as a file, so it always takes the download path and is
		// decoded straight from the stream without caching.
		if (file.exists()) { // 本地图片缓存是否存在
			image = BitmapFactory.decodeFile(filename); // 直接从缓存文件获取
		} else {
			URL picUrl = null;
			try {
				picUrl = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return image;
			}

			HttpURLConnection conn = null;
			InputStream inputStream = null;
			FileOutputStream out = null;
			try {
				conn = (HttpURLConnection) picUrl
						.openConnection();
				// A connect timeout of 0 makes the connect wait indefinitely.
				conn.setConnectTimeout(0);
				conn.setDoInput(true);
				conn.connect();
				inputStream = conn.getInputStream();
				// 保存图片
				if (!filename.isEmpty()) {
					File fileNew = new File(filename);
					out = new FileOutputStream(fileNew);
					byte[] buffer = new byte[1024];
					int read;
					while ((read = inputStream.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					out.close();
					// 流已读完，从保存的文件解码
					image = BitmapFactory.decodeFile(filename);
				} else {
					image = BitmapFactory.decodeStream(inputStream);
				}
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				// Streams are closed first so the partly written file is no longer open when it is
				// deleted below.
				StreamUtils.closeQuietly(out, inputStream);
				if (conn != null) {
					conn.disconnect();
				}
				file.delete(); // 下载中断时删除不完整的缓存文件
			}
		}
		return image;
	}
}
