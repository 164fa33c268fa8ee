/*
 * Shows the user's bound bank cards in a list. The user can pick one to hand back to the caller,
 * delete a card after a confirmation dialog, or open the add-card screen from the list footer. The
 * starting list and selected index come from the launching Intent, and every resume fetches the
 * list again from the server. Network callbacks and list listeners do not change the list
 * themselves: they post messages to handler, which updates cards, the adapter and the selection in
 * one place. The finish button returns the selected card and its index as RESULT_OK data.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.adapter.BindBankCardAdapter;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels.BankCard;
import com.fentaria.android.api.ApiModels.BankCardListResponse;
import com.fentaria.android.api.ApiModels.FlagStringResponse;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.NetworkUtil;
import com.fentaria.android.util.ToastUtils;
import com.fentaria.android.view.CustomerViewInterface;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * 绑定银行卡列表界面
 */

public class BankCardsActivity extends BaseActivity implements View.OnClickListener {

    private View footerView;
    private ListView listView;
    private BindBankCardAdapter adapter;
    /**
     * Set by BankCardDeleteListener only when the position is inside the list. Both the confirm
     * dialog and MSG_DELETE_DONE read it, so both refer to the same row.
     */
    private int deletePosition = 0;    //点删除按钮的位置
    /**
     * Kept in step with selectedCard by the select listener and by the delete handling; it is
     * returned as SELECTINDEX and given to the adapter to mark the row.
     */
    private int selectedIndex = 0;    //当前选中的银行卡
    private BankCard selectedCard = null;    //当前选中的银行卡

    private ArrayList<BankCard> cards = new ArrayList<>();    //我的银行卡列表
    /**
     * Receives the server list in the network callback; handler then copies it into cards, so the
     * list given to the adapter changes only inside the message handler.
     */
    private ArrayList<BankCard> loadedCards = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActionBar();
        // The caller must supply BindBankCards. curIndex defaults to 0 and is used to pick
        // selectedCard, so it must lie inside the supplied list when that list is not empty.
        cards = (ArrayList<BankCard>) getIntent().getSerializableExtra("BindBankCards");
        selectedIndex = getIntent().getIntExtra("curIndex", 0);
        if(cards.size() != 0)
            selectedCard = cards.get(selectedIndex);

