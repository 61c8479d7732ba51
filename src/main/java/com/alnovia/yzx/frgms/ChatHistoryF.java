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
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.alnovia.yzx.MyApplication;
import com.alnovia.yzx.R;
import com.alnovia.yzx.adapter.ChatHistoryAdapter;
import com.alnovia.yzx.db.DBmanager;
import com.alnovia.yzx.entity.NameUrl;
import com.alnovia.yzx.entity.TipUnReadMobile;
import com.alnovia.yzx.tools.Tools;
import com.alnovia.yzx.tools.UITools;

public class ChatHistoryF extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	private ListView lv;
	private ChatHistoryAdapter adapter;
	private View noDataView;
	private View noLoginView;
	private boolean isActivityBelow =false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the layout params are set by hand to fill the container.
		View rootView = inflater.inflate(R.layout.chat_history_f, null);
		lv = (ListView) rootView.findViewById(R.id.lv);
		noDataView = rootView.findViewById(R.id.no_data);
		noLoginView = rootView.findViewById(R.id.no_login);
		rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		refresh();
		lv.setOnItemLongClickListener(this);
		lv.setOnItemClickListener(this);
	}

	/**
	 * Refreshes on resume and on becoming visible, so login state and conversations are rechecked.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			refresh();
		}
	}
	
	/**
	 * Without a usable user, only the login view shows. The adapter is created once and reloaded
	 * on later calls. An empty list shows the no-data view.
	 */
	public void refresh() {
		if (Tools.isUserUseful(MyApplication.myapp.getUserInfo())) {
			if (adapter==null) {
				adapter = new ChatHistoryAdapter(getActivity());
				lv.setAdapter(adapter);
			}else {
				adapter.refresh();
			}
			if (adapter.getCount()!=0) {
				showLv();
			}else {
				showNo_data();
			}
		}else {
			showNo_login();
		}
		
	}
	
	

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		final String mobile = (String) adapter.getItem(position);
		
		final EMConversation con = EMChatManager.getInstance().getConversation(mobile);
		
		// A conversation counts as unread if it has unread messages or a TipUnReadMobile row
		// exists for it, which is the manual unread marker.
		boolean hasUnread =con.getUnreadMsgCount()>0;
		
		if (!hasUnread) {
			//deal with the hasSeen
			hasUnread = DBmanager.getInstance().isHas(mobile, TipUnReadMobile.class);
		}
		// Copied into a final local so the dialog callbacks can capture it.
		final boolean unread = hasUnread;
		
		
		UITools.showThreeSelectDialog(
				getActivity(), "消息","删除消息" , "清空全部",hasUnread?"标记已读":"标记未读", 
				new Runnable() {
					
					@Override
					public void run() {
						EMChatManager.getInstance ().deleteConversation(mobile);
						refresh();
					}
				}, new Runnable() {
			
			@Override
			public void run() {
				showClearHistoryDialog();
				
			}
		}, new Runnable() {
					
					@Override
					public void run() {
						
						// Marking read clears both sources of unread. Marking unread only saves
						// the marker row, since there are no new messages.
						if (unread) {
							con.resetUnreadMsgCount();
							DBmanager.getInstance().delete(mobile,TipUnReadMobile.class);
							
						}else {
							TipUnReadMobile tip = new TipUnReadMobile(mobile);
							DBmanager.getInstance().saveOrUpdate(tip);						}
						refresh();
					}
	});
		
		// Returning true consumes the long press, so the item click does not also fire.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Expects a NameUrl row for every listed mobile; nn is dereferenced unchecked.
		String mobile = adapter.getItem(position).toString();
		
		NameUrl nn = (NameUrl) DBmanager.getInstance().getOne(mobile, NameUrl.class);
		String name=nn.getName();
		String url=nn.getUrl();
		Tools.goChatActivity(getActivity(), mobile, name, url);
	}
	private void showLv(){
		lv.setVisibility(View.VISIBLE);
		noDataView.setVisibility(View.GONE);
		noLoginView.setVisibility(View.GONE);
	}
	private void showNo_data(){
		lv.setVisibility(View.GONE);
		noDataView.setVisibility(View.VISIBLE);
		noLoginView.setVisibility(View.GONE);
	}
	private void showNo_login(){
		lv.setVisibility(View.GONE);
		noDataView.setVisibility(View.GONE);
		noLoginView.setVisibility(View.VISIBLE);
	}
	
	private void showClearHistoryDialog(){
		new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("确定要全部清空吗?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes every conversation, and only after the user confirms.
				EMChatManager.getInstance().deleteAllConversation();
				refresh();
				
				
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				
			}
		}).create().show();
	}
	
	public boolean isActivityBelow() {
		return isActivityBelow;
	}

	@Override
	public void onStop() {
		super.onStop();
		// isActivityBelow is true from onStop until the next onStart.
		isActivityBelow = true;
	}
	@Override
	public void onStart() {
		super.onStart();
		isActivityBelow = false;
	}
}
