/*
 * Lists fixed-term investment products, showing each one's name, amount, rate, term with its unit,
 * loan method, and a progress bar with a percentage label. Every value except progress is shown as
 * given by the data. Progress arrives as text and is parsed for the bar.
 */
package com.fentaria.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.ApiModels.Product;
import com.fentaria.android.view.MyProgress;

import java.util.ArrayList;

/**
 * 定期投资列表适配器
 * @ClassName InvestDefaultAdapter
 */
public class InvestDefaultAdapter extends BaseAdapter {

	private ArrayList<Product> products;
	private LayoutInflater inflater;
	private Context context;
	
	public InvestDefaultAdapter(Context context, ArrayList<Product> products){
		this.context = context;
		this.products = products;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Object getItem(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Product product = products.get(position);
		if(convertView==null){
			convertView = inflater.inflate(R.layout.item_invest_default, null);
		}
		/** 标的名称 */
		TextView tvName = (TextView)convertView.findViewById(R.id.tv_invest_default_name);
		/** 标的金额 */
		TextView tvMoney = (TextView)convertView.findViewById(R.id.tv_invest_default_money);
		/** 年利率 */
		TextView tvRate = (TextView)convertView.findViewById(R.id.tv_invest_default_rate);
		/** 借款期限 */
		TextView tvLimit = (TextView)convertView.findViewById(R.id.tv_invest_default_limit);
		/** 借款期限 单位*/
		TextView tvLimitUnit = (TextView)convertView.findViewById(R.id.tv_invest_default_limitUnit);
		/** 借款方式 */
		TextView tvWay = (TextView)convertView.findViewById(R.id.tv_invest_default_way);
		/** 投标比例 */
		MyProgress pbRate = (MyProgress)convertView.findViewById(R.id.pb_invest_default);
		
		tvName.setText(product.productName);
		tvMoney.setText(product.productAmount);
		tvRate.setText(product.productRate);
		tvLimit.setText(product.productLimit);
		tvLimitUnit.setText(product.productLimitUnit);
		tvWay.setText(product.loanWay);
		// parseFloat reads the text, the result is scaled by 100 and the cast truncates toward
		// zero: "0.5" gives 50 and "0.123" gives 12. A null or non-numeric value throws, and the
		// row is not bound.
		int proportion = (int) (Float.parseFloat(product.productProgress) * 100);
		pbRate.setProgress(proportion);
		// The label uses the raw text plus a percent sign, so "0.5" is labelled "0.5%" while the
		// bar gets 50.
		pbRate.setText(product.productProgress+"%");
		
		return convertView;
	}

}
