/*
 * Shows up to three product-type tabs plus an "all" tab and returns the tapped choice to the
 * calling screen. The types come either from a JSON string cached in preference or from a
 * getBorrowTypes request. The request is sent when the application's foreground flag is set or the
 * cache is empty, and a successful reply refreshes the cache and clears that flag. Parsed types
 * land in investTypes and showInvestTypes fills the tabs: directly for cached data, or through the
 * MSG_LOADED Handler message for network data. onClick maps the tapped tab to an id and a name and
 * finishes with them as INVEST_TYPEID and INVEST_TYPENAME.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.ToastUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import org.apache.http.Header;

public class SelectInvestTypeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the tab views in display order, and entry i shows investTypes entry i, a pairing
     * onClick relies on when it reads entries 0 to 2.
     */
    private ArrayList<TextView> tabViews = new ArrayList<TextView>();
    /**
     * showInvestTypes appends to this list and the next one without clearing them, so each call
     * adds another copy of the names and ids it shows.
     */
    private ArrayList<String> typeNames = new ArrayList<String>();
    private ArrayList<Integer> typeIds = new ArrayList<Integer>();

    private TextView tabOne, tabTwo, tabThree;

    public static final int MSG_LOADED = 10;
    private ArrayList<ApiModels.ProductType> investTypes = new ArrayList<ApiModels.ProductType>();

    private View moreView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();

        setContentView(R.layout.activity_select_invest_type);

        // initTabs must fill tabViews before loadInvestTypes runs, because the cached path calls
        // showInvestTypes synchronously and indexes tabViews.
        initTabs();
        loadInvestTypes();

        // Colour 0 is fully transparent, so whatever lies behind the window shows through outside
        // the layout's own backgrounds.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }


    private void loadInvestTypes() {
        String json = preference.getInvestTypeStr();

        // For example, with the foreground flag false and a non-empty cached string, no request is
        // sent and the cached JSON is parsed instead; a true flag forces a request even when the
        // cache is filled.
        if (CfbbApplication.getInstance().getForeground() || json == null || json.isEmpty()) {
            try {
                // Any exception while starting the request is swallowed, which leaves the tabs as
                // the layout defines them.
                Api.getBorrowTypes(responseHandler);
            } catch (Exception ex) {
            }
        } else {
            try {
                //Convert json string to parsed json object
                ApiModels.ProductTypeListResponse result = new ObjectMapper().readValues(new JsonFactory().createParser(json), ApiModels.ProductTypeListResponse.class).next();

                // A cached reply whose isSuccess is false leaves investTypes empty, and the catch
                // below swallows parse errors.
                if (result != null && result.isSuccess) {
                    investTypes = result.data;
                    showInvestTypes();
                }
            } catch (Exception ex) {
            }
        }
    }

    private JsonResponseHandler<ApiModels.ProductTypeListResponse> responseHandler = new JsonResponseHandler<ApiModels.ProductTypeListResponse>() {
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseString, ApiModels.ProductTypeListResponse errorResponse) {
            super.onFailure(statusCode, headers, throwable, responseString, errorResponse);
        }

        @Override
        protected ApiModels.ProductTypeListResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            return new ObjectMapper().readValues(new JsonFactory().createParser(rawJsonData), ApiModels.ProductTypeListResponse.class).next();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String jsonString, ApiModels.ProductTypeListResponse result) {
            if (result != null && result.isSuccess) {
                // Stores the raw reply text, the same form loadInvestTypes parses back later, and
                // clears the flag so the next visit reads the cache.
                preference.saveInvestTypeStr(jsonString);
                CfbbApplication.getInstance().setForeground(false);

                investTypes = result.data;

                // Showing the types is deferred to the Handler here, while the cached path calls
                // showInvestTypes directly.
                handler.sendEmptyMessage(MSG_LOADED);
            } else {
                if (result != null && result.msg != null) ToastUtils.showToast(result.msg);
            }
        }
    };


    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOADED:
                    showInvestTypes();
                    break;
            }
        }
    };

    private boolean initActionBar() {
        android.app.ActionBar actionBar = this.getActionBar();
        if (actionBar == null) return false;

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        this.getActionBar().setDisplayShowHomeEnabled(false);
        this.getActionBar().setDisplayShowTitleEnabled(false);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_layout_finish);

        View v = actionBar.getCustomView().findViewById(R.id.common_actionbar_root);
        v.setBackgroundColor(this.getResources().getColor(R.color.actionbar_red));

        TextView textView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
        textView.setTextColor(this.getResources().getColor(R.color.white));
        textView.setText("投资类别");

        ImageView imageView = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_back);
        imageView.setImageResource(R.mipmap.ic_back_white);

        // Unlike the tab taps, this button closes the screen without setting any result.
        actionBar.getCustomView().findViewById(R.id.actionbar_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        actionBar.getCustomView().findViewById(R.id.layout_actionbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        return true;
    }

    private void initTabs() {
        findViewById(R.id.tv_invest_type_all).setOnClickListener(this);

        tabOne = (TextView) findViewById(R.id.tv_invest_type_1);
        tabOne.setOnClickListener(this);
        tabViews.add(tabOne);

        tabTwo = (TextView) findViewById(R.id.tv_invest_type_2);
        tabTwo.setOnClickListener(this);
        tabViews.add(tabTwo);

        tabThree = (TextView) findViewById(R.id.tv_invest_type_3);
        tabThree.setOnClickListener(this);
        tabViews.add(tabThree);
    }

    @Override
    public void onClick(View v) {
        int tabId = v.getId();

        // The defaults of -1 and an empty name are returned when a tab has no matching entry, for
        // example when the third tab is tapped with only two types loaded; the "all" tab also
        // returns -1 as its id.
        int typeId = -1;
        String typeName = "";

        switch (tabId) {
            case R.id.tv_invest_type_all:
                typeName = "所有项目";
                typeId = -1;
                break;

            case R.id.tv_invest_type_1:
                if (investTypes.size() >= 1) {
                    typeId = investTypes.get(0).typeId;
                    typeName = investTypes.get(0).typeName;
                }
                break;

            case R.id.tv_invest_type_2:
                if (investTypes.size() > 1) {
                    typeId = investTypes.get(1).typeId;
                    typeName = investTypes.get(1).typeName;
                }
                break;

            case R.id.tv_invest_type_3:
                if (investTypes.size() > 2) {
                    typeId = investTypes.get(2).typeId;
                    typeName = investTypes.get(2).typeName;
                }
                break;
        }

        // Every tap closes the screen with RESULT_OK, including taps on tabs that have no data.
        Intent intent = new Intent();
        intent.putExtra("INVEST_TYPEID", typeId);
        intent.putExtra("INVEST_TYPENAME", typeName);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showInvestTypes() {
        // With an empty list the tabs stay exactly as the layout defines them.
        if (investTypes.isEmpty()) return;
        int size = 0;

        // The number of tabs filled is the smaller of the type count and the tab count: five types
        // fill three tabs, and two types fill two tabs and leave the third as laid out.
        if (investTypes.size() > tabViews.size()) size = tabViews.size();
        else size = investTypes.size();

        if (size > 4) moreView.setVisibility(View.VISIBLE);

        for (int i = 0; i < size; i++) {
            // Each filled tab is made visible explicitly, so tabs without an entry keep the
            // visibility the layout gives them.
            tabViews.get(i).setVisibility(View.VISIBLE);
            tabViews.get(i).setText(investTypes.get(i).typeName);
            typeNames.add(investTypes.get(i).typeName);
            typeIds.add(investTypes.get(i).typeId);
        }
    }


}