        setContentView(R.layout.activity_bank_cards);
        initViews();
    }

    /**
     * Replaces the action bar with a custom red bar holding a title, a back button and a finish
     * button; when the activity has no action bar it sets nothing and returns false.
     */
    private boolean initActionBar() {

        boolean hasAB = false;
        ActionBar ab = getActionBar();
        if (ab != null) {

            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(false);
            ab.setDisplayShowCustomEnabled(true);

            //add specific item
            ab.setCustomView(R.layout.actionbar_layout_finish);
            View parent = ab.getCustomView();
            parent.findViewById(R.id.common_actionbar_root).setBackgroundColor(getResources().getColor(R.color.actionbar_red));
            TextView tv = ((TextView) ab.getCustomView().findViewById(R.id.actionbar_title));
            tv.setTextColor(getResources().getColor(R.color.white));
            tv.setText(R.string.activity_title_bank_cards);

            ImageView back = ((ImageView) ab.getCustomView().findViewById(R.id.actionbar_back));
            back.setImageResource(R.mipmap.ic_back_white);
            parent.findViewById(R.id.actionbar_finish).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no card chosen, for example after the only card was deleted, the finish
                    // button only shows a toast and the screen stays open.
                    if(selectedCard == null) {
                        showToast("请选择一张银行卡");
                        return;
                    }

                    // The caller receives the BankCard under SELECTBANKINFO and its position under
                    // SELECTINDEX; the result is set before closing so it is delivered with
                    // RESULT_OK.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("SELECTBANKINFO", selectedCard);
                    resultIntent.putExtra("SELECTINDEX", selectedIndex);
                    setResult(RESULT_OK, resultIntent);
                    onBackPressed();
                }
            });

            parent.findViewById(R.id.layout_actionbar_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            hasAB = true;
        }
        return hasAB;
    }

    private void initViews() {

        // Taps on the footer row are handled by onClick, which opens the add-card screen.
        footerView = getLayoutInflater().inflate(R.layout.view_bank_cards_list_footer, null);
        footerView.findViewById(R.id.view_bank_cards_footer).setOnClickListener(this);

        listView = (ListView) findViewById(R.id.lv_bank_cards_list);
        listView.addFooterView(footerView);

        // The adapter is built over the same cards object that handler later clears and refills,
        // and it starts with the curIndex row marked.
        adapter = new BindBankCardAdapter(this, cards, listView);
        adapter.setSelectedPosition(selectedIndex);
        adapter.setOnBindBankCardDeleteListener(new BankCardDeleteListener());
        adapter.setOnSelectBankCardListener(new BankCardSelectListener());

        listView.setAdapter(adapter);
    }

    //加载银行卡列表
    private void loadCards() {

        // Without a network only a toast is shown and the current list stays; otherwise the new
        // list arrives later through cardListCallback.
        if (NetworkUtil.isNetworkAvailable(BankCardsActivity.this)) {

            String userId = CfbbApplication.getInstance().getCurrentUser().getUserId();

            try {
                Api.getMyBankCard(userId, cardListCallback);
            } catch (JSONException e) {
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
        // Fetching on every resume makes a card added on the screen opened from the footer appear
        // when the user returns.
        loadCards();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.view_bank_cards_footer:
                ActivityLauncher.startAddBankCard(this);
                break;

            default:
                break;
        }
    }

    /**
     * Message codes for handler; each is sent as an empty message and handled on the thread that
     * created handler.
     */
    private static final int MSG_UPDATE_LIST = 10;
    private static final int MSG_CONFIRM_DELETE = 11;
    private static final int MSG_DELETE_DONE = 12;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Clearing and refilling keeps the list object that was given to the adapter
                // instead of replacing it, so notifyDataSetChanged shows the new rows.
                case MSG_UPDATE_LIST:
                    cards.clear();
                    cards.addAll(loadedCards);
                    adapter.notifyDataSetChanged();
                    break;

                case MSG_CONFIRM_DELETE:
                    new AlertDialog.Builder(BankCardsActivity.this)
                            .setTitle("是否删除?").setMessage("确认删除该银行卡吗？")
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // The position is checked again because cards can change
                                    // between the tap and the confirmation, for example when a
                                    // reload finishes. Cancel does nothing.
                                    if (deletePosition >= 0 && cards.size() > deletePosition) {
                                        String userId = CfbbApplication.getInstance().getCurrentUser().getUserId();
                                        try {
                                            Api.deleteBank(userId, cards.get(deletePosition).myBankId, deleteCallback);
                                        } catch (JSONException e) {
                                        }
                                    }
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).create().show();

                    break;

                case MSG_DELETE_DONE:
                    // Example: cards A, B, C with C chosen (selectedIndex 2). Deleting position 0
                    // removes A and lowers selectedIndex to 1, which is still C. Deleting a card
                    // after the chosen one leaves the index as it is.
                    if (cards.size() > deletePosition){
                        cards.remove(deletePosition);
                        // The choice stays on the chosen card; when that card is deleted the
                        // first card, if any, is chosen.
                        if (deletePosition < selectedIndex) {
                            selectedIndex--;
                        } else if (deletePosition == selectedIndex) {
                            selectedIndex = 0;
                            selectedCard = cards.isEmpty() ? null : cards.get(0);
                        }
                        // The adapter's marked row is refreshed on every deletion so it follows
                        // the shifted index.
                        adapter.setSelectedPosition(selectedIndex);
                        adapter.notifyDataSetChanged();
                        ToastUtils.showToast("删除成功！");
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private JsonResponseHandler<BankCardListResponse> cardListCallback = new JsonResponseHandler<BankCardListResponse>()
    {
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseString, BankCardListResponse errorResponse) {
            super.onFailure(statusCode, headers, throwable, responseString, errorResponse);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString, BankCardListResponse response) {
            // Only a successful response replaces the list. A failure with a message shows it as a
            // toast, and one without a message is ignored.
            if(response != null && response.isSuccess){

                loadedCards = response.data;

                handler.sendEmptyMessage(MSG_UPDATE_LIST);

            }else if(response != null && response.msg != null){
                ToastUtils.showToast(response.msg);
            }
        }

        @Override
        protected BankCardListResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable
        {
            LogUtils.logInfo("parseResponse", rawJsonData);
            try
            {
                // Reads the raw JSON as a sequence of BankCardListResponse values and returns the
                // first; any parse error is rethrown to the caller.
                ObjectMapper om = new ObjectMapper();
                JsonFactory jf = new JsonFactory();
                Iterator<BankCardListResponse> modelsIterator =
                        om.readValues(jf.createParser(rawJsonData), BankCardListResponse.class);

                BankCardListResponse response = modelsIterator.next();
                return response;
            }
            catch (Throwable e)
            {
                throw e;
            }
        }
    };

    /**
     * Only a successful response posts MSG_DELETE_DONE, which removes the row at deletePosition;
     * otherwise the server message, if there is one, is shown.
     */
    private JsonResponseHandler<FlagStringResponse> deleteCallback = new JsonResponseHandler<FlagStringResponse>()
    {
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseString, FlagStringResponse errorResponse) {
            super.onFailure(statusCode, headers, throwable, responseString, errorResponse);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString, FlagStringResponse response) {
            if(response != null && response.isSuccess){

                handler.sendEmptyMessage(MSG_DELETE_DONE);

            }else if(response != null && response.msg != null){
                ToastUtils.showToast(response.msg);
            }
        }

        @Override
        protected FlagStringResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable
        {
            LogUtils.logInfo("parseResponse", rawJsonData);
            try
            {
                ObjectMapper om = new ObjectMapper();
                JsonFactory jf = new JsonFactory();
                Iterator<FlagStringResponse> modelsIterator =
                        om.readValues(jf.createParser(rawJsonData), FlagStringResponse.class);

                FlagStringResponse response = modelsIterator.next();
                return response;
            }
            catch (Throwable e)
            {
                throw e;
            }
        }
    };

    public class BankCardDeleteListener implements CustomerViewInterface.OnBindBankCardDeleteListener {

        @Override
        public void OnBindBankCardDelete(int position) {
            // The confirm message is queued first, but handler runs it only after this method
            // returns, so deletePosition is already updated when the dialog appears. A position
            // outside the list keeps the previous deletePosition.
            handler.sendEmptyMessage(MSG_CONFIRM_DELETE);

            if(cards.size() > position){
                deletePosition = position;
            }
        }
    }

    public class BankCardSelectListener implements CustomerViewInterface.OnSelectBankCardListener {

        @Override
        public void OnSelectBankCard(int position) {
            // Records the tapped row as the selection that the finish button returns; a position
            // past the end of the list is ignored.
            if(cards.size() > position){
                selectedCard = cards.get(position);
                selectedIndex = position;
            }
        }
    }
}
