/*
 * Binds invest records to rows and tracks which row has its detail panel open. The constructor
 * takes over the ListView's item click listener, and each click updates selectedPosition and calls
 * notifyDataSetChanged. getView then redraws each row's panel from that field. popupLocked is
 * fixed at construction and both disables the clicks and hides every panel.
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
import com.fentaria.android.api.ApiModels.InvestDetail;

import java.util.ArrayList;

/**
 * Shows invest records. Clicking a row marks it selected (clicking the selected row clears the
 * selection) and redraws the list, and only the selected row may show the extra detail panel.
 */
public class RecycleInvestAdapter extends BaseAdapter{
	private ArrayList<InvestDetail> items;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * When true, taps change nothing and getView shows no panel.
	 */
	private boolean popupLocked;
	
	private ListView listView;
	
	/**
	 * Index of the open row, or -1 when there is none. It starts at 0, so row 0's panel shows on
	 * first draw unless popupLocked. Tapping row 0 then sets -1, and tapping row 3 sets 3.
	 */
	private int selectedPosition;
	
	public RecycleInvestAdapter(Context context, ArrayList<InvestDetail> items, boolean popupLocked, ListView listView){
		this.context = context;
		this.items = items;
		this.popupLocked = popupLocked;
		inflater = LayoutInflater.from(context);
		
		this.listView = listView;
		
		// Replaces any item click listener already on this ListView. The positions it receives are
		// compared directly with the item indexes used in getView.
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				if(!RecycleInvestAdapter.this.popupLocked){
					// A repeat tap on the open row clears the selection, which closes its panel.
					RecycleInvestAdapter.this.selectedPosition = position == selectedPosition ? -1 : position;
					notifyDataSetChanged();
				}
			}
			
		});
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
		// Every row reports id 0.
		return 0;
	}
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final InvestDetail item = items.get(position);
		
		if(convertView == null){
			// Recycled views are reused. Every text and the panel visibility are set again below,
			// so nothing carries over from a previous row.
			convertView = inflater.inflate(R.layout.item_recycle_invest, null);
		}
		
		TextView tvSum = (TextView) convertView.findViewById(R.id.tv_item_recycle_invest_sum);
		TextView tvRate = (TextView) convertView.findViewById(R.id.tv_item_recycle_invest_rate);
		TextView tvDate = (TextView) convertView.findViewById(R.id.tv_item_recycle_invest_date);
		tvSum.setText(item.investAmount);
		tvRate.setText(item.rate);
		tvDate.setText(item.collectDate);
		
		View layoutPop = convertView.findViewById(R.id.layout_item_recycle_pop);
		// Sets the panel from the selection, so each redraw of the selected row keeps it open.
		if(position == selectedPosition && !popupLocked){
			layoutPop.setVisibility(View.VISIBLE);
		}else{
			layoutPop.setVisibility(View.GONE);
		}
		
		//fill data
		TextView tvNumber = (TextView) convertView.findViewById(R.id.tv_item_recycle_number);
		TextView tvWay = (TextView) convertView.findViewById(R.id.tv_item_recycle_way);
		TextView tvDeadline = (TextView) convertView.findViewById(R.id.tv_item_recycle_deadline);
		TextView tvHaveMoney = (TextView) convertView.findViewById(R.id.tv_item_recycle_have_money);
		TextView tvNotMoney = (TextView) convertView.findViewById(R.id.tv_item_recycle_not_money);
		TextView tvEffectiveDate = (TextView) convertView.findViewById(R.id.tv_item_recycle_effective_date);
		
		tvNumber.setText(item.serialNumber);
		tvWay.setText(item.repayMode);
		tvDeadline.setText(item.repayLimit);
		tvHaveMoney.setText(item.recerveableAmount);
		tvNotMoney.setText(item.notRecAmount);
		tvEffectiveDate.setText(item.effectiveDate);
		
		return convertView;
	}


}
