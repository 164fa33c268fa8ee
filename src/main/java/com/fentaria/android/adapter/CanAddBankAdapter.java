/*
 * Lists the banks a user may add a card for and marks the chosen one with a check image. A tap on
 * the ListView first calls the optional listener with the tapped index. It then stores that index
 * in selectedPosition and requests a redraw, after which getView shows the mark only on the
 * matching row.
 */
package com.fentaria.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.ApiModels.BankItem;
import com.fentaria.android.view.CustomerViewInterface;

import java.util.ArrayList;

/**
 * 新增银行卡的适配器
 * @ClassName CanAddBankAdapter
 */
public class CanAddBankAdapter extends BaseAdapter {

	private ArrayList<BankItem> canAddBanks;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * -1 matches no row, so no mark shows until the first tap.
	 */
	private int selectedPosition = -1;
	private CustomerViewInterface.OnCanAddBankSelectListener listener;
	
	public void setOnCanAddBankSelectListener(CustomerViewInterface.OnCanAddBankSelectListener listener){
		this.listener = listener;
	}
	
	public CanAddBankAdapter(Context context, ArrayList<BankItem> canAddBanks, ListView listView){
		this.context = context;
		this.canAddBanks = canAddBanks;
		this.inflater = LayoutInflater.from(context);
		
		// Replaces any item-click listener already set on the ListView.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(listener!=null){
					// The listener runs before the selection changes, so during this call
					// selectedPosition still holds the previous choice.
					listener.OnCanAddBankSelect(position);
				}
				selectedPosition = position;
				notifyDataSetChanged();
			}
		});
	}
	
	public int getCount() {
		return canAddBanks.size();
	}

	@Override
	public Object getItem(int position) {
		return canAddBanks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BankItem bankItem = canAddBanks.get(position);
		if(convertView==null){
			convertView = inflater.inflate(R.layout.item_can_add_bank_list, null);
		}
		
		/** 背景图层 */
		View llBankCard = convertView.findViewById(R.id.view_can_add_bank_item);
		/** 银行名字 */
		TextView tvBankName = (TextView)convertView.findViewById(R.id.tv_can_add_bank_name);
		tvBankName.setText(bankItem.bankName);
		/** 选中标记 */
		ImageView ivSelect = (ImageView)convertView.findViewById(R.id.tv_can_add_bank_select);
		// Set on every bind because rows are recycled; GONE also removes the mark's space on
		// unselected rows.
		if(position == selectedPosition){
			ivSelect.setVisibility(View.VISIBLE);
		}else{
			ivSelect.setVisibility(View.GONE);
		}
		
		return convertView;
	}

}
