/*
 * Loads bitmaps for image views through three tiers. The first is an in-memory map of soft
 * references keyed by URL, the second is files in ImageFileUtils.imageDir named after the last URL
 * path segment, and the last is a background download that fills both. load passes every bitmap it
 * finds to the listener through a Handler, but returns it directly only on a memory or disk hit.
 */
package com.fentaria.android.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.fentaria.android.util.ImageFileUtils;
import com.fentaria.android.util.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmap缓存管理
 * 
 */
public class BitmapCache
{
	/**
	 * Synchronized because the download thread writes entries while load reads them. Soft
	 * references let the VM reclaim bitmaps under memory pressure, after which the entry stays but
	 * yields null.
	 */
	private Map<String,SoftReference<Bitmap>> memoryCache = null;
	
	public BitmapCache()
	{
		memoryCache = Collections.synchronizedMap(new HashMap<String,SoftReference<Bitmap>>());
	}
	
	public interface BitmapListener
	{
		/**
		 * 调用者在此方法中实现图片的显示
		 * 
		 * @param view
		 * @param bitmap
		 */
		void onBitmapLoaded(ImageView view, Bitmap bitmap);
	}
	
	/**
	 * 根据指定的path加载图片，如果path对应的图片已经被缓存过，则直接从缓存中读取。如果没有，则到网络上下载或从SD卡中读取（存在于SD卡中）
	 * 
	 * 如果是从外部调用，请传递一个非null的listener参数！
	 * 
	 * @param url
	 * @param listener
	 * @return 返回对应的图片Bitmap（取自内存缓存或SD卡）；两处都没有时开始下载并返回null，下载后的图片交给listener
	 */
	public Bitmap load(final ImageView imageView, final String url, final BitmapListener listener)
	{
		Log.d("TAG", url);
		// Created on the calling thread, so load must run on a thread with a Looper. The listener
		// is then called on that thread even on a cache hit, after load has returned, and a null
		// listener throws when the message is handled.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) 
			{
				listener.onBitmapLoaded(imageView, (Bitmap)msg.obj);
			}
		};
		
		Bitmap bitmap = null;
		if (memoryCache.containsKey(url))// 判断是否已经进行过缓存
		{
			SoftReference<Bitmap> softBitmap = memoryCache.get(url);
			bitmap = softBitmap.get();
			if (bitmap != null)
			{
				handler.sendMessage(handler.obtainMessage(0, bitmap));
				return bitmap;
			}
		}
		if (bitmap == null)// 未缓存、下载失败或软引用已被回收
		{// 1.获取文件名
			String fileName = url.substring(url.lastIndexOf("/") + 1);
			// 2.查找文件中是否已经有符合要求的文件
			File imageDir = new File(ImageFileUtils.imageDir);
			File[] files = imageDir.listFiles();
			if(files != null) {
				int i = 0;
				for(;i < files.length; i++)
				{
					if (fileName.equals(files[i].getName()))// 如果文件名相同
					{
						break;
					}
				}
				if (i < files.length)// 如果之前已经下载过了.则将文件中的读取
				{
					// A disk hit is not added to memoryCache, so later loads of the same URL
					// decode the file again. If decoding fails, the listener receives null.
					bitmap = BitmapFactory.decodeFile(ImageFileUtils.imageDir + fileName);
					handler.sendMessage(handler.obtainMessage(0, bitmap));
					return bitmap;
				}
			}
			// 如果之前没有下载过.则下载并存入文件中
			LogUtils.logDebug("TAG", url);
			downloadAndSave(url, handler);
		}
		
		return null;
	}
	
	/**
	 * 下载图片并存入缓存中
	 * 
	 * @param url
	 * @param handler
	 */
	private void downloadAndSave(final String url, final Handler handler)
	{
		new Thread(){

			@Override
			public void run()
			{
				// A failed download still stores a soft reference to null and sends null to the
				// listener, so the next load for that URL tries again.
				Bitmap bitmap = BitmapFactory.decodeStream(ImageFileUtils.openUrlStream(url));
				// 1.保存到软引用中
				memoryCache.put(url, new SoftReference<Bitmap>(bitmap));
				
				Message message = handler.obtainMessage(0, bitmap);
				handler.sendMessage(message);
				
				// 下载失败时不写入文件
				if (bitmap == null)
				{
					return;
				}
				
				// 2.保存到文件中
				File dir = new File(ImageFileUtils.imageDir);
				if (!dir.exists())
				{
					dir.mkdirs();
				}
				File imageFile = new File(ImageFileUtils.imageDir + url.substring(url.lastIndexOf("/") + 1));
				if (!imageFile.exists())// 如果文件不存在。这里有可能有文件名相同。但还是不管了!
				{
					try
					{
						imageFile.createNewFile();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				try
				{
					FileOutputStream out = new FileOutputStream(imageFile);
					// The file is always written as PNG, whatever the source format; the quality
					// value 100 has no effect for PNG.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}
}
