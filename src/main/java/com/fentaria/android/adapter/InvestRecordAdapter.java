/*
 * Shows a read-only list of cash-flow records for an investment. Each row shows the trade time,
 * the explainInfo text as the trade type, and the inOrEx text as the amount. Rows are disabled.
 */
package com.fentaria.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.ApiModels.CashFlow;

import java.util.ArrayList;

/**
 * 查看投资记录列表适配器
 * @ClassName InvestRecordAdapter
 */
public class InvestRecordAdapter extends BaseAdapter {

	private ArrayList<CashFlow> records;
	private Context context;
	private LayoutInflater inflater;
	
	public InvestRecordAdapter(Context context, ArrayList<CashFlow> records){
		this.context = context;
		this.records = records;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Disabled rows ignore taps and show no pressed state, so the list is only for viewing.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CashFlow record = records.get(position);
		if(convertView==null){
			// Inflated only when no recycled row is given; a reused row is refilled below with
			// this record's values.
			convertView = inflater.inflate(R.layout.item_invest_record, null);
		}
		/** 投资时间 */
		TextView tvDate = (TextView)convertView.findViewById(R.id.tv_item_invest_record_date);
		/** 交易类型 */
		TextView tvType = (TextView)convertView.findViewById(R.id.tv_item_invest_record_type);
		/** 交易金额 */
		TextView tvMoney = (TextView)convertView.findViewById(R.id.tv_item_invest_record_money);
		
		// The amount column shows inOrEx exactly as given; no formatting is applied here.
		tvMoney.setText(record.inOrEx);
		tvType.setText(record.explainInfo);
		tvDate.setText(record.tradeTime);
		
		return convertView;
	}

}
