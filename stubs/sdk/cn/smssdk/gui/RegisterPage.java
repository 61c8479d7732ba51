/* Stand-in for the SMS check SDK's RegisterPage (a sign-in service that is not available and is not
 * rebuilt): show() opens a plain dialog asking for the phone number; no code is sent or checked.
 * OK with a number hands RESULT_COMPLETE and a HashMap with "phone" to the callback; cancel, or OK
 * with no number, hands RESULT_ERROR and null. */
package cn.smssdk.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import java.util.HashMap;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

public class RegisterPage {
	private EventHandler callback;

	public void setRegisterCallback(EventHandler callback) {
		this.callback = callback;
	}

	public void show(Context context) {
		final EditText phoneEt = new EditText(context);
		phoneEt.setInputType(InputType.TYPE_CLASS_PHONE);
		phoneEt.setHint("手机号码");
		new AlertDialog.Builder(context)
				.setTitle("验证手机号码")
				.setView(phoneEt)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String phone = phoneEt.getText().toString().trim();
						if (phone.length() == 0) {
							report(SMSSDK.RESULT_ERROR, null);
						} else {
							HashMap<String, Object> data = new HashMap<String, Object>();
							data.put("phone", phone);
							report(SMSSDK.RESULT_COMPLETE, data);
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						report(SMSSDK.RESULT_ERROR, null);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						report(SMSSDK.RESULT_ERROR, null);
					}
				})
				.show();
	}

	private void report(int result, Object data) {
		if (callback != null) {
			callback.afterEvent(0, result, data);
		}
	}
}
