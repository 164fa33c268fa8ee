/*
 * Lists the current user's red packets on two tabs, unused on the left and used on the right, and
 * lets the user spend an unused one. Each tab press sets status, restyles the buttons and reloads
 * the whole list through callback, and the handler copies the reply into packets. Tapping an
 * unused row opens a confirmation; on confirm the use request goes out through useCallback, and
 * usedPacketId holds the packet until the answer comes. On success the handler removes that row
 * locally. status and usedPacketId are shared by the click handlers, both callbacks and the
 * handler.
 */
package com.fentaria.android.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentaria.android.R;
import com.fentaria.android.adapter.MyPacketAdapter;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels;
import com.fentaria.android.api.ApiModels.PacketListResponse;
import com.fentaria.android.api.ApiModels.StatusDataResponse;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.NetworkUtil;
import com.fentaria.android.util.ToastUtils;
import com.fentaria.android.view.LoadingDialog;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;

public class MyPacketActivity extends BaseActivity implements View.OnClickListener
{

	/**
	 * Values of status that are sent to Api.getRedPacket; the left tab selects STATUS_UNUSED,
	 * which is also the starting tab.
	 */
	private static final int STATUS_USED = 1;
	private static final int STATUS_UNUSED = 2;
	private static final int MSG_LOAD_PACKETS = 10;
	private static final int MSG_USE_SUCCESS = 11;
	private ListView listView;
	private Button leftButton;
	private Button rightButton;

	private LoadingDialog loadingDialog;

	/**
	 * Picks which set is requested, and also decides whether taps and the removal after a use
	 * apply.
	 */
	private int status = STATUS_UNUSED;
	/**
	 * Set when a use request is sent and cleared by its answer. On MSG_USE_SUCCESS, the unused
	 * tab's row with this id is removed; while it is set, a tap on a row asks nothing, so a second
	 * use cannot take the id before the first answer comes.
	 */
	private String usedPacketId;
	private ArrayList<ApiModels.Packet> packets = new ArrayList<ApiModels.Packet>();
	private MyPacketAdapter adapter;

	/**
	 * Latest accepted list reply, written by callback and read by MSG_LOAD_PACKETS.
	 */
	private ApiModels.PacketListResponse response;

	Handler handler = new Handler()
	{

		public void handleMessage(final Message msg)
		{
			switch (msg.what)
			{
				case MSG_LOAD_PACKETS:
					if (loadingDialog != null && loadingDialog.isShowing())
					{
						loadingDialog.dismiss();
					}
					// An empty reply still clears packets, so switching to a tab with no packets
					// empties the list after the no-data toast.
					if (response.data.size() == 0)
					{
						showToastRes(R.string.toast_no_data);
					}
					packets.clear();
					packets.addAll(response.data);
					adapter.notifyDataSetChanged();
					break;
				case MSG_USE_SUCCESS:
					// The used packet is dropped locally, by its id from the unused tab, rather than
					// by reloading the list.
					for (int i = packets.size() - 1; i >= 0; i--)
					{
						// The loop runs backwards so that remove(i) never shifts an unchecked row
						// into i; for example [A, B, C] with B used checks C, removes B, then
						// checks A, leaving [A, C]. Every row with that id goes, and none goes if
						// the user has since switched to the used tab.
						if (status == STATUS_UNUSED && packets.get(i).packetId.equals(usedPacketId))
						{
							packets.remove(i);
						}
					}
					// Cleared so that rows accept taps again.
					usedPacketId = null;
					adapter.notifyDataSetChanged();
					ToastUtils.showToast("使用红包成功!");
					break;
			}
		}
	};

