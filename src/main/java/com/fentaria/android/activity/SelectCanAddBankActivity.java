/*
 * Lets the user pick one bank from a list the server supplies and returns it to the calling screen
 * as an activity result. onCreate sets up the custom action bar, binds the adapter to the banks
 * list and then sends the request. The JSON handler parses the reply into fetchedBanks and posts
 * MSG_REFRESH, so the Handler copies the data into banks and notifies the adapter. Tapping a row
 * records selectedBank by position. The action bar's finish button puts that bank under the
 * SELECT_BANK extra with RESULT_OK, or shows a toast while nothing is chosen.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.adapter.CanAddBankAdapter;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.NetworkUtil;
import com.fentaria.android.util.ToastUtils;
import com.fentaria.android.view.CustomerViewInterface;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;

public class SelectCanAddBankActivity extends BaseActivity {

    private ListView listView;
    private CanAddBankAdapter adapter;

    /**
     * The adapter holds this list instance from initListView onward, and the code only clears and
     * refills it in place, so the adapter always renders the current rows.
     */
    private ArrayList<ApiModels.BankItem> banks = new ArrayList<ApiModels.BankItem>();
    /**
     * Holds the data from the latest successful reply and hands it from the response callback to
     * the Handler; each success replaces it wholesale.
     */
    private ArrayList<ApiModels.BankItem> fetchedBanks = new ArrayList<ApiModels.BankItem>();

    /**
     * Stays null until a row is tapped, and the finish button refuses to return a result while it
     * is null.
     */
    private ApiModels.BankItem selectedBank;

    private static final int MSG_REFRESH = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActionBar();
        setContentView(R.layout.activity_select_can_add_bank);

        // initListView runs before loadBankList so the adapter already exists when a reply
        // triggers MSG_REFRESH, and it runs after setContentView because it looks up the list view
        // in this layout.
        initListView();
        loadBankList();
    }

    private JsonResponseHandler<ApiModels.BankListResponse> responseHandler = new JsonResponseHandler<ApiModels.BankListResponse>() {
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseString, ApiModels.BankListResponse errorResponse) {
            super.onFailure(statusCode, headers, throwable, responseString, errorResponse);
        }

        @Override
        protected ApiModels.BankListResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            // Parses only the first JSON value in the body as a BankListResponse.
            return new ObjectMapper().readValues(new JsonFactory().createParser(rawJsonData), ApiModels.BankListResponse.class).next();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String jsonString, ApiModels.BankListResponse result) {
            // A null result or a false isSuccess leaves the list as it was, and a message reaches
            // the user only when msg is non-null.
            if (result != null && result.isSuccess) {
                fetchedBanks = result.data;
                // The list update is deferred to the Handler, which was created with the activity
                // on its thread, so banks and the adapter are touched only in handleMessage.
                handler.sendEmptyMessage(MSG_REFRESH);
            } else {
                if (result != null && result.msg != null) ToastUtils.showToast(result.msg);
            }
        }
    };

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    // Clearing and refilling, rather than assigning, keeps the adapter's reference
                    // to banks valid; a null fetchedBanks would make addAll throw a
                    // NullPointerException.
                    banks.clear();
                    banks.addAll(fetchedBanks);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    private boolean initActionBar() {
        android.app.ActionBar actionBar = this.getActionBar();
        // Without an action bar in the theme this returns false and touches no views, and onCreate
        // ignores the return value.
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
        textView.setText(R.string.activity_title_select_bank);

        ImageView imageView = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_back);
        imageView.setImageResource(R.mipmap.ic_back_white);

        // This button is the only place in this class that sets a result, so leaving with back
        // returns no SELECT_BANK extra.
        actionBar.getCustomView().findViewById(R.id.actionbar_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedBank == null ){
                    showToast("请选择一家银行");
                }else {
                    Intent intent = new Intent();
                    // The bank item goes into the intent as an extra, so its type must be one that
                    // an Intent.putExtra overload accepts, such as Serializable or Parcelable.
                    intent.putExtra("SELECT_BANK", selectedBank);
                    setResult(RESULT_OK, intent);
                    // Calling setResult before closing through onBackPressed is what delivers the
                    // intent to the caller.
                    onBackPressed();
                }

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

    private void initListView() {
        listView = (ListView) findViewById(R.id.lv_can_add_bank_list);
        adapter = new CanAddBankAdapter(this, banks, listView);
        adapter.setOnCanAddBankSelectListener(new CustomerViewInterface.OnCanAddBankSelectListener() {
            @Override
            public void OnCanAddBankSelect(int position) {
                // The position indexes banks, the same list the adapter renders, so it maps
                // straight to the tapped item.
                selectedBank = banks.get(position);
            }
        });

        listView.setAdapter(adapter);
    }

    private void loadBankList() {
        // With no network the user sees a toast, no request is sent and the list stays empty.
        if (NetworkUtil.isNetworkAvailable(this)) {
            try {
                Api.getSupportBank(responseHandler);
            } catch (JSONException e) {
                // A JSONException while building the request is only printed, so the screen stays
                // empty and shows no message.
                e.printStackTrace();
            }

        } else {
            showToast("网络连接失败，请重新检查网络！");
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
}
