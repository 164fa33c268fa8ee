/*
 * Shows a read-only list of bids on a fixed-term product, with each bidder's name, amount and
 * time. Rows are disabled, and each row's id is its position.
 */
package com.fentaria.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.ApiModels.InvestItem;

import java.util.ArrayList;

/**
 * 定期投资，投标记录列表适配器
 * @ClassName InvestHistoryAdapter
 */
public class InvestHistoryAdapter extends BaseAdapter {

	private ArrayList<InvestItem> histories;
	private LayoutInflater inflater;
	
	public InvestHistoryAdapter(Context context, ArrayList<InvestItem> histories){
		this.histories = histories;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return histories.size();
	}

	@Override
	public Object getItem(int position) {
		return histories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the index, so it changes whenever items are inserted or the list is
		// reordered.
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Disabled rows ignore taps and show no pressed or selected state.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InvestItem item = histories.get(position);
		if(convertView==null){
			// Inflated only when no recycled row is given; otherwise the three texts of a reused
			// row are overwritten below.
			convertView = inflater.inflate(R.layout.item_invest_history, null);
		}
		/** 投标名字（用户：***） */
		TextView tvName = (TextView)convertView.findViewById(R.id.tv_invest_history_name);
		/** 投标金额 */
		TextView tvMoney = (TextView)convertView.findViewById(R.id.tv_invest_history_money);
		/** 投标时间 */
		TextView tvTime = (TextView)convertView.findViewById(R.id.tv_invest_history_time);
		
		tvName.setText(item.investName);
		tvMoney.setText(item.investAmount);
		tvTime.setText(item.investTime);
		
		return convertView;
	}

}
