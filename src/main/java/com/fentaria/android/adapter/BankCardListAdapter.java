/*
 * Fills a list of bound bank cards, one row per card, with icon, name and card number, and tints
 * the row the user picked. The constructor installs the ListView's item-click listener. A tap
 * stores its index in selectedPosition, requests a redraw and then tells the optional
 * OnSelectBankCardListener. getView reads selectedPosition on every redraw to choose each row's
 * background. getCount, getItem and getView all read the caller's list object, so changes to it
 * appear only after a redraw.
 */
package com.fentaria.android.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.ImageLoader;
import com.fentaria.android.api.ApiModels.BoundBank;
import com.fentaria.android.view.CustomerViewInterface;
import com.fentaria.android.view.ImageCallBack;

import java.util.ArrayList;

public class BankCardListAdapter extends BaseAdapter {

	private ArrayList<BoundBank> bankCards;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private Context context;
	/**
	 * Index of the tinted row; -1 matches no position, so no row is tinted until a tap or
	 * setSelectedPosition.
	 */
	private int selectedPosition = -1;
	private CustomerViewInterface.OnSelectBankCardListener selectBankCardListener;
	
	public void setOnSelectBankCardListener(CustomerViewInterface.OnSelectBankCardListener listener){
		this.selectBankCardListener = listener;
	}
	
	/**
	 * Only stores the index; rows already on screen keep their old background until the adapter is
	 * redrawn, for example by notifyDataSetChanged.
	 */
	public void setSelectedPosition(int position){
		this.selectedPosition = position;
	}
	
	public BankCardListAdapter(Context context, ArrayList<BoundBank> bankCards, ListView listView){
		this.context = context;
		this.imageLoader = new ImageLoader();
		this.bankCards = bankCards;
		this.inflater = LayoutInflater.from(context);
		
		//设置点击监听，用于改变选定的银行卡
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedPosition = position;
				// The redraw is requested before the callback, so the tint follows the tap even
				// when no listener is set.
				notifyDataSetChanged();
				if(selectBankCardListener!=null){
					selectBankCardListener.OnSelectBankCard(position);
				} 
			}
		});
	}

	@Override
	public int getCount() {
		return bankCards.size();
	}

	@Override
	public Object getItem(int position) {
		return bankCards.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final BoundBank bankCard = bankCards.get(position);
		
		if (convertView == null) {
			// With a null convertView a new row is built; otherwise a row made for another card is
			// reused, and every field below must be overwritten.
			convertView = inflater.inflate(R.layout.item_bank_card_list, null);
		}
		
		View bankCardItemView = convertView.findViewById(R.id.view_bind_bank_card_item);
		
		/** 银行图标 */
		ImageView bankIcon = (ImageView) convertView.findViewById(R.id.tv_item_bank_card_icon);
		/** 银行名称 */
		TextView bankName = (TextView) convertView.findViewById(R.id.tv_item_bank_card_name);
		/** 卡号 */
		TextView bankCardNumber = (TextView) convertView.findViewById(R.id.tv_item_bank_card_number);
		/** 银行类型 */
		TextView bankType = (TextView) convertView.findViewById(R.id.tv_item_bank_card_type);
		Button btnDelete = (Button)convertView.findViewById(R.id.tv_item_bank_card_delete);
		
		
		// With a null or empty URL the icon is reset to the default, so a recycled row does not
		// keep the previous card's icon.
		if(bankCard.bankImageUrl!=null && !bankCard.bankImageUrl.isEmpty()){
			//异步加载银行图标
			BitmapDrawable drawable = imageLoader.displayImage(bankCard.bankImageUrl,bankIcon,
					new ImageCallBack() {
				@Override
				public void imageLoad(ImageView imageView, BitmapDrawable bitmapDrawable) {
					//获取图片后，如果图片存在则显示图片
					if(bitmapDrawable!=null){
						imageView.setImageBitmap(bitmapDrawable.getBitmap());
					} 
				}
			});//end displayImage
			//已有图片则直接显示，否则显示默认图片
			if(drawable!=null){
				bankIcon.setImageBitmap(drawable.getBitmap());
			}else{
				bankIcon.setImageResource(R.mipmap.bank_empty);
			}
		}else{
			bankIcon.setImageResource(R.mipmap.bank_empty);
		}
		//显示银行名
		bankName.setText(bankCard.bankName);
		//隐藏删除按钮
		btnDelete.setVisibility(View.GONE);
		//显示卡号
		bankCardNumber.setText(bankCard.bankNo);
		
		//如果选中的是当前位置，应该改变背景色
		if(position==selectedPosition){
			bankCardItemView.setBackgroundColor(context.getResources().getColor(R.color.white_30_percent));
		}else{
			bankCardItemView.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		
		return convertView;
	}
	
	@Override
	public boolean areAllItemsEnabled() {		
		return true;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}

}
