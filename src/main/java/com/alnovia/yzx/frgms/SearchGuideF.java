/*
 * Shows a paged list of guides from NetTools.getGuides, filtered either by a province picked from
 * a dialog or by a one-off keyword search. Every result lands in the shared ulist, which backs a
 * single GuideListAdapter, and exactly one of the loading, list and no-data views is shown at a
 * time. The province and search controls are disabled while a request is pending and re-enabled
 * when the list or no-data view appears.
 */
package com.alnovia.yzx.frgms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnovia.yzx.R;
import com.alnovia.yzx.adapter.GuideListAdapter;
import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.net.NetTools;
import com.alnovia.yzx.tools.CityData;
import com.alnovia.yzx.tools.JsonTool;
import com.alnovia.yzx.tools.Tools;
import com.alnovia.yzx.tools.UITools;
import com.alnovia.yzx.widget.XListView;

import java.util.ArrayList;
import java.util.List;

public class SearchGuideF extends Fragment implements View.OnClickListener, XListView.IXListViewListener,
		AdapterView.OnItemClickListener {

	private XListView lv;
	private View loadingView;
	private View nodataView;
	private View searchView;
	private TextView provinceTv;
	private String province;
	/**
	 * Shared backing list for the adapter. It is cleared before page-1 loads and appended to for
	 * later pages, so list position p maps to ulist.get(p - 1).
	 */
	private final List<UserInfo> ulist = new ArrayList<UserInfo>(0);
	private int page = 1;
	private GuideListAdapter adapter;
	private View reView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search_guide_f, null);
		provinceTv = (TextView) v.findViewById(R.id.city);
		lv = (XListView) v.findViewById(R.id.lv);
		loadingView = v.findViewById(R.id.loading);
		nodataView = v.findViewById(R.id.no_data);
		searchView = v.findViewById(R.id.search);
		reView = v.findViewById(R.id.retry);
		reView.setOnClickListener(this);
		lv.setOnItemClickListener(this);
		lv.setPullLoadEnable(true);
		lv.setPullRefreshEnable(true);
		lv.setXListViewListener(this);
		provinceTv.setOnClickListener(this);
		searchView.setOnClickListener(this);
		// Search stays disabled until the first load ends, when showLv or showNodataView enables
		// it.
		searchView.setEnabled(false);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		v.setLayoutParams(lp);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadData(page);
	}

	private void showProvinceDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity()).setTitle("选择省份");
		final ArrayList<String> list = new ArrayList<String>();
		list.addAll(CityData.getProvinces());
		// Index 0 is the nationwide entry, so province names shift by one and which == 0 becomes a
		// null province passed to getGuides.
		list.add(0, "全国");
		b.setItems(list.toArray(new String[list.size()]), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				province = which == 0 ? null : list.get(which);
				provinceTv.setText(province == null ? "全国" : province);
				// Old rows are dropped at once, so a failed reload finds an empty list and shows
				// the no-data view instead of a toast.
				ulist.clear();
				showLoadingView();
				loadData(1);
			}
		});
		b.create().show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.city:
				showProvinceDialog();
				break;
			case R.id.search:
				searchGuides();
				break;
			case R.id.retry:
				showLoadingView();
				loadData(1);
				break;
		}
	}

	private void searchGuides() {
		UITools.showEditDialog(new ObjectRunnable() {
			@Override
			public void run(Object obj) {
				Object[] oo = (Object[]) obj;
				final AlertDialog ad = (AlertDialog) oo[1];
				String str = (String) oo[0];
				// Input must be 2 to 11 characters. On either toast the dialog stays open so the
				// text can be corrected.
				if (str.length() > 11) {
					Tools.showToast("输入的内容不能超过11个字");
					return;
				} else if (str.length() < 2) {
					Tools.showToast("输入的内容不能少于2个字");
					return;
				}
				ad.dismiss();
				showLoadingView();
				ulist.clear();
				// Keyword search always asks for page 1 with no province.
				NetTools.getGuides(1, null, str, new ObjectRunnable() {
					@Override
					public void run(Object obj) {
						String s = obj.toString();
						if (s.equals("net_err") || s.equals("no_data")) {
							showNodataView();
							return;
						}
						List<UserInfo> ulist = (List<UserInfo>) obj;
						SearchGuideF.this.ulist.addAll(ulist);
						// Load-more is turned off because onLoadMore calls loadData, which would
						// append province results without the keyword. A pull refresh reloads the
						// province list and replaces these rows.
						lv.setPullLoadEnable(false);
						refreshAdapter();
						showLv();
					}
				});
			}
		}, getActivity(), null, "输入手机号码或昵称", "条件搜索");
	}

	private void loadData(final int pageNo) {
		NetTools.getGuides(pageNo, province, null, new ObjectRunnable() {
			@Override
			public void run(Object obj) {
				String s = obj.toString();
				if (s.equals("net_err") || s.equals("no_data")) {
					if (ulist.isEmpty()) {
						showNodataView();
					} else {
						// Rows already exist here. On page 1 the reload failed, and on later pages
						// the end was reached, so the current rows stay and only a toast is shown.
						Tools.showToast(pageNo == 1? "加载失败,请稍后重试" : "无更多信息");
						setByViewEnable(true);
					}
					lv.stopLoad();
					return;
				}
				List<UserInfo> ulist = (List<UserInfo>) obj;
				if (pageNo == 1) {
					SearchGuideF.this.ulist.clear();
				}
				SearchGuideF.this.ulist.addAll(ulist);
				lv.stopLoad();
				// The check uses the size of the new batch, not the accumulated list. A batch of
				// 30 keeps load-more available, and a batch of 12 turns it off.
				lv.setPullLoadEnable(ulist.size() >= 30);
				refreshAdapter();
				showLv();
				// Set last, so a failed load-more leaves page unchanged and the next pull retries
				// the same page number.
				page = pageNo;
			}
		});
	}

	private void showLoadingView() {
		lv.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		nodataView.setVisibility(View.GONE);
		setByViewEnable(false);
	}

	private void showLv() {
		lv.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		nodataView.setVisibility(View.GONE);
		setByViewEnable(true);
	}

	private void showNodataView() {
		lv.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		nodataView.setVisibility(View.VISIBLE);
		setByViewEnable(true);
	}

	@Override
	public void onRefresh() {
		loadData(1);
		setByViewEnable(false);
	}

	@Override
	public void onLoadMore() {
		loadData(page + 1);
		setByViewEnable(false);
	}

	private void refreshAdapter() {
		if (adapter == null) {
			adapter = new GuideListAdapter(getActivity(), ulist);
			lv.setAdapter(adapter);
		} else {
			adapter.refresh(ulist);
		}
	}

	private void setByViewEnable(boolean b) {
		provinceTv.setEnabled(b);
		searchView.setEnabled(b);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the list's header row, so guide rows start at 1.
		if (position != 0) {
			UserInfo ui = ulist.get(position - 1);
			String[] keys = new String[] { "full", "user" };
			// The chosen guide is serialized to JSON and passed, with a full flag, to the screen
			// keyed ogi.
			String[] values = new String[] { "true", JsonTool.objectToJson(ui) };
			Tools.goSecondActivity("ogi", getActivity(), keys, values);
		}
	}
}
