/*
 * Shows the user's messages, each row with a title and a time. The adapter sets no tap handling of
 * its own, so any reaction to a row click comes from whatever listener the ListView has.
 */
package com.fentaria.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.ApiModels.Message2;

import java.util.ArrayList;

public class MyMessageAdapter extends BaseAdapter {
	
	private ArrayList<Message2> messages;
	private LayoutInflater inflater;
	private Context context;
	
	public MyMessageAdapter(Context context, ArrayList<Message2> messages){
		this.context = context;
		this.messages = messages;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message2 item = messages.get(position);
		if(convertView == null){
			// Inflated only when no recycled row is given; a reused row's title and time are
			// overwritten below, so no text from an earlier message remains.
			convertView = inflater.inflate(R.layout.item_my_msg_list, null);
		}
		
		/** 信息名称 */
		TextView tvTitle = (TextView)convertView.findViewById(R.id.tv_my_msg_name);
		/** 时间 */
		TextView tvTime = (TextView)convertView.findViewById(R.id.tv_my_msg_time);
		
		tvTitle.setText(item.messageTitle);
		tvTime.setText(item.messageTime);
		
		return convertView;
	}

}
