/*
 * Shows a read-only detail screen for one loan product. The product arrives serialized in the
 * launching Intent under the key "InvestDetailInfo", and its string fields are copied into eight
 * labels. onCreate must keep its order: it sets up the custom action bar, inflates the layout,
 * reads the extra, looks up the labels and only then fills them. If the extra is absent, the
 * labels keep whatever text the layout gives them.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.ApiModels;

public class ProjectDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Product passed in by the caller. It is null when the Intent has no such extra, and then
     * showProjectDetail changes nothing.
     */
    private ApiModels.ProductDetail investDetailInfo;
    private TextView titleView;
    private TextView moneyView;
    private TextView deadlineView;
    private TextView aprView;
    private TextView wayView;
    private TextView maxBidView;
    private TextView minBidView;
    private TextView companyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is configured before setContentView. Its boolean result is not used here.
        setupActionBar();
        setContentView(R.layout.activity_project_detail);
        investDetailInfo = (ApiModels.ProductDetail) getIntent().getSerializableExtra("InvestDetailInfo");
        bindViews();
        showProjectDetail();
    }

    /**
     * Returns true only when the window has an action bar. Without one, nothing is configured and
     * the red custom bar with its back area never appears.
     */
    private boolean setupActionBar() {
        boolean result = false;
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.common_actionbar_layout);
            // The custom layout is inflated by the setCustomView call above, so its child views
            // can only be looked up after that call.
            actionBar.getCustomView().findViewById(R.id.common_actionbar_root).setBackgroundColor(getResources().getColor(R.color.actionbar_red));
            TextView titleText = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
            titleText.setTextColor(getResources().getColor(R.color.white));
            titleText.setText(getString(R.string.activity_title_prj_detail));
            ImageView backArrow = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_back);
            backArrow.setImageResource(R.mipmap.ic_back_white);
            actionBar.getCustomView().findViewById(R.id.layout_actionbar_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back area in the custom bar reuses the normal back behaviour, which
                    // finishes this activity.
                    onBackPressed();
                }
            });
            result = true;
        }
        return result;
    }

    private void bindViews() {
        // Each lookup depends on the layout set in onCreate. Called before setContentView, these
        // would return null.
        titleView = (TextView)findViewById(R.id.tv_prj_detail_title);
        moneyView = (TextView)findViewById(R.id.tv_prj_detail_money);
        deadlineView = (TextView)findViewById(R.id.tv_prj_detail_deadline);
        aprView = (TextView)findViewById(R.id.tv_prj_detail_apr);
        wayView = (TextView)findViewById(R.id.tv_prj_detail_way);
        maxBidView = (TextView)findViewById(R.id.tv_prj_detail_max_bid);
        minBidView = (TextView)findViewById(R.id.tv_prj_detail_min_bid);
        companyView = (TextView)findViewById(R.id.tv_prj_detail_company);
    }

    private void showProjectDetail() {
        if (investDetailInfo != null) {
            // Fields go straight to setText, so values appear exactly as stored in the product
            // object. A null field leaves its label empty.
            titleView.setText(investDetailInfo.loanTitle);
            moneyView.setText(investDetailInfo.loanMoney);
            deadlineView.setText(investDetailInfo.loanDeadline);
            aprView.setText(investDetailInfo.loanRate);
            wayView.setText(investDetailInfo.refundWay);
            maxBidView.setText(investDetailInfo.maxBidAmount);
            minBidView.setText(investDetailInfo.minBidAmount);
            companyView.setText(investDetailInfo.assureCompany);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }
}
