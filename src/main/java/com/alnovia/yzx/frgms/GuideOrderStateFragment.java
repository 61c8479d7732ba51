/*
 * Lists the logged-in guide's own orders for one state in a pull-to-refresh, pageable XListView,
 * and lets long presses cancel tasks or refuse tourists. onActivityCreated reads the "which"
 * intent extra, picks the title and server key from ConstantValues at that index, and loads page
 * 1. loadData merges each page into olist, and refreshAdapter hands olist to one of two adapters
 * chosen by isHasTourist. The three show* methods make exactly one of the loading, empty or list
 * views visible. Each successful cancel or refuse goes back to the loading view and reloads page
 * 1, so olist is replaced rather than edited in place.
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
import com.alnovia.yzx.adapter.GuideOrderStateNotAdapter;
import com.alnovia.yzx.adapter.GuideOrderStateOrderedAdapter;
import com.alnovia.yzx.entity.Order;
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.net.NetTools;
import com.alnovia.yzx.tools.CmdSender;
import com.alnovia.yzx.tools.ConstantValues;
import com.alnovia.yzx.tools.JsonTool;
import com.alnovia.yzx.tools.Tools;
import com.alnovia.yzx.tools.UITools;
import com.alnovia.yzx.widget.XListView;

import java.util.ArrayList;
import java.util.List;

public class GuideOrderStateFragment extends Fragment implements View.OnClickListener,XListView.IXListViewListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

	private XListView lv;
	private GuideOrderStateNotAdapter notAdapter;
	private GuideOrderStateOrderedAdapter orderedAdapter;
	private View noView;
	private View loadingView;
	private View retryView;
	/**
	 * State key sent to the server; it is also compared with ConstantValues.ORDER_GUIDE_STATE_KEY
	 * entries to choose the long-press action and the adapter flag.
	 */
	private String key;
	/**
	 * Last page that loaded successfully; onLoadMore asks for page+1.
	 */
	private int page = 1;
	/**
	 * Orders accumulated across pages; a list position minus one indexes into it, because position
	 * 0 is the header.
	 */
	private List<Order> olist = new ArrayList<Order>();
	private TextView titleTv;
	/**
	 * True for states 0 and 3, which use the ordered adapter; every other state uses the not
	 * adapter.
	 */
	private boolean isHasTourist;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.guide_order_state, null);
		rootView.findViewById(R.id.back).setOnClickListener(this);
		titleTv = (TextView) rootView.findViewById(R.id.title);
		noView = rootView.findViewById(R.id.no_data);
		loadingView = rootView.findViewById(R.id.loading);
		retryView = rootView.findViewById(R.id.retry);
		retryView.setOnClickListener(this);
		lv = (XListView) rootView.findViewById(R.id.lv);
		lv.setPullLoadEnable(true);
		lv.setPullRefreshEnable(true);
		lv.setXListViewListener(this);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// parseInt throws if the extra is missing or not numeric, and the value indexes both
		// ConstantValues arrays, so it must be in range for each.
		int which = Integer.parseInt(getActivity().getIntent().getStringExtra("which"));
		titleTv.setText(ConstantValues.ORDER_GUIDE_STATE[which]);
		key = ConstantValues.ORDER_GUIDE_STATE_KEY[which];
		isHasTourist = which==0||which==3;
		showLoadingView();
		loadData(1);
	}

	private void loadData(final int pageNo) {
		NetTools.getGuideSelfOrders(pageNo,key, new ObjectRunnable() {
			@Override
			public void run(Object obj) {
				// The callback gets either a marker string or a List<Order>, so the markers are
				// checked through toString before the object is cast.
				if (obj.toString().equals("net_err")||obj.toString().equals("no_data")) {
					lv.stopLoad();
					// An empty first page or an empty olist shows the no-data view; a failed later
					// page keeps the shown rows and only toasts. page is not advanced, so the next
					// pull retries the same page.
					if (Tools.isEmptyList(olist)||pageNo==1) {
						showNoView();
					} else {
						Tools.showToast("未加载到更多数据");
					}
				} else {
					List<Order> list = (List<Order>) obj;
					// Page 1 replaces the list, which covers refresh, retry and reloads after
					// actions; later pages append.
					if (pageNo==1) {
						olist.clear();
					}
					olist.addAll(list);
					lv.stopLoad();
					// Load-more stays on only when a full page of 30 or more came back; a page of
					// 12 turns it off.
					lv.setPullLoadEnable(list.size()>=30);
					showLv();
					page = pageNo;
					refreshAdapter();
				}
			}
		});
	}
	
	/**
	 * Each adapter is created and attached once, and later calls only refresh it with olist. Its
	 * boolean flag is true for key 3 (ordered) or key 2 (not).
	 */
	private void refreshAdapter() {
		if (isHasTourist) {
			if (orderedAdapter==null) {
				orderedAdapter = new GuideOrderStateOrderedAdapter(getActivity(), olist,key.equals(ConstantValues.ORDER_GUIDE_STATE_KEY[3]));
				lv.setAdapter(orderedAdapter);
			} else {
				orderedAdapter.refresh(olist);
			}
		} else {
			if (notAdapter==null) {
				notAdapter = new GuideOrderStateNotAdapter(getActivity(), olist,key.equals(ConstantValues.ORDER_GUIDE_STATE_KEY[2]));
				lv.setAdapter(notAdapter);
			} else {
				notAdapter.refresh(olist);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			getActivity().finish();
			break;
		case R.id.retry:
			showLoadingView();
			loadData(1);
			break;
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

	@Override
	public void onRefresh() {
		loadData(1);
	}

	@Override
	public void onLoadMore() {
		loadData(page+1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position 0 is the list header
		if (position==0) {
			return;
		}
		// Serializes the tapped order to JSON and passes it under the "order" extra, the same
		// extra name OrderDetailFragment parses.
		Tools.goSecondActivity("orderdetail", getActivity(), new String[]{"order"}, new String[]{JsonTool.objectToJson(olist.get(position-1))});
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false leaves the header press unconsumed.
		if (position==0) {
			return false;
		}
		final int index = position-1;
		final Order order = olist.get(index);
		// Only keys 0 and 1 open a dialog; any other key consumes the press without acting.
		if (key.equals(ConstantValues.ORDER_GUIDE_STATE_KEY[0])) {
			dealedLongClick_WaitExe(order, index);
		} else if (key.equals(ConstantValues.ORDER_GUIDE_STATE_KEY[1])) {
			dealedLongClick_Publishing(order, index);
		} else if (key.equals(ConstantValues.ORDER_GUIDE_STATE_KEY[2])) {
			
		} else if (key.equals(ConstantValues.ORDER_GUIDE_STATE_KEY[3])) {
			
		}
		return true;
	}

	/**
	 * A two-choice dialog whose first runnable cancels the task and whose second refuses the user.
	 * Each opens an edit dialog whose callback receives an Object[] holding the typed text and the
	 * dialog.
	 */
	private void dealedLongClick_WaitExe(final Order order, final int position) {
		UITools.showTwoSelectDialog(getActivity(), order.getSiteName(),"取消任务","拒绝该用户", new Runnable() {
			@Override
			public void run() {
				UITools.showEditDialog(new ObjectRunnable() {
					@Override
					public void run(Object obj) {
						Object[] oo = (Object[]) obj;
						final String txt = (String) oo[0];
						final AlertDialog ad = (AlertDialog) oo[1];
						// The reason must be 5 to 50 characters inclusive. With 4 characters only
						// a toast appears and the edit dialog stays open, so the user can correct
						// the text.
						if (txt.length()<5) {
							Tools.showToast("取消原因不能小于五个字");
						} else if(txt.length()>50){
							Tools.showToast("取消原因不能大于50个字");
						} else {
							ad.dismiss();
							UITools.showWaitDialog(getActivity());
							// "change", "empty" and "ok" all reload page 1; "net_err" and any
							// other result only toast. Only "ok" sends the "cancle" order message
							// carrying the reason.
							NetTools.guideCancleTask(String.valueOf(order.getId()), order.getOrderMobile(), true, new ObjectRunnable() {
								@Override
								public void run(Object obj) {
									String result = obj.toString();
									if (result.equals("change")) {
										showLoadingView();
										loadData(1);
										Tools.showToast("该任务已被其他用户重新预定,请再次操作");
									} else if (result.equals("empty")) {
										showLoadingView();
										loadData(1);
										Tools.showToast("该任务已被用户取消预定,请再次操作");
									} else if (result.equals("net_err")){
										Tools.showToast("网络异常,请稍后重试");
									} else if (result.equals("ok")){
										showLoadingView();
										loadData(1);
										Tools.showToast("取消成功");
										CmdSender.sendOrderMessage(order, order.getOrderMobile(),"cancle", txt);
									} else {
										Tools.showToast("网络异常,请稍后重试");
									}
								}
							});
						}
					}
				}, getActivity(), null, "请输入取消原因,不能小于5个字", "取消任务");
			}
		}, new Runnable() {

			@Override
			public void run() {
				UITools.showEditDialog(new ObjectRunnable() {

					@Override
					public void run(Object obj) {
						Object[] oo = (Object[]) obj;
						final String txt = (String) oo[0];
						final AlertDialog ad = (AlertDialog) oo[1];
						if (txt.length()<5) {
							Tools.showToast("拒绝原因不能小于五个字");
						} else if(txt.length()>50){
							Tools.showToast("拒绝原因不能大于50个字");
						} else {
							ad.dismiss();
							UITools.showWaitDialog(getActivity());
							// Mirrors the cancel branch with the same 5 to 50 rule: list-changing
							// results reload page 1, and only "ok" sends the "refuse" order
							// message with the reason.
							NetTools.guideResuseTourist(order.getOrderMobile(), String.valueOf(order.getId()), new ObjectRunnable() {
								@Override
								public void run(Object obj) {
									String result = obj.toString();
									if (result.equals("empty")) {
										showLoadingView();
										loadData(1);
										Tools.showToast("该任务已被游客取消预约,请再次查看");
									} else if (result.equals("net_err")){
										Tools.showToast("网络异常,请稍后重试");
									} else if (result.equals("ok")){
										showLoadingView();
										loadData(1);
										Tools.showToast("拒绝成功");
										CmdSender.sendOrderMessage(order, order.getOrderMobile(),"refuse", txt);
									} else if (result.equals("change")){
										showLoadingView();
										loadData(1);
										Tools.showToast("该任务已被其他用户预约,请再次查看");
									} else {
										Tools.showToast("网络异常,请稍后重试");
									}
								}
							});
						}
					}
				},getActivity(),null, "请输入拒绝原因,不能小于5个字","拒绝用户");
			}
		});
	}

	/**
	 * A single option followed by a confirmation dialog, then a cancel with no mobile and the flag
	 * false. "has" means the task was already booked, and like "ok" it reloads page 1.
	 */
	private void dealedLongClick_Publishing(final Order order, int position) {
		UITools.showOneSelectDialog(getActivity(),order.getSiteName(), "取消任务", new Runnable() {
			@Override
			public void run() {
				UITools.showNoticeDialog(new Runnable() {
					@Override
					public void run() {
						UITools.showWaitDialog(getActivity());
						NetTools.guideCancleTask(String.valueOf(order.getId()), null, false, new ObjectRunnable() {
							@Override
							public void run(Object obj) {
								String result = obj.toString();
								if (result.equals("has")) {
									Tools.showToast("操作失败,该任务已被预约");
									showLoadingView();
									loadData(1);
								} else if (result.equals("ok")) {
									Tools.showToast("取消成功");
									showLoadingView();
									loadData(1);
								} else {
									Tools.showToast("网络异常,请稍后重试");
								}
							}
						});

					}
				}, "提示", "确定要取消该条任务吗", getActivity());
			}
		});
	}

}
