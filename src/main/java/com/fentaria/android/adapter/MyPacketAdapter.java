/*
 * Adapts a list of packets for a ListView, one row per packet showing its name, amount and
 * validity text.
 */
package com.fentaria.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.ApiModels.Packet;

import java.util.ArrayList;

public class MyPacketAdapter extends BaseAdapter{
	private ArrayList<Packet> packets;
	private Context context;
	private LayoutInflater inflater;
	
	
	public MyPacketAdapter(Context context, ArrayList<Packet> packets){
		this.context = context;
		// Keeps the caller's list itself, not a copy, so the caller must call notifyDataSetChanged
		// after changing it.
		this.packets = packets;
		inflater = LayoutInflater.from(context);
	}
	
	
	@Override
	public int getCount() {
		return packets.size();
	}

	@Override
	public Object getItem(int position) {
		return packets.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows are addressed only by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Packet packet = packets.get(position);
		
		if(convertView == null){
			// Reused rows skip inflation. All three texts are set below on every call, so a reused
			// row does not keep another packet's values.
			convertView = inflater.inflate(R.layout.item_my_packet_list, null);
		}
		
		TextView tvName = (TextView) convertView.findViewById(R.id.tv_my_packet_name);
		TextView tvMoney = (TextView) convertView.findViewById(R.id.tv_my_packet_money);
		TextView tvValidTime = (TextView) convertView.findViewById(R.id.tv_my_packet_valid_time);
		
		tvName.setText(packet.packetName);
		tvMoney.setText(packet.packetAmount);
		tvValidTime.setText(packet.packetLimit);
		
		return convertView;
	}
}
