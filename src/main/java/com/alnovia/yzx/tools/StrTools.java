/*
 * Validates password, nickname and mobile input. On the first rule that fails it shows a toast
 * through Tools and returns false; it returns true only when every rule passes.
 */
package com.alnovia.yzx.tools;

public class StrTools {
	public static boolean checkPwd(String pwd,String pwd2){
		boolean result = false;
		if(isEmptyStr(pwd)){
			Tools.showToast("密码不能为空");
		}else if(!pwd.matches("[a-zA-Z0-9_\\.]+")){
			Tools.showToast("密码中含有非法字符");
		}else if(pwd.length()<6){
			Tools.showToast("密码长度不能小于6");
		}else if(pwd.length()>15){
			Tools.showToast("密码长度不能大于15");
		}else if(!pwd.equals(pwd2)){
			Tools.showToast("两次输入的密码不一致");
		}else{
			result = true;
		}
		return result;
	}
	
	
	public static boolean checkNickName(String name){
		boolean result = false;
		if(isEmptyStr(name)){
			Tools.showToast("姓名不能为空");
		}else if(name.length() > 8){
			Tools.showToast("姓名的长度不能大于8");
		}else if(name.length() < 2){
			Tools.showToast("姓名长度不能小于2");
		}else if(name.contains("\"")){
			Tools.showToast("姓名中不能包含 \" 符号");
		}else if(name.contains("\n")){
			Tools.showToast("姓名中不能包含换行");
		}else{
			result  = true;
		}
		return result;
	}
	
	/**
	 * Whitespace-only strings count as empty.
	 */
	public static boolean isEmptyStr(String str){
		if(str == null || str.trim().length() < 1) return true;
		else return false;
	}
	
	public static boolean checkMobile(String mobile){
		boolean result = false;
		if(isEmptyStr(mobile)){
			Tools.showToast("手机号码不能为空");
		}else if(!mobile.matches("1\\d{10}")){
			Tools.showToast("请输入正确的手机号码");
		}else{
			result = true;
		}
		return result;
	}
	
}
