/*
 * Shows a paged, pull-to-refresh list of orders for the user passed as JSON in the hosting
 * activity's intent, and lets that user book one of them. onActivityCreated parses the user and
 * loads page 1. The XListView refresh and load-more callbacks call loadData with page 1 or page+1.
 * The NetTools callback either switches between the empty, loading and list panels or merges
 * results into olist, the shared list the adapter shows. Item positions are offset by one because
 * position 0 is skipped as a header row, and a long press leads through a choice dialog and a
 * confirmation to a booking request whose reply decides whether the row is dropped.
 */
package com.alnovia.yzx.frgms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.alnovia.yzx.R;
import com.alnovia.yzx.adapter.SingleGuideOrderAdapter;
import com.alnovia.yzx.entity.Order;
import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.net.NetTools;
import com.alnovia.yzx.tools.CmdSender;
import com.alnovia.yzx.tools.JsonTool;
import com.alnovia.yzx.tools.Tools;
import com.alnovia.yzx.tools.UITools;
import com.alnovia.yzx.widget.XListView;

import java.util.ArrayList;
import java.util.List;

public class SingleGuideOrderFragment extends Fragment implements
		View.OnClickListener, XListView.IXListViewListener ,AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private XListView lv;
	private View loadingView, noView,retryView;
	private List<Order> olist = new ArrayList<Order>();
	private SingleGuideOrderAdapter adapter;
	/**
	 * Last page number that loaded successfully; onLoadMore requests page+1, so a failed load
	 * leaves it unchanged and the next attempt asks for the same page again.
	 */
	private int page;
	private UserInfo user;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View vv = inflater.inflate(R.layout.single_guide_order, null);
		vv.findViewById(R.id.back).setOnClickListener(this);
		noView = vv.findViewById(R.id.no);
		loadingView = vv.findViewById(R.id.loading);
		retryView=vv.findViewById(R.id.retry);
		lv = (XListView) vv.findViewById(R.id.lv);
		retryView.setOnClickListener(this);
		lv.setXListViewListener(this);
		lv.setPullLoadEnable(true);
		lv.setPullRefreshEnable(true);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		
		vv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return vv;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Any exception while reading the user extra or starting the first load closes the screen
		// through back navigation instead of showing an empty list.
		try {
			user = JsonTool.jsonToObj(
					getActivity().getIntent().getStringExtra("user"),
					UserInfo.class);
			showLoadingView();
			loadData(1);
		} catch (Exception e) {
			getActivity().onBackPressed();
		}		
	}
	private void loadData(final int pageNo) {

			NetTools.getSingleGuideOrders(user.getMobile(), pageNo,
					new ObjectRunnable() {
						@Override
						public void run(Object obj) {
							// A String reply means no data. On page 1, or while nothing has loaded
							// yet, the empty panel replaces the list; otherwise existing rows stay
							// and only a toast is shown.
							if (obj instanceof String) {
								lv.stopLoad();
								if (Tools.isEmptyList(olist)||pageNo==1) {
									showNoView();
								}else{
									Tools.showToast("未加载到更多数据");
								}								
							} else {
								List<Order> list = (List<Order>) obj;
								// Page 1 replaces the rows so pull-to-refresh does not duplicate
								// them; later pages append.
								if (pageNo == 1)
									olist.clear();
								olist.addAll(list);
								lv.stopLoad();
								// Load-more stays enabled only while a reply is full: 30 or more
								// rows keep it on, and 12 rows turn it off.
								lv.setPullLoadEnable(list.size() >= 30);
								showLv();
								page = pageNo;
								refreshAdapter();
							}
						}
					});		
	}
	

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			getActivity().onBackPressed();
		} else if (v == retryView) {
			showLoadingView();
			loadData(1);
		}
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

	private void refreshAdapter() {
		// The adapter is built once, on the first successful load; later loads refresh it with the
		// same olist.
		if (adapter == null) {
			// 创建适配器
			adapter = new SingleGuideOrderAdapter(olist, getActivity());
			// 给ListView设置适配器
			lv.setAdapter(adapter);// 填充数据
		} else {
			// adapter存在了
			adapter.refresh(olist);
		}
	}

	@Override
	public void onRefresh() {
		loadData(1);
	}

	@Override
	public void onLoadMore() {
		loadData(page + 1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is ignored and the rest are shifted by one, so position 3 opens olist index
		// 2, sent as JSON under the key "order".
		if(position!=0)				
		Tools.goSecondActivity("orderdetail", getActivity(), new String[]{"order"}, new String[]{	JsonTool.objectToJson(olist.get(position-1))});
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		if (position == 0)
			return false;
		// The index is captured here and reused when the booking reply arrives, after two dialogs.
		final int index = position - 1;
		
		UITools.showOneSelectDialog(getActivity(), olist.get(index).getSiteName(), "马上预约", new Runnable() {
			
			@Override
			public void run() {
				UITools.showNoticeDialog(new Runnable() {
					
					@Override
					public void run() {
						UITools.showWaitDialog(getActivity());
						NetTools.touristSureOrder(olist.get(index).getGuideMobile(), olist.get(index).getId(), new ObjectRunnable() {
							
							@Override
							public void run(Object obj) {
								String result=obj.toString();
								// On "ok" a message goes to the guide before the row is removed;
								// "has", "empty" and "failed" also drop the row, each with its own
								// toast; "net_err" and any other reply keep the row.
								if(result.equals("ok")){
									CmdSender.sendOrderMessage(olist.get(index), olist.get(index).getGuideMobile(), "order", null);
									olist.remove(index);
									adapter.refresh(olist);
									Tools.showToast("预约成功");
								}else if(result.equals("has")){
									olist.remove(index);
									adapter.refresh(olist);
									Tools.showToast("操作失败,任务已被他人预约");
								}else if(result.equals("empty")){
									olist.remove(index);
									adapter.refresh(olist);
									Tools.showToast("操作失败,任务已被对方取消");
								}else if(result.equals("failed")){
									olist.remove(index);
									adapter.refresh(olist);
									Tools.showToast("操作失败,该任务已过期");
								}else if(result.equals("net_err")){
									Tools.showToast("网络异常,请稍后重试");
								}else{
									Tools.showToast("网络异常,请稍后重试");
								}
							}
						});
					}
				}, "提示", "确定要预约吗?", getActivity());
				
			}
		});
		
		
		// Returning true consumes the long press so the item click does not also fire; position 0
		// returns false.
		return true;
	}

}
