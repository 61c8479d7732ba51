/*
 * Shows a tourist's own orders in the state named by the launching intent's "key" extra ("wait" or
 * "success"), in a paged pull-to-refresh list. loadData fills olist, refreshAdapter hands that
 * list to the adapter, and the show* methods keep one of the list, the no-data view and the
 * loading view visible. Tapping an order opens its detail screen with the order as JSON.
 * Long-pressing a waiting order offers to cancel it with a reason or to confirm completion, and
 * server answers that change the order reload page 1.
 */
package com.alnovia.yzx.frgms;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnovia.yzx.R;
import com.alnovia.yzx.adapter.TouristOrderStateAdapter;
import com.alnovia.yzx.entity.Order;
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.net.NetTools;
import com.alnovia.yzx.tools.CmdSender;
import com.alnovia.yzx.tools.ConstantValues;
import com.alnovia.yzx.tools.JsonTool;
import com.alnovia.yzx.tools.StrTools;
import com.alnovia.yzx.tools.Tools;
import com.alnovia.yzx.tools.UITools;
import com.alnovia.yzx.widget.XListView;

import java.util.ArrayList;
import java.util.List;

public class TouristOrderStateFragment extends Fragment implements XListView.IXListViewListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {

	private XListView lv;
	/**
	 * Orders on screen. The adapter is built on this same list, and list position n maps to olist
	 * index n-1.
	 */
	private List<Order> olist = new ArrayList<Order>();

	private TouristOrderStateAdapter adapter;

	private View loadingView, noView, retryView;
	private TextView title;

	private String key;
	/**
	 * Last page that loaded successfully. A failed request leaves it unchanged, so the next
	 * onLoadMore asks for the same page again.
	 */
	private int page = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vv = inflater.inflate(R.layout.tourist_order_state, null);
		lv = (XListView) vv.findViewById(R.id.lv);
		noView = vv.findViewById(R.id.no_data);
		loadingView = vv.findViewById(R.id.loading);
		retryView = vv.findViewById(R.id.retry);
		title = (TextView) vv.findViewById(R.id.title);

