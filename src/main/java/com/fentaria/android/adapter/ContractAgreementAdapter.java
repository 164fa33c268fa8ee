/*
 * Lists contract images with their names and loads each image through the shared Universal Image
 * Loader instance. getView clears the image's click handler and starts the load with the options
 * built in the constructor. Only when loading completes does it install a handler that opens
 * ShowWebImageActivity with the disk-cached file path. A failed load leaves the image without a
 * handler, so it cannot be opened.
 */
package com.fentaria.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.fentaria.android.R;
import com.fentaria.android.activity.ShowWebImageActivity;
import com.fentaria.android.api.ApiModels.ImageData;
import com.fentaria.android.util.LogUtils;

import java.util.ArrayList;

/**
 * 合同协议列表所用的适配器
 * @ClassName ContractAgreementAdapter
 */
public class ContractAgreementAdapter extends BaseAdapter {

	private ArrayList<ImageData> contracts;
	private LayoutInflater inflater;
	private Context context;
	private ImageLoader imageLoader;
	private final DisplayImageOptions options;
	
	public ContractAgreementAdapter(Context context, ArrayList<ImageData> contracts){
		this.context = context;
		this.contracts = contracts;
		this.inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		// Images are cached in memory and on disk, and the disk copy is the file the click handler
		// passes on. RGB_565 uses two bytes per pixel instead of four, EXIF orientation is
		// applied, and the empty placeholder shows while loading.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.showImageOnLoading(R.mipmap.empty)
		.build();
	}
	
	public int getCount() {
		return contracts.size();
	}

	public Object getItem(int index) {
		return contracts.get(index);
	}

	public long getItemId(int index) {
		return 0;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		
		final ImageData imageData = contracts.get(index);
		
		if(convertView==null){
			convertView = inflater.inflate(R.layout.item_contract_agreement_list, null);
		}
		
		/** 图片 */
		final ImageView ivContract = (ImageView)convertView.findViewById(R.id.iv_item_contract_img);
		/** 协议名字 */
		TextView tvContractName = (TextView)convertView.findViewById(R.id.tv_item_contract_name);
		
		// Logs the URL each time a row is bound.
		LogUtils.logDebug("TAG", imageData.imageUrl);
		// A recycled row keeps no listener for the contract it showed before.
		ivContract.setOnClickListener(null);
		imageLoader.displayImage(
				imageData.imageUrl, //要显示的图片的URL
				ivContract, //指定了显示图片的ImageView
				options,//显示图片的参数
				new ImageLoadingListener() {
					
					@Override
					public void onLoadingFailed(String url, View v, FailReason reason) {
						
					}
					
					@Override
					public void onLoadingComplete(String url, View v, Bitmap bitmap) {
						//点击查看大图
						ivContract.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								
								// The cache is looked up by URL at tap time, which relies on
								// cacheOnDisk(true) having stored the file.
								intent.putExtra("image", imageLoader.getDiskCache().get(imageData.imageUrl).getPath());
								intent.setClass(context, ShowWebImageActivity.class);
								context.startActivity(intent);
							}
						});
						
					}
					
					@Override
					public void onLoadingStarted(String url, View v) {
					}
					
					@Override
					public void onLoadingCancelled(String url, View v) {
					}
				}
				);
		
		tvContractName.setText(imageData.imageName);
		
		return convertView;
	}

}
