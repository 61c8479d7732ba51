/*
 * Holds the address of one order picture as a bean property.
 */
package com.alnovia.yzx.entity;

/**
 * The picture of an order.
 */
public class OrderPic {
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
