/*
 * Opens a one-to-one chat screen for the contact whose mobile and name come in the launching
 * intent. Messages are listed through ChatAdapter, and typed text is added to the local
 * conversation for that mobile. A two-page emoji panel is built the first time it is shown.
 * Tapping an emoji appends its smiley text to the input field, and the last cell on each page
 * deletes backward from the cursor. The static instance and refresh() let outside code redraw the
 * message list.
 */
package com.alnovia.yzx;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.alnovia.yzx.adapter.ChatAdapter;
import com.alnovia.yzx.adapter.FaceAdapter;
import com.alnovia.yzx.adapter.FacePageAdapter;
import com.alnovia.yzx.tools.SmileUtils;
import com.alnovia.yzx.tools.StrTools;
import com.alnovia.yzx.tools.Tools;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ChatActivity extends BaseActivity implements View.OnClickListener {
	private View back,face,send;
	private TextView name,pagenum;
	private EditText msgEt;
	private ListView lv;
	private ChatAdapter adapter;
	private String mobile,uname,uurl;
	private ViewPager vp;
	private View faceView;
	/**
	 * Set in onCreate to the most recently created chat screen and not cleared here.
	 */
	public static ChatActivity instance;
	public String getMobile() {
		return mobile;
	}

	/**
	 * Guarded because the adapter stays null when onCreate finishes early for a missing mobile or
	 * name.
	 */
	public void refresh() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance=this;
		mobile=getIntent().getStringExtra("mobile");
		uname=getIntent().getStringExtra("name");
		uurl=getIntent().getStringExtra("url");
		// Returning before setContentView leaves every view field null, so nothing else may run on
		// this instance.
		if (StrTools.isEmptyStr(mobile)||StrTools.isEmptyStr(uname)) {
			finish();
			return;
		}else {
			setContentView(R.layout.chat);
			initView();
		}
	}
	private View findView(int id){
		return findViewById(id);
	}
	private void initView() {
		msgEt=(EditText)findView(R.id.et);
		back=findView(R.id.back);
		face=findView(R.id.face);
		send=findView(R.id.send);
		lv=(ListView)findView(R.id.lv);
		name=(TextView)findView(R.id.name);
		vp=(ViewPager)findView(R.id.vp);
		faceView=findView(R.id.ll_face);
		pagenum=(TextView)findView(R.id.tv_page);
		back.setOnClickListener(this);
		face.setOnClickListener(this);
		send.setOnClickListener(this);
		name.setOnClickListener(this);
		name.setText(uname);
		adapter=new ChatAdapter(mobile,uurl);
		lv.setAdapter(adapter);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.face:
			changeFace();
			break;
		case R.id.send:
			sendTxtMsg();
			break;
		default:
			break;
		}
	}
	private void sendTxtMsg(){
		String et_message = msgEt.getText().toString();
		// Only an empty field is skipped; text made only of spaces is still added.
		if (et_message.length() >= 1) {
			EMMessage message=EMMessage.createSendMessage(EMMessage.Type.TXT);
			TextMessageBody txtBody=new TextMessageBody(et_message);
			message.addBody(txtBody);
			message.setReceipt(mobile);
			// The message goes into the conversation keyed by the same mobile, then the list is
			// redrawn and the input is cleared.
			EMConversation conversation = EMChatManager.getInstance().getConversation(mobile);
			conversation.addMessage(message);
			adapter.notifyDataSetChanged();
			msgEt.setText("");
		}
	}
	private void changeFace() {
		if (isShowFace())
			hideFace();
		else
			showFace();
	}
	private void showFace(){
		initFaces();
		faceView.setVisibility(View.VISIBLE);
	}
	private void hideFace(){
		faceView.setVisibility(View.GONE);
	}
	private boolean isShowFace(){
		return faceView.getVisibility()==View.VISIBLE;
	}
	@Override
	public void onBackPressed() {
		// While the emoji panel is open, the first back press only closes it.
		if (isShowFace()) {
			hideFace();
		}else {
			super.onBackPressed();
		}
	}
	private void initFaces(){
		// The null-adapter check makes the pages, the listener and the panel height get set up
		// only once; later shows reuse them.
		if (vp.getAdapter()==null) {
			View v1=getFacePage(1);
			View v2=getFacePage(2);
			ArrayList<View> pl=new ArrayList<View>();
			pl.add(v1);
			pl.add(v2);
			vp.setAdapter(new FacePageAdapter(pl));
			vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// There are exactly two pages, so position 0 shows "1/2" and any other shows
					// "2/2".
					pagenum.setText(position==0?"1/2":"2/2");
				}
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {

				}
				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
			// The height is integer-divided before multiplying: a 1080 px wide screen gives 154*4 = 616 px.
			faceView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (Tools.getScreenWidth()/7)*4));
		}		
	}
	/**
	 * Page 1 takes facelist entries 0 to 19 and page 2 takes entry 20 to the end, and each gets
	 * "ee_del" as its final cell. The GridView is returned, not the inflated root.
	 */
	private View getFacePage(int i){
		View page=View.inflate(this, R.layout.face_page1, null);
		GridView gv=(GridView)page.findViewById(R.id.gridview);
		List<String> faces=new ArrayList<String>();
		faces.addAll(i==1?SmileUtils.facelist.subList(0, 20):SmileUtils.facelist.subList(20, SmileUtils.facelist.size()));
		faces.add("ee_del");//添加删除表情
		final FaceAdapter fa=new FaceAdapter(this,1,faces);
		gv.setAdapter(fa);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> m, View v, int p, long id) {
				String filename=fa.getItem(p);
				try {
					if (!(filename == "ee_del")) {	
						// The cell's file name is used as the name of a public static field on
						// SmileUtils; that field's string is turned into smiley text and appended
						// at the end of the input. A missing field throws and is swallowed by the
						// catch below.
						Class clz=Class.forName("com.alnovia.yzx.tools.SmileUtils");
						Field field=clz.getField(filename);
						msgEt.append(SmileUtils.getSmiledText(ChatActivity.this, (String) field.get(null)));
					} else {//如果是删除，计算删除位置并操作
						// Deletion only happens when there is text and the cursor is not at
						// position 0.
						if (!TextUtils.isEmpty(msgEt.getText())&&msgEt.getSelectionStart()>0) {
							int selectionStart = msgEt.getSelectionStart();
							String tempStr=msgEt.getText().toString().substring(0,selectionStart);
							// Example: with "hi[ab]" and the cursor at 6, the last "[" is at 2 and
							// the candidate token is "[ab]". If SmileUtils knows that key, the
							// text ends with "]" and characters 2 to 6 are removed together;
							// otherwise only the character before the cursor goes.
							int i=tempStr.lastIndexOf("[");
							if (i!=-1) {
								CharSequence cs=tempStr.substring(i, selectionStart);
								if (SmileUtils.containsKey(cs.toString())&&tempStr.endsWith("]"))
									msgEt.getEditableText().delete(i,selectionStart);
								else
									msgEt.getEditableText().delete(selectionStart-1,selectionStart);
							} else
								msgEt.getEditableText().delete(selectionStart-1,selectionStart);
						}
					}
				} catch (Exception e) {
				}	
			}
		});
		return gv;
	}

}
