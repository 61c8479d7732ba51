/*
 * Shows the order message list through an OrderMessageAdapter, and shows a no-data view instead
 * when the adapter's list is empty. A long press on a row opens a three-way dialog: delete that
 * order's records, clear every record after a confirmation, or contact the other party by phone or
 * chat. The resumed instance is published through a static field so other code can reach it and
 * call refresh. That field is cleared when the view is destroyed.
 */
package com.alnovia.yzx.frgms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alnovia.yzx.R;
import com.alnovia.yzx.adapter.OrderMessageAdapter;
import com.alnovia.yzx.db.DBmanager;
import com.alnovia.yzx.entity.NameUrl;
import com.alnovia.yzx.entity.Order;
import com.alnovia.yzx.entity.OrderMessage;
import com.alnovia.yzx.entity.OrderMessageTitle;
import com.alnovia.yzx.tools.Tools;
import com.alnovia.yzx.tools.UITools;

public class OrderMessageFragment extends Fragment implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,View.OnClickListener{
	private ListView lv;
	private View noView;
	private OrderMessageAdapter adapter;
	/**
	 * Set in onResume and nulled in onDestroyView, so it is null once this fragment's view is
	 * gone.
	 */
	private static OrderMessageFragment currectFragment;
	public static OrderMessageFragment getCurrectFragment(){
		return currectFragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.order_message, null);
		noView = rootView.findViewById(R.id.no_data);
		lv = (ListView) rootView.findViewById(R.id.lv);
		rootView.findViewById(R.id.back).setOnClickListener(this);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
//		设置LinearLayout的布局参数，宽高填满父布局
		rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return rootView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		currectFragment = this;
	}
	private void initData() {
		adapter = new OrderMessageAdapter(getActivity());
		// The adapter is attached only when it has rows; refresh attaches it later if it was
		// skipped here.
		if (!adapter.getMlist().isEmpty()) {
			lv.setAdapter(adapter);
			showLv(true);
		}else {
			showLv(false);
		}
	}
	/**
	 * Keeps the no-data view and the list mutually exclusive, so exactly one of them is visible.
	 */
	private void showLv(boolean show){
		if (show) {
			noView.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
		}else {
			noView.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		currectFragment = null;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
		OrderMessage om = (OrderMessage) adapter.getItem(position);
		final String oid = om.getOmt().getOid();
		final String s;
		// The counterpart's mobile depends on this device's role: a guide contacts the order's
		// tourist mobile, and anyone else contacts the guide mobile.
		if (Tools.isGuide()) {
			s = om.getOrder().getOrderMobile();//对方是游客端
		}else {
			s = om.getOrder().getGuideMobile();//对方是导游端
		}
		final String name = om.getOmt().getName();
		final String headUrl = om.getOmt().getHeadUrl();
		UITools.showThreeSelectDialog(getActivity(), "操作", "删除记录", "全部清空", "联系对方", new Runnable() {
			@Override
			public void run() {
				// The Order and its OrderMessageTitle are both deleted by the same oid before the
				// list is rebuilt.
				DBmanager.getInstance().delete(oid,Order.class);
				DBmanager.getInstance().delete(oid,OrderMessageTitle.class);
				refresh();
			}
		}, new Runnable() {
			@Override
			public void run() {
				UITools.showNoticeDialog(new Runnable() {
					@Override
					public void run() {
						DBmanager.getInstance().clear(Order.class);
						DBmanager.getInstance().clear(OrderMessageTitle.class);
						refresh();
					}
				}, "提示", "确定要清空全部记录吗?", getActivity());
			}
		}, new Runnable() {
			@Override
			public void run() {
				UITools.showTwoSelectDialog(getActivity(), "联系对方", "电话联系", "发送消息", new Runnable() {
					@Override
					public void run() {
						Tools.callPhone(s, getActivity());
					}
				}, new Runnable() {
					@Override
					public void run() {
						// A locally stored NameUrl for this mobile takes precedence over the name
						// and head URL carried on the message title.
						NameUrl nu = (NameUrl) DBmanager.getInstance().getOne(s, NameUrl.class);
						if (nu!=null) {
							Tools.goChatActivity(getActivity(), s, nu.getName(), nu.getUrl());
						}else {
							Tools.goChatActivity(getActivity(), s, name, headUrl);
						}
					}
				});
			}
		});
		return true;
	}
	public void refresh() {
		if (adapter!=null) {
			adapter.refresh();
		}
		// Covers the case where initData found an empty list and never set the adapter.
		if (lv.getAdapter() == null)
			lv.setAdapter(adapter);
		showLv(!adapter.getMlist().isEmpty());
	}
	@Override
	public void onClick(View v) {
		// Back is the only view registered with this listener, so a click here closes the host
		// activity.
		if (v.getId() == R.id.back) {
			getActivity().finish();
		}
	}
}
