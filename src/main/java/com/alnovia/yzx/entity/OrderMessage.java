package com.alnovia.yzx.entity;

/**
 * Pairs an order message title with the order it refers to. The TYPE_ constants name the message
 * kind.
 */
public class OrderMessage {
	/**接单*/
	public static final String TYPE_ORDER  = "order";
	/**拒绝*/
	public static final String TYPE_REFUSE = "refuse";
	/**取消*/
	public static final String TYPE_CANCLE = "cancle";
	/**完成确认*/
	public static final String TYPE_SURE_COMPLETE = "complete";
	
	private OrderMessageTitle omt;
	private Order order;
	
	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

	public OrderMessageTitle getOmt() {
		return omt;
	}

	public void setOmt(OrderMessageTitle omt) {
		this.omt = omt;
	}
	
}
