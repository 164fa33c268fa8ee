/*
 * Lists the home page's product types, each with an icon, name, description and state text. The
 * icon is not part of the data; it is resolved by name from the app's drawables using the type's
 * id.
 */
package com.fentaria.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.ApiModels.ProductType;

import java.util.ArrayList;

/**
 * 首页列表适配器
 * @ClassName HomeListAdapter
 */
public class HomeListAdapter extends BaseAdapter {

	private ArrayList<ProductType> items;
	private LayoutInflater inflater;
	private Context context;
	
	public HomeListAdapter(Context context, ArrayList<ProductType> items){
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ProductType item = items.get(position);
		if(convertView==null){
			// Inflated with no parent and only when no recycled row is offered; the four views are
			// then refilled for this type.
			convertView = inflater.inflate(R.layout.item_home_list, null);
		}
		ImageView ivImg = (ImageView)convertView.findViewById(R.id.tv_item_home_img);
		TextView tvName = (TextView)convertView.findViewById(R.id.tv_item_home_name);
		TextView tvDescription = (TextView)convertView.findViewById(R.id.tv_item_home_description);
		TextView tvState = (TextView)convertView.findViewById(R.id.tv_item_home_type);
		
		//添加图标
		int imgId = context.getResources().getIdentifier("invest_type_"+item.typeId, "drawable", context.getPackageName());
		ivImg.setImageResource(imgId);
		tvName.setText(item.typeName);
		tvDescription.setText(item.typeDescription);
		tvState.setText(item.typeState);
		
		return convertView;
	}

}
