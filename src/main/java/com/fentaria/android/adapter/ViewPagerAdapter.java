/*
 * Serves a fixed list of prepared Views as ViewPager pages, with each View serving as its own page
 * key.
 */
package com.fentaria.android.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
	private Context context;
	private List<View> pages;
	
	public ViewPagerAdapter(Context context, List<View> pages){
		this.context = context;
		this.pages = pages;
	}
	
	
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		//要明确转换为ViewPager才能使用其中的方法
		((ViewPager) container).removeView(pages.get(position));
	}

	/**
	 * Attaches the page to the pager and returns that same View as its key. isViewFromObject
	 * matches it by identity, and destroyItem detaches it again.
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(pages.get(position));
		return pages.get(position);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	

}