		lv.setXListViewListener(this);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);

		retryView.setOnClickListener(this);

		vv.findViewById(R.id.back).setOnClickListener(this);

		// Inflating with a null parent drops the root's XML layout parameters, so full-size
		// parameters are set here.
		vv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return vv;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		key = getActivity().getIntent().getStringExtra("key");
		if (StrTools.isEmptyStr(key)) {
			getActivity().finish();
			return;
		}
		// A missing key or any other value closes the screen before loading, so later code can
		// treat key as one of these two.
		if (!key.equals("success") && !key.equals("wait")) {
			getActivity().finish();
			return;
		}
		// Index 0 titles the "wait" list and index 1 the "success" list.
		title.setText(key.equals("wait") ? ConstantValues.ORDER_TOURIST_STATE[0] : ConstantValues.ORDER_TOURIST_STATE[1]);
		this.showLoadingView();
		this.loadData(1);
	}

	private void loadData(final int p) {
		NetTools.getTouristSelfOrders(p, key, new ObjectRunnable() {

			@Override
			public void run(Object obj) {
				// When nothing is held yet, or page 1 was requested, the no-data view replaces the
				// list, even if older orders are still in olist. A failed later page keeps the
				// list and only shows a "no more data" toast.
				if (obj.toString().equals("net_err") || obj.toString().equals("no_data")) {
					lv.stopLoad();
					if (Tools.isEmptyList(olist) || p == 1)
						showNoView();
					else {
						Tools.showToast("未加载到更多数据");
					}
					return;
				}
				@SuppressWarnings("unchecked")
				List<Order> list = (List<Order>) obj;
				// A page-1 load (first load, refresh, reload after an action) replaces the orders;
				// later pages append to them.
				if (p == 1)
					olist.clear();
				olist.addAll(list);
				lv.stopLoad();
				// A full page is 30 orders. For example, 12 orders returned for page 2 turns
				// load-more off, so page 3 is never requested.
				lv.setPullLoadEnable(list.size() >= 30);
				showLv();
				page = p;
				refreshAdapter();
			}
		});
	}

	private void showLoadingView() {
		lv.setVisibility(View.GONE);
		noView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
	}

	private void showNoView() {
		lv.setVisibility(View.GONE);
		noView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
	}

	private void showLv() {
		lv.setVisibility(View.VISIBLE);
		noView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
	}

	/**
	 * The adapter is created on the first successful load; later loads pass the same olist to
	 * refresh.
	 */
	private void refreshAdapter() {
		if (adapter == null) {
			adapter = new TouristOrderStateAdapter(getActivity(), olist);
			lv.setAdapter(adapter);
		} else {
			adapter.refresh(olist);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is not an order and other positions shift down by one, so position 3 is
		// olist.get(2).
		if (position == 0)
			return false;
		final Order order = olist.get(position - 1);
		if (key.equals("wait")) {
			UITools.showTwoSelectDialog(getActivity(), order.getSiteName(), "取消预约", "确认完成",
					new Runnable() {

						@Override
						public void run() {
							UITools.showEditDialog(new ObjectRunnable() {

								@Override
								public void run(Object obj) {
									// The edit dialog passes its text and itself, so the dialog
									// stays open when the text is refused.
									Object[] oo = (Object[]) obj;
									final String txt = (String) oo[0];
									final AlertDialog ad = (AlertDialog) oo[1];
									// The reason must be 5 to 50 characters inclusive: 4 and 51
									// are refused, 5 and 50 pass.
									if (txt.length() < 5) {
										Tools.showToast("取消原因字数不能小于5");
										return;
									}
									if (txt.length() > 50) {
										Tools.showToast("取消原因字数不能大于50");
										return;
									}
									UITools.showWaitDialog(getActivity());
									NetTools.touristCancleTask(order.getId(), order.getGuideMobile(),
											new ObjectRunnable() {

												@Override
												public void run(Object obj) {
													String result = obj.toString();
													// "empty", "has" and "ok" reload page 1 and close
													// the reason dialog. Any other answer only shows a
													// toast and leaves the dialog open for another try.
													if (result.equals("empty")) {
														showLoadingView();
														loadData(1);
														Tools.showToast("该任务已被对方取消,请重新查看");
														ad.dismiss();
													} else if (result.equals("has")) {
														showLoadingView();
														loadData(1);
														Tools.showToast("该任务已被对方拒绝,请重新查看");
														ad.dismiss();
													} else if (result.equals("ok")) {
														showLoadingView();
														loadData(1);
														Tools.showToast("操作成功");
														// Only a successful cancel sends a command message
														// to the guide's mobile, carrying the typed reason.
														CmdSender.sendOrderMessage(order, order.getGuideMobile(),
																"cancle", txt);
														ad.dismiss();
													} else if (result.equals("net_err")) {
														Tools.showToast("网络异常,请重试");
													} else {
														Tools.showToast("网络异常,请重试");
													}
												}
											});
								}
							}, getActivity(), null, "请输入取消原因,不能少于5个字", "取消预约");
						}
					}, new Runnable() {

						@Override
						public void run() {
							UITools.showNoticeDialog(new Runnable() {

								@Override
								public void run() {
									UITools.showWaitDialog(getActivity());
									NetTools.touristSureComplete(order.getGuideMobile(), order.getId(),
											new ObjectRunnable() {

												@Override
												public void run(Object obj) {
													String result = obj.toString();
													// "ok" and "empty" reload page 1. "failed"
													// (confirming before the allowed time) and other
													// answers leave the list as it is.
													if (result.equals("ok")) {
														showLoadingView();
														loadData(1);
														Tools.showToast("确认成功");
													} else if (result.equals("failed")) {
														Tools.showToast("操作失败 : 不能提前时间确认");
													} else if (result.equals("empty")) {
														showLoadingView();
														loadData(1);
														Tools.showToast("该任务已被对方取消或拒绝,请重新查看");
													} else if (result.equals("net_err")) {
														Tools.showToast("网络异常,请重试");
													} else {
														Tools.showToast("网络异常,请重试");
													}
												}
											});
								}
							}, order.getSiteName(), "确定要确认完成吗?", getActivity());

						}
					});
		} else if (key.equals("success")) {

		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0)
			return;
		Order order = olist.get(position - 1);
		Tools.goSecondActivity("orderdetail", getActivity(), new String[] { "order" },
				new String[] { JsonTool.objectToJson(order) });
	}

	@Override
	public void onRefresh() {
		loadData(1);
	}

	@Override
	public void onLoadMore() {
		// Requests the page after the last successful one.
		loadData(page + 1);
	}

	@Override
	public void onClick(View v) {
		// onRefresh does not change which view is visible, so the loading view is shown first.
		if (v == retryView) {
			showLoadingView();
			onRefresh();
		} else if (v.getId() == R.id.back) {
			getActivity().finish();
		}
	}

}
