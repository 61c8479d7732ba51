/*
 * Carries the list header of one order message as plain text fields, stored in the kjframe
 * database with the order id as its key and filled through getters and setters.
 */
package com.alnovia.yzx.entity;

import org.kymjs.kjframe.database.annotate.Id;

/**
 * The header of an order message: the order id, who sent it, the OrderMessage TYPE_ kind, the
 * reason and the receive time (milliseconds as a string). hasSeen is "1" once seen, else empty.
 */
public class OrderMessageTitle {
	@Id
	private String oid;
	/**
	 * Test for "1" rather than for non-null, since an unseen title may hold an empty string.
	 */
	private String hasSeen;
	private String headUrl;
	private String name;
	private String type;
	private String reson;
	/**
	 * Text, not a number: parse it before any time arithmetic or ordering by value.
	 */
	private String receiveTime;

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getHasSeen() {
		return hasSeen;
	}

	public void setHasSeen(String hasSeen) {
		this.hasSeen = hasSeen;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getReson() {
		return reson;
	}

	public void setReson(String reson) {
		this.reson = reson;
	}

	public String getReceiveTime() {
		return receiveTime;
	}

	public void setReceiveTime(String receiveTime) {
		this.receiveTime = receiveTime;
	}

}
