/*
 * Shows the contract images for one investment, whose id comes from the INVEST_ID intent extra.
 * When the network is available and the id is non-empty, it requests the images through
 * Api.getContractAgreement. On success the raw response is cached in preference under the id, and
 * the list is rebuilt through a Handler message. Otherwise it parses the cached response for that
 * id into the list, or shows a toast saying there is no network or no data. The contracts list is
 * shared by the adapter, the cache path and the handler.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.adapter.ContractAgreementAdapter;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels.ImageData;
import com.fentaria.android.api.ApiModels.ImageListResponse;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.NetworkUtil;
import com.fentaria.android.util.ToastUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * Contract agreements
 */
public class ContractAgreementActivity extends BaseActivity {

    private String investId;
    private ListView listView;

    /**
     * Backing list for the adapter; both the cache path and the network path fill this same
     * instance.
     */
    private ArrayList<ImageData> contracts = new ArrayList<ImageData>();
    /**
     * Passes the latest successful response from onSuccess to the handler, which copies its data
     * into contracts.
     */
    private ImageListResponse contractResponse;

    private ContractAgreementAdapter adapter;

    /**
     * Message code that the callback's handler reacts to; other codes are ignored.
     */
    public static final int MSG_CONTRACT_LOADED = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setContentView(R.layout.activity_contract_agreement);
        investId = getIntent().getStringExtra("INVEST_ID");
        listView = (ListView) findViewById(R.id.lv_contract_agreement);
        // The adapter is attached over the still-empty list before loading, so the cache path only
        // needs notifyDataSetChanged.
        adapter = new ContractAgreementAdapter(this, contracts);
        listView.setAdapter(adapter);

        loadContract();
    }

    private boolean setupActionBar() {
        boolean ret = false;
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(false);
            actionbar.setDisplayShowCustomEnabled(true);
            actionbar.setCustomView(R.layout.common_actionbar_layout);
            actionbar.getCustomView().findViewById(R.id.common_actionbar_root)
                    .setBackgroundColor(getResources().getColor(R.color.actionbar_red));

            TextView title = (TextView) actionbar.getCustomView().findViewById(
                    R.id.actionbar_title);
            title.setTextColor(getResources().getColor(R.color.white));
            title.setText(getString(R.string.activity_title_contract_agreement));

            ImageView back = (ImageView) actionbar.getCustomView()
                    .findViewById(R.id.actionbar_back);
            back.setImageResource(R.mipmap.ic_back_white);

            actionbar.getCustomView().findViewById(R.id.layout_actionbar_back)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
            ret = true;
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void loadContract() {
        boolean hasNetwork = NetworkUtil.isNetworkAvailable(this);
        if (hasNetwork && !investId.isEmpty()) {
            try {
                Api.getContractAgreement(investId, contractCallback);
            } catch (JSONException e) {
            }
        } else {
            // no network or no invest id: fall back to the cached data
            String cachedData = preference.getContractAgreement(investId);
            if (cachedData.isEmpty() || cachedData.trim().isEmpty()) {
                // Chooses the toast: no connection, or a connection with an empty id and nothing
                // cached.
                if (!hasNetwork) {
                    showToastRes(R.string.toast_no_network);
                } else {
                    showToastRes(R.string.toast_no_data);
                }
            } else {
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    JsonFactory factory = new JsonFactory();
                    // The cached text is the raw response string saved by onSuccess, so it is
                    // parsed the same way as in parseResponse.
                    JsonParser parser = factory.createParser(cachedData);
                    MappingIterator<ImageListResponse> it = objectMapper.readValues(parser,
                            ImageListResponse.class);
                    ImageListResponse cachedResponse = it.next();
                    // Only a cached response marked successful fills the list; a parse error is
                    // caught and the list stays empty.
                    if (cachedResponse != null && cachedResponse.isSuccess) {
                        contracts.addAll(cachedResponse.data);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                }

            }
        }
    }

    private JsonResponseHandler<ImageListResponse> contractCallback =
            new JsonResponseHandler<ImageListResponse>() {

                // A plain Handler binds to the looper of the thread that creates it. This one is
                // created while the activity object is built, so its messages run on the UI
                // thread.
                private Handler uiHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case MSG_CONTRACT_LOADED:
                                // Clears the list before adding so repeated loads replace the
                                // contents instead of appending, then attaches a fresh adapter
                                // built on the same list.
                                contracts.clear();
                                contracts.addAll(contractResponse.data);
                                adapter = new ContractAgreementAdapter(ContractAgreementActivity.this, contracts);
                                listView.setAdapter(adapter);
                                break;

                            default:
                                break;
                        }
                    }
                };

                @Override
                public void onFailure(int status,
                                      Header[] headers,
                                      Throwable throwable,
                                      String responseString,
                                      ImageListResponse response) {
                    super.onFailure(status, headers, throwable, responseString, response);
                }

                @Override
                public void onSuccess(int status,
                                      Header[] headers,
                                      String responseString,
                                      ImageListResponse response) {
                    // The response is cached first and stored in contractResponse before the
                    // message is sent, because the handler reads that field when it runs.
                    if (response != null && response.isSuccess) {
                        preference.saveContractAgreement(investId, responseString);
                        contractResponse = response;
                        uiHandler.sendEmptyMessage(MSG_CONTRACT_LOADED);
                    } else {
                        if (response != null && response.msg != null) {
                            ToastUtils.showToast(response.msg);
                        }
                    }
                }

                // Logs the raw body and reads the first JSON value in it as an ImageListResponse.
                @Override
                protected ImageListResponse parseResponse(String rawJsonData, boolean isFailure)
                        throws Throwable {
                    LogUtils.logInfo("parseResponse", rawJsonData);
                    ObjectMapper objectMapper = new ObjectMapper();
                    JsonFactory factory = new JsonFactory();
                    JsonParser parser = factory.createParser(rawJsonData);
                    MappingIterator<ImageListResponse> it = objectMapper.readValues(parser,
                            ImageListResponse.class);
                    return it.next();
                }
            };
}
