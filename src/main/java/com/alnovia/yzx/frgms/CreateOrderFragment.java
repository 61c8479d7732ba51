/*
 * Shows a form where the user fills in region, service name, price, description, fee notes and
 * notice, picks one picture, and publishes the result as an order. Each text row opens a UITools
 * dialog. The dialog's callback checks the input, stores it in a String field, shows it and sets
 * the row's icon to ok_res. commit needs all six strings and the bitmap to be non-null before it
 * builds an Order and sends it with NetTools.upOrder. The picture comes back from PicLibActivity's
 * static resultList in onActivityResult; the bitmap is recycled when it is replaced or on detach,
 * and commit reloads it from bitmapPath if needed.
 */
package com.alnovia.yzx.frgms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnovia.yzx.MyApplication;
import com.alnovia.yzx.PicLibActivity;
import com.alnovia.yzx.R;
import com.alnovia.yzx.entity.Order;
import com.alnovia.yzx.itf.ObjectRunnable;
import com.alnovia.yzx.net.NetTools;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.Tools;
import com.alnovia.yzx.tools.UITools;
import com.alnovia.yzx.widget.RoundedImageView;

@SuppressLint("ViewConstructor")
public class CreateOrderFragment extends Fragment implements View.OnClickListener{
	private View rootView;
	private View backView;
	private View okView;
	
	private TextView provinceCityTv;
	private TextView siteNameTv;
	private TextView moneyTv;
	private TextView siteDescTv;
	private TextView moneyObtainTv;
	private TextView noticeTv;
	private ImageView provinceCityIv;
	private ImageView siteNameIv;
	private ImageView moneyIv;
	private ImageView siteDescIv;
	private ImageView moneyObtainIv;
	private ImageView noticeIv;
	private TextView addPicTv;
	private ImageView addPicIv;
	private RoundedImageView pic;
	
	/**
	 * Icon set on a row once its value is accepted, including the picture row.
	 */
	private final int ok_res = R.drawable.fill_ok;
	/**
	 * Each stays null until its dialog accepts a value, and commit treats null as not filled in;
	 * pc holds province and city joined by one space.
	 */
	private String pc,name,money,desc,obtain,notice;
	/**
	 * bmp is the decoded chosen picture and bitmapPath is the file it came from, kept so a
	 * recycled bitmap can be decoded again.
	 */
	private Bitmap bmp;
	private String bitmapPath;
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Inflated without a parent, so the full-size layout params are set by hand before
		// returning.
		rootView=inflater.inflate(R.layout.create_order, null);
		backView=rootView.findViewById(R.id.back);
		okView=rootView.findViewById(R.id.ok);
		provinceCityTv = (TextView) findView(R.id.pc);
		siteNameTv = (TextView) findView(R.id.name);
		moneyTv = (TextView) findView(R.id.money);
		siteDescTv = (TextView) findView(R.id.desc);
		moneyObtainTv = (TextView) findView(R.id.money_obtain);
		noticeTv = (TextView) findView(R.id.notice);
		
		provinceCityIv = (ImageView) findView(R.id.iv_pc);
		siteNameIv = (ImageView) findView(R.id.iv_name);
		moneyIv = (ImageView) findView(R.id.iv_money);
		siteDescIv = (ImageView) findView(R.id.iv_desc);
		moneyObtainIv = (ImageView) findView(R.id.iv_money_obtain);
		noticeIv = (ImageView) findView(R.id.iv_notice);
		
		addPicTv = (TextView) findView(R.id.add_pic);
		addPicIv = (ImageView) findView(R.id.iv_pic);
		pic = (RoundedImageView) findView(R.id.pic);
		// Preview styling: crop to fill, 16-pixel rounded corners, no visible border, not oval,
		// edges clamped.
		pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
		pic.setCornerRadius(16f);
		pic.setBorderWidth(0f);
        pic.setBorderColor(Color.DKGRAY);
        pic.mutateBackground(true);
        pic.setBackgroundColor(Color.TRANSPARENT);
        pic.setOval(false);
        pic.setTileModeX(Shader.TileMode.CLAMP);
		pic.setTileModeY(Shader.TileMode.CLAMP);
		
		addPicTv.setOnClickListener(this);
		backView.setOnClickListener(this);
		okView.setOnClickListener(this);
		provinceCityTv.setOnClickListener(this);
		siteNameTv.setOnClickListener(this);
		moneyTv.setOnClickListener(this);
		siteDescTv.setOnClickListener(this);
		moneyObtainTv.setOnClickListener(this);
		noticeTv.setOnClickListener(this);
		
		rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return rootView;
	}
	
	/**
	 * Only valid after rootView has been inflated in onCreateView.
	 */
	private View findView(int id){
		return rootView.findViewById(id);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// The key listener only receives events while the view holds focus, so the view is made
		// focusable and focused on every resume.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {

                // Acting only on ACTION_UP runs the exit dialog once per press; returning true
                // consumes the back key so it goes through the same confirmation as the on-screen
                // back view.
                if( (event.getAction() == KeyEvent.ACTION_UP ) && (keyCode == KeyEvent.KEYCODE_BACK ) )
                {
                	onClick(backView);
                    return true;
                }
                return false;
            }
        } );
	}

	@Override
	public void onClick(View v) {
		// Finishing the activity discards everything entered, so the user is asked to confirm
		// first.
		if(v==backView){
			UITools.showNoticeDialog(new Runnable() {
				@Override
				public void run() {
					getActivity().finish();
				}
			}, "提示", "您还没有提交,确定要退出吗?", getActivity());
		}else if(v==okView){
			commit();
		}else if(v==provinceCityTv){
			UITools.showSelectProvinceCityDialogLess(new ObjectRunnable() {
				@Override
				public void run(Object obj) {
					// The dialog returns a two-element array of province then city; they are
					// joined with a space here and split apart again in commit.
					String[] pc = (String[]) obj;
					String province = pc[0];
					String city = pc[1];
					CreateOrderFragment.this.pc=province+" "+city;
					provinceCityTv.setText(CreateOrderFragment.this.pc);
					provinceCityIv.setImageResource(ok_res);
				}
			}, getActivity());
		}else if(v==siteNameTv){
			UITools.showEditDialog(new ObjectRunnable() {
				@Override
				public void run(Object obj) {
					// The edit dialog passes the text and the dialog itself; the dialog is
					// dismissed only on valid input, so a rejected value leaves it open with a
					// toast.
					Object[] oo = (Object[]) obj;
					String txt = (String) oo[0];
					AlertDialog ad = (AlertDialog) oo[1];
					if(txt.length()>100){
						Tools.showToast("服务内容不能大于100个字");
						return;
					}
					ad.dismiss();
					name=txt;
					siteNameTv.setText(name);
					siteNameIv.setImageResource(ok_res);
				}
			}, getActivity(), siteNameTv.getText().toString(), "输入服务内容  例:故宫一日游", "服务内容");
		}else if(v==moneyTv){
			UITools.showEditDialog(new ObjectRunnable() {
				@Override
				public void run(Object obj) {
					Object[] oo = (Object[]) obj;
					String txt = (String) oo[0];
					AlertDialog ad = (AlertDialog) oo[1];
					try {
						// "120" is accepted. "-5" is rejected by the thrown Exception, and "12.5"
						// or "" are rejected by NumberFormatException, all with the same toast.
						// The stored value is the reformatted int, so "007" becomes "7".
						int jiage = Integer.parseInt(txt);
						if(jiage<0)throw new Exception();
						ad.dismiss();
						money=String.valueOf(jiage);
						moneyTv.setText(money);
						moneyIv.setImageResource(ok_res);
					} catch (Exception e) {
						Tools.showToast("请输入正确的价格");
					}
				}
			}, getActivity(), moneyTv.getText().toString(), "输入所需费用", "价格");
		}else if(v==siteDescTv){
			UITools.showEditDialog(new ObjectRunnable() {
				@Override
				public void run(Object obj) {
					Object[] oo = (Object[]) obj;
					String txt = (String) oo[0];
					AlertDialog ad = (AlertDialog) oo[1];
					// The same 500-character cap and keep-open-on-error pattern is used for the
					// fee notes and notice rows below.
					if(txt.length()>500){
						Tools.showToast("内容不能超过500个字");
						return;
					}
					ad.dismiss();
					desc=txt;
					siteDescTv.setText(desc);
					siteDescIv.setImageResource(ok_res);
				}
			}, getActivity(), siteDescTv.getText().toString(), "输入服务内容", "服务内容");
		}else if(v==moneyObtainTv){
			UITools.showEditDialog(new ObjectRunnable() {
				@Override
				public void run(Object obj) {
					Object[] oo = (Object[]) obj;
					String txt = (String) oo[0];
					AlertDialog ad = (AlertDialog) oo[1];
					if(txt.length()>500){
						Tools.showToast("说明内容不能超过500个字");
						return;
					}
					ad.dismiss();
					obtain=txt;
					moneyObtainTv.setText(obtain);
					moneyObtainIv.setImageResource(ok_res);
				}
			}, getActivity(), moneyObtainTv.getText().toString(), "输入价格包含/非包含信息", "费用说明");
		}else if(v==noticeTv){
			UITools.showEditDialog(new ObjectRunnable() {
				@Override
				public void run(Object obj) {
					Object[] oo = (Object[]) obj;
					String txt = (String) oo[0];
					AlertDialog ad = (AlertDialog) oo[1];
					if(txt.length()>500){
						Tools.showToast("注意事项不能超过500个字");
						return;
					}
					ad.dismiss();
					notice=txt;
					noticeTv.setText(notice);
					noticeIv.setImageResource(ok_res);
				}
			}, getActivity(), noticeTv.getText().toString(), "输入注意事项", "注意事项");
		}else if(v==addPicTv){
			// Request code 33 is the one onActivityResult checks for.
			startActivityForResult(new Intent(getActivity(),PicLibActivity.class), 33);
		}
	}
	
	/**
	 * Checks the fields in a fixed order and toasts only the first missing one. The wait dialog
	 * appears only after all checks pass and is dismissed in the upload callback.
	 */
	private void commit(){
		if(pc==null){
			Tools.showToast("请输入地区信息");
			return;
		}
		if(name==null){
			Tools.showToast("请输入景区名称");
			return;
		}
		if(money==null){
			Tools.showToast("请输入价格");
			return;
		}
		if(desc==null){
			Tools.showToast("请输入景区描述");
			return;
		}
		if(notice==null){
			Tools.showToast("请输入注意事项");
			return;
		}
		if(obtain==null){
			Tools.showToast("请输入价格包含内容");
			return;
		}
		if(bmp==null){
			Tools.showToast("请选择一张景点图片");
			return;
		}
		UITools.showWaitDialog(getActivity());
		Order order=new Order();
		// For example, "A B" gives province "A" and city "B".
		String[] pc = this.pc.split(" ");
		String province=pc[0];
		String city=pc[1];
		order.setCity(city);
		order.setGuideMobile(MyApplication.myapp.getUserInfo().getMobile());
		order.setMoney(money);
		order.setMoneyObtain(obtain);
		order.setNotice(notice);
		order.setProvince(province);
		order.setSiteDesc(desc);
		order.setSiteName(name);
		order.setTargetDate("9999999999999");
		
		// onDetach or a replaced picture may have recycled bmp, so it is decoded again from
		// bitmapPath with the same options used in onActivityResult.
		if(bmp.isRecycled()){
			bmp=ImageLoader.getInstance().loadImageSync("file://"+bitmapPath, FileTools.getDio(0, 0, Bitmap.Config.RGB_565, false, false));
		}
		
		NetTools.upOrder(order, bmp, new ObjectRunnable() {
			@Override
			public void run(Object obj) {
				UITools.dismissWaitDialog();
				// The callback reports failure as the string "net_err"; any other result counts as
				// success and closes the screen.
				if(!obj.toString().equals("net_err")){
					getActivity().finish();
					Tools.showToast("发布成功");
				}else{
					Tools.showToast("网络异常,请稍后重试");
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked; any return with code 33 and a non-empty static list takes its
		// first path.
		if(requestCode==33&&!Tools.isEmptyList(PicLibActivity.resultList)){
			bitmapPath = PicLibActivity.resultList.get(0);
			Bitmap b = ImageLoader.getInstance().loadImageSync("file://"+bitmapPath, FileTools.getDio(0, 0, Bitmap.Config.RGB_565, false, false));
			if(b!=null){
				// The old bitmap is recycled only after the new one decodes, so a failed load
				// keeps the previous preview.
				if(bmp!=null){
					bmp.recycle();
					bmp=null;
				}
				bmp=b;
				pic.setImageBitmap(bmp);
				// Clears the prompt text so that only the preview shows.
				addPicTv.setText("");
				addPicIv.setImageResource(ok_res);
			}else{
				bitmapPath=null;
				Tools.showToast("操作失败,没有找到该图片");
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Frees the bitmap's pixel memory when the fragment leaves its activity.
		if(bmp!=null){
			bmp.recycle();
			bmp=null;
		}
	}

}
