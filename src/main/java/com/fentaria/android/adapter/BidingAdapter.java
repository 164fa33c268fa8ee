/*
 * Lists investment records, and tapping a row expands a detail panel under its summary. The click
 * listener set on the ListView in the constructor stores the tapped index in selectedPosition and
 * requests a redraw. getView then shows the panel only on the row whose position matches, so at
 * most one row is expanded. Each row shows amount, time and state, and the panel adds serial
 * number, repay mode, repay term and receivable amount.
 */
package com.fentaria.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.ApiModels.InvestRecord;

import java.util.ArrayList;

/**
 * 已投标记录列表适配器
 * @ClassName BidingAdapter
 */
public class BidingAdapter extends BaseAdapter {

	private ArrayList<InvestRecord> bidingRecords;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Not initialised, so it starts at 0 and the first row's panel is open before any tap; -1
	 * means no row is open. Example: tapping row 3 while row 2 is open sets 3, so on the redraw
	 * row 2 closes and row 3 opens.
	 */
	private int selectedPosition;
	
	public BidingAdapter(Context context, ArrayList<InvestRecord> bidingRecords, ListView listView){
		this.context = context;
		this.bidingRecords = bidingRecords;
		this.inflater = LayoutInflater.from(context);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every tap redraws the list; a repeat tap on the open row clears the selection, so
				// getView closes that row's panel.
				selectedPosition = position == selectedPosition ? -1 : position;
				notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public int getCount() {
		return bidingRecords.size();
	}

	@Override
	public Object getItem(int position) {
		return bidingRecords.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		InvestRecord bidingRecord = bidingRecords.get(position);
		if(convertView==null){
			// A reused row still holds the previous record's texts and panel state; all of them
			// are reset below.
			convertView = inflater.inflate(R.layout.item_biding, null);
		}
		/** 投资金额 */
		TextView tvMoney = (TextView)convertView.findViewById(R.id.tv_item_biding_money);
		/** 投资时间 */
		TextView tvDate = (TextView)convertView.findViewById(R.id.tv_item_biding_date);
		/** 投标状态 */
		TextView tvState = (TextView)convertView.findViewById(R.id.tv_item_biding_state);
		/** 弹出部分界面 */
		View layoutPop = convertView.findViewById(R.id.layout_item_biding_pop);
		
		if(position == selectedPosition){
			// The panel is set from the selection, not toggled, so a redraw keeps it open.
			layoutPop.setVisibility(View.VISIBLE);
		}else{
			layoutPop.setVisibility(View.GONE);
		}
		
		/** 标的编号 弹出*/
		TextView tvNumber = (TextView)convertView.findViewById(R.id.tv_item_biding_number);
		/** 还款方式 弹出*/
		TextView tvRepayMode = (TextView)convertView.findViewById(R.id.tv_item_biding_way);
		/** 还款期限 弹出*/
		TextView tvRepayLimit = (TextView)convertView.findViewById(R.id.tv_item_biding_deadline);
		/** 待收金额 弹出*/
		TextView tvHaveMoney = (TextView)convertView.findViewById(R.id.tv_item_biding_have_money);
		
		tvNumber.setText(bidingRecord.serialNumber);
		tvRepayMode.setText(bidingRecord.repayMode);
		tvRepayLimit.setText(bidingRecord.repayLimit);
		tvHaveMoney.setText(bidingRecord.recerveableAmount);
		
		tvMoney.setText(bidingRecord.investAmount);
		tvDate.setText(bidingRecord.tradeTime);
		tvState.setText(bidingRecord.state);
		
		return convertView;
	}

}
