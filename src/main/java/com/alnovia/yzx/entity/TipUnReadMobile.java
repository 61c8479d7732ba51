/*
 * Records one phone number, the kjframe key, whose chat stays flagged unread.
 */
package com.alnovia.yzx.entity;

import org.kymjs.kjframe.database.annotate.Id;

/**
 * A phone number whose chat is marked unread by hand.
 */
public class TipUnReadMobile {
	@Id
	private String mobile;

	/**
	 * No-argument form, filled afterwards by setMobile.
	 */
	public TipUnReadMobile() {
	}

	public TipUnReadMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

}
