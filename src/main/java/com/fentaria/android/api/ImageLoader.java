/*
 * Fetches images by URL into BitmapDrawables on a fixed pool of three worker threads and keeps
 * them in a synchronized map of soft references. displayImage returns a cached drawable at once.
 * Otherwise it returns null and later delivers the downloaded drawable to the ImageCallBack
 * through a Handler bound to the calling thread.
 */
package com.fentaria.android.api;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.fentaria.android.view.ImageCallBack;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	private String defaultPath="";
	private Context context;
	
	//创建一缓存类, 使用HashMap存储图片名与图片文件
	private Map<String, SoftReference<BitmapDrawable>> bitmapCache = 
		Collections.synchronizedMap(new HashMap<String, SoftReference<BitmapDrawable>>());
	
	//创建线程池  
	private ExecutorService threadPool = Executors.newFixedThreadPool(3); 
	
	/**
	 * 异步下载
	 * @param url
	 * @param imageView
	 * @param callBack imageview下载成功后的回调
	 */
	public BitmapDrawable displayImage(final String url, final ImageView imageView, final ImageCallBack callBack){
		//查询缓存, 判断是否有相应的缓存图片
		if(bitmapCache.containsKey(url)){
			SoftReference<BitmapDrawable> softReference = bitmapCache.get(url);
			BitmapDrawable bitmapDrawable = softReference.get();
			
			// On a hit the drawable is returned directly and callBack is never called. A cleared
			// soft reference falls through to a new download.
			if(bitmapDrawable != null){
				return bitmapDrawable;
			}
		}
		
		//创建Handler对象
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				callBack.imageLoad(imageView, (BitmapDrawable)msg.obj);
			}
		};
		
		//在线程池中开启线程加载图片
		threadPool.submit(new Thread(){
			@Override
			public void run() {
				//加载图片
				BitmapDrawable bitmapDrawable = downloadBitmap(url);
				
				//向缓存中添加图片
				bitmapCache.put(url, new SoftReference<BitmapDrawable>(bitmapDrawable));
				
				//返回数据给UI线程
				Message msg = handler.obtainMessage(0, bitmapDrawable);
				handler.sendMessage(msg);
			}
		});
		return null;
	}

	//下载图片的方法
	public static BitmapDrawable downloadBitmap(String url){
		BitmapDrawable bitmapDrawable = null;
		// 首先获得URL连接
		
		URL drawableUrl;
		try {
			drawableUrl = new URL(url);
			// 获得URL连接
			HttpURLConnection conn = (HttpURLConnection) drawableUrl.openConnection();
			// A MalformedURLException or IOException leaves the result null, which is then cached
			// and passed to the callback like a real image.
			bitmapDrawable = new BitmapDrawable(conn.getInputStream());
			conn.disconnect();
		} catch (MalformedURLException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		} 
		return bitmapDrawable;
	}
}
