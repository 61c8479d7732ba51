/*
 * Lists orders from NetTools.getOrders, filtered by a city chosen in a province/city dialog and an
 * optional keyword typed into a header row of filter controls. The chosen province and city are
 * saved when the view is destroyed and read back by initWhereData on the next creation. If either
 * saved value is missing, both fall back to a default. Every response re-enables the filter
 * controls, and results accumulate in olist, which backs one SearchOrderAdapter. Changing the
 * place only updates the label, and the new city takes effect on the next search, refresh or
 * retry.
 */
package com.alnovia.yzx.frgms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnovia.yzx.R;
import com.alnovia.yzx.adapter.SearchOrderAdapter;
import com.alnovia.yzx.entity.Order;
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.net.NetTools;
import com.alnovia.yzx.tools.JsonTool;
import com.alnovia.yzx.tools.StrTools;
import com.alnovia.yzx.tools.Tools;
import com.alnovia.yzx.tools.UITools;
import com.alnovia.yzx.widget.XListView;

import java.util.ArrayList;
import java.util.List;

public class SearchOrderFragment extends Fragment implements XListView.IXListViewListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener {

	private View noView;
	private View loadingView;
	private XListView lv;
	private TextView startTimeTv;
	private TextView endTimeTv;
	private TextView whereTv;
	private View retryVew;
	private View searchView;
	private SearchOrderAdapter adapter;
	private String startTime;
	private String endTime;
	private EditText siteNameEt;
	private String key;
	/**
	 * Last page loaded successfully. It stays 0 until the first response succeeds.
	 */
	private int page;
	private String city;
	private View lvHead;
	private String province;
	private List<Order> olist = new ArrayList<Order>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vv = inflater.inflate(R.layout.search_order, null);
		noView = vv.findViewById(R.id.no_data);
		loadingView = vv.findViewById(R.id.loading);
		retryVew = vv.findViewById(R.id.retry);
		searchView = vv.findViewById(R.id.search);
		lv = (XListView) vv.findViewById(R.id.lv);
		lvHead = inflater.inflate(R.layout.search_order_title, null);
		startTimeTv = (TextView) lvHead.findViewById(R.id.start);
		endTimeTv = (TextView) lvHead.findViewById(R.id.end);
		whereTv = (TextView) lvHead.findViewById(R.id.where);
		siteNameEt = (EditText) lvHead.findViewById(R.id.site_name);
		// This header holds the filter controls; it follows XListView's own header, so it takes list position 1.
		lv.addHeaderView(lvHead);
		startTimeTv.setOnClickListener(this);
		endTimeTv.setOnClickListener(this);
		whereTv.setOnClickListener(this);
		retryVew.setOnClickListener(this);
		searchView.setOnClickListener(this);
		lv.setPullLoadEnable(true);
		lv.setPullRefreshEnable(true);
		lv.setXListViewListener(this);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		vv.setLayoutParams(lp);
		return vv;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must run before the first load so that city is set when getOrders is called.
		initWhereData();
		showLoadingView();
		loadData(1);
	}

	private void loadData(final int pageNo) {
		// Only city, not province, goes into the request, together with the keyword and the time
		// range.
		NetTools.getOrders(startTime, endTime, key, city, pageNo, new ObjectRunnable() {
			@Override
			public void run(Object obj) {
				setSearchViewEnable(true);
				if (obj.toString().equals("net_err") || obj.toString().equals("no_data")) {
					lv.stopLoad();
					// A failed or empty page 1 always shows the no-data view, even when older rows
					// exist. Later pages keep their rows and only show a toast.
					if (Tools.isEmptyList(olist) || pageNo == 1) {
						showNoView();
					} else {
						Tools.showToast("未加载到更多数据");
					}
					return;
				}
				List<Order> list = (List<Order>) obj;
				if (pageNo == 1) {
					olist.clear();
				}
				olist.addAll(list);
				lv.stopLoad();
				// A batch of 30 or more keeps load-more available, and any shorter batch turns it
				// off.
				lv.setPullLoadEnable(list.size() >= 30);
				showLv();
				// Page is recorded only on success, so a failed load-more asks for the same page
				// next time.
				page = pageNo;
				refreshAdapter();
			}
		});
	}

	private void initWhereData() {
		String c = Tools.getPrivateValue("search_order_city");
		String p = Tools.getPrivateValue("search_order_province");
		// Both values must be present. If either is empty, both reset to the default, which keeps
		// the pair consistent.
		if (StrTools.isEmptyStr(c) || StrTools.isEmptyStr(p)) {
			city = "北京";
			province = "北京";
		} else {
			city = c;
			province = p;
		}
		setAddressTv();
	}

	private void setAddressTv() {
		// Shows province and city separated by two spaces.
		whereTv.setText(new StringBuilder(String.valueOf(province)).append("  ").append(city).toString());
	}

	private void showLoadingView() {
		lv.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		noView.setVisibility(View.GONE);
	}

	private void showLv() {
		lv.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		noView.setVisibility(View.GONE);
	}

	private void showNoView() {
		lv.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		noView.setVisibility(View.VISIBLE);
	}

	private void setSearchViewEnable(boolean is) {
		startTimeTv.setEnabled(is);
		endTimeTv.setEnabled(is);
		whereTv.setEnabled(is);
		siteNameEt.setEnabled(is);
		searchView.setEnabled(is);
	}

	private void refreshAdapter() {
		if (adapter == null) {
			adapter = new SearchOrderAdapter(getActivity(), olist);
			lv.setAdapter(adapter);
		} else {
			adapter.refresh(olist);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions 0 and 1 are XListView's header and the filter header, so order rows start at position 2.
		if (position > 1) {
			Order order = olist.get(position - 2);
			Tools.goSecondActivity("orderdetail", getActivity(), new String[] { "order" },
					new String[] { JsonTool.objectToJson(order) });
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false leaves the long press unconsumed.
		return false;
	}

	@Override
	public void onRefresh() {
		// Refresh and load-more disable the controls until the response re-enables them.
		setSearchViewEnable(false);
		loadData(1);
	}

	@Override
	public void onLoadMore() {
		setSearchViewEnable(false);
		loadData(page + 1);
	}

	@Override
	public void onClick(View v) {
		if (v == startTimeTv || v == endTimeTv) {
			// the time fields have no action
		} else if (v == retryVew) {
			showLoadingView();
			loadData(1);
		} else if (v == whereTv) {
			UITools.showSelectProvinceCityDialogLess(new ObjectRunnable() {
				@Override
				public void run(Object obj) {
					String[] pc = (String[]) obj;
					// The dialog returns the province at index 0 and the city at index 1. No
					// reload happens here.
					province = pc[0];
					city = pc[1];
					setAddressTv();
				}
			}, getActivity());
		} else if (v == searchView) {
			key = siteNameEt.getText().toString().trim();
			// A blank or whitespace-only entry sends a null keyword, so the search runs without
			// one.
			if (key.length() < 1) {
				key = null;
			}
			showLoadingView();
			loadData(1);
		}
	}

	@Override
	public void onDestroyView() {
		// Saved here and read back by initWhereData when the view is created again.
		Tools.savePrivateValue("search_order_city", city);
		Tools.savePrivateValue("search_order_province", province);
		super.onDestroyView();
	}
}
