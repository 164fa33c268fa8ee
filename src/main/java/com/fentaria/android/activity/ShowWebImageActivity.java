/*
 * Full-screen viewer that decodes an image file, named by the "image" extra, on a worker thread
 * and shows it in a ZoomableImageView. The screen closes when the image is touched. The thread
 * stores the decoded bitmap in a field and posts MSG_SHOW_IMAGE, and the Handler sets the bitmap
 * on the view from the activity's thread.
 */
package com.fentaria.android.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import com.fentaria.android.R;
import com.fentaria.android.view.CustomerViewInterface;
import com.fentaria.android.view.ZoomableImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ShowWebImageActivity extends Activity {
	private ZoomableImageView imageView;
	private String imagePath = null;
	private String imageUrl;
	private Drawable drawable = null;
	private Bitmap bitmap = null;
	private View rootLayout;

	private static final int MSG_SHOW_IMAGE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_show_webimage);
		// FLAG_NOT_TOUCH_MODAL passes touches outside this window's bounds to the windows behind
		// it.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		imagePath = this.getIntent().getStringExtra("image");
		imageUrl = this.getIntent().getStringExtra("imageUrl");
		rootLayout = this.findViewById(R.id.layout_webimage);
		imageView = (ZoomableImageView) this.findViewById(R.id.show_webimage_imageview);
		//点击屏幕
		imageView.setOnImageTouchedListener(new CustomerViewInterface.OnImageTouchedListener() {
			@Override
			public void onImageTouched() {
				finish();
			}
		});

		// A null or empty path starts no thread, so the view stays empty until it is touched.
		if(imagePath != null && !imagePath.equals("")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
                        loadLocalImage(imagePath, imageUrl);
					} catch (Exception e)
					{
					}
				}
			}).start();
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case MSG_SHOW_IMAGE:

				// A bitmap that failed to decode is null, and the view is then left unchanged.
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}

			}
		}
	};

	@SuppressWarnings("unused")
    private void loadLocalImage(String imagePath, String imageUrl) {
		try {
			File file = new File(imagePath);
			// A missing file sends no message; when BitmapFactory.decodeFile cannot decode the
			// data it returns null, and the Handler skips a null bitmap.
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(imagePath);
				handler.sendEmptyMessage(MSG_SHOW_IMAGE);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Opens a network stream on the calling thread, so this method must not be called from the
	 * main thread.
	 */
	public Drawable loadRemoteImage(String imageUrl) throws IOException {

		drawable = Drawable.createFromStream((InputStream) new URL(imageUrl).getContent(), "src");
		handler.sendEmptyMessage(MSG_SHOW_IMAGE);

        return drawable;
	}

}
