/*
 * Defines order-state keys and their display labels; ORDER_GUIDE_STATE and ORDER_GUIDE_STATE_KEY
 * are parallel arrays matched by index.
 */
package com.alnovia.yzx.tools;

public interface ConstantValues {

	//导游的订单状态：
	//  待处理：wait
	//  发布中：publish
	//  已取消：old
	//  已完成：success
	
	String ORDER_WAITING_EXECUTE="wait";
	String ORDER_PUBLISH="publish";
	String ORDER_OLD="old";
	String ORDER_SUCCESS="success";
	

	String NOT_FILL = "未填写";
	String[] ORDER_GUIDE_STATE = {"待处理","发布中","已取消","已完成"};
	String[] ORDER_GUIDE_STATE_KEY = {"wait","publish","old","success"};
	String[] ORDER_TOURIST_STATE = {"待处理","已完成"};
}