	private JsonResponseHandler<ApiModels.PacketListResponse> callback = new JsonResponseHandler<PacketListResponse>()
	{
		@Override
		protected PacketListResponse parseResponse(final String rawJsonData, final boolean isFailure) throws Throwable
		{
			LogUtils.logInfo("parseResponse", rawJsonData);

			ObjectMapper mapper = new ObjectMapper();
			JsonFactory factory = new JsonFactory();
			JsonParser jp = factory.createParser(rawJsonData);
			ApiModels.PacketListResponse response = mapper.readValues(jp, ApiModels.PacketListResponse.class).next();
			return response;
		}

		@Override
		public void onSuccess(final int statusCode, final Header[] headers, final String rawJsonData, final PacketListResponse result)
		{
			// On a rejected reply packets keeps its previous contents; only the dialog is closed
			// and the server's msg shown.
			if (result == null || (!result.isSuccess))
			{
				if (loadingDialog != null && loadingDialog.isShowing())
				{
					loadingDialog.dismiss();
				}
				if (result != null && result.msg != null)
				{
					ToastUtils.showToast(result.msg);
				}
				return;
			}
			response = result;
			handler.sendEmptyMessage(MSG_LOAD_PACKETS);
		}

		public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final String rawJsonData, final PacketListResponse errorResponse)
		{
			super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
			if (loadingDialog != null && loadingDialog.isShowing())
			{
				loadingDialog.dismiss();
			}
		}

	};

	private JsonResponseHandler<ApiModels.StatusDataResponse> useCallback = new JsonResponseHandler<StatusDataResponse>()
	{
		@Override
		protected StatusDataResponse parseResponse(final String rawJsonData, final boolean isFailure) throws Throwable
		{
			LogUtils.logInfo("parseResponse", rawJsonData);

			ObjectMapper mapper = new ObjectMapper();
			JsonFactory factory = new JsonFactory();
			JsonParser jp = factory.createParser(rawJsonData);
			ApiModels.StatusDataResponse response = mapper.readValues(jp, ApiModels.StatusDataResponse.class).next();
			return response;
		}

		@Override
		public void onSuccess(final int statusCode, final Header[] headers, final String rawJsonData, final StatusDataResponse result)
		{
			// A rejected use releases usedPacketId so rows accept taps again, and the row stays in
			// the list.
			if (result == null || (!result.isSuccess))
			{
				usedPacketId = null;
				if (result != null && result.msg != null)
				{
					ToastUtils.showToast(result.msg);
				}
				return;
			}
			handler.sendEmptyMessage(MSG_USE_SUCCESS);
		}

		public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final String rawJsonData, final StatusDataResponse errorResponse)
		{
			super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
			// A failed request also releases usedPacketId, leaving the list untouched.
			usedPacketId = null;
		}

	};

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initActionBar();
		setContentView(R.layout.activity_my_packet);

		leftButton = (Button) findViewById(R.id.btn_my_packet_left);
		leftButton.setOnClickListener(this);
		rightButton = (Button) findViewById(R.id.btn_my_packet_right);
		rightButton.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.lv_my_packet);
		adapter = new MyPacketAdapter(this, packets);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new PacketItemClickListener());

		// First load uses the default status, the unused tab.
		loadPackets();
	}

	private boolean initActionBar()
	{

		boolean ret = false;
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.common_actionbar_layout);
			actionBar.getCustomView().findViewById(R.id.common_actionbar_root)
					.setBackgroundColor(getResources().getColor(R.color.actionbar_red));

			TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
			title.setTextColor(getResources().getColor(R.color.white));
			title.setText(getString(R.string.activity_title_my_packet));
			ImageView iv = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_back);
			iv.setImageResource(R.mipmap.ic_back_white);
			actionBar.getCustomView().findViewById(R.id.layout_actionbar_back).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onBackPressed();
				}
			});
			ret = true;
		}

		return ret;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Swaps the pressed and default backgrounds of the two buttons; their text colours are set
	 * separately in onClick.
	 */
	private void updateTabs(final boolean isLeftTabSelected)
	{
		if (isLeftTabSelected)
		{
			leftButton.setBackgroundResource(R.drawable.bg_btn_red_left_pre);
			rightButton.setBackgroundResource(R.drawable.bg_btn_red_right_default);
		} else
		{
			leftButton.setBackgroundResource(R.drawable.bg_btn_red_left_default);
			rightButton.setBackgroundResource(R.drawable.bg_btn_red_right_pre);
		}
	}

	private void loadPackets()
	{
		if (NetworkUtil.isNetworkAvailable(this))
		{
			// A new dialog is shown for each load and is dismissed by the handler or by either
			// failure path.
			loadingDialog = new LoadingDialog(this);
			loadingDialog.show();
			String userId = CfbbApplication.getInstance().getCurrentUser().getUserId();
			try
			{
				Api.getRedPacket(userId, status, callback);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		} else
		{
			showToastRes(R.string.toast_no_network);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_my_packet_left:
				rightButton.setTextColor(Color.BLACK);
				leftButton.setTextColor(Color.WHITE);
				status = STATUS_UNUSED;
				updateTabs(true);

				break;
			case R.id.btn_my_packet_right:
				rightButton.setTextColor(Color.WHITE);
				leftButton.setTextColor(Color.BLACK);
				status = STATUS_USED;
				updateTabs(false);

				break;
		}
		// Runs for either button, after status is set, so a tap on the tab that is already
		// selected reloads it too.
		loadPackets();
	}

	private class PacketItemClickListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// 已使用的红包无法再次使用
			if (status == STATUS_USED || usedPacketId != null)
			{
				return;
			}

			// No header or footer is attached to this list, so position indexes packets directly.
			String packetId = packets.get(position).packetId;
			// 弹出确认信息
			String message = "确定要使用该红包么？";
			showUseConfirm(message, packetId);
		}

	}

	protected void showUseConfirm(final String message, final String packetId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The use request is sent only from the positive button; the negative button just
				// closes the dialog.
				dialog.dismiss();
				String userId = CfbbApplication.getInstance().getCurrentUser().getUserId();
				try
				{
					Api.useRedPacket(userId, packetId, useCallback);
					// Stored now because the use response arrives later and needs to know which
					// row to remove.
					usedPacketId = packetId;
				} catch (JSONException e)
				{
					// If building the request throws, usedPacketId is never set, so rows stay
					// tappable.
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

}
