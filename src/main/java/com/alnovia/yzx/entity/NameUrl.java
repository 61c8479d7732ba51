/*
 * Holds a phone number's display name, head picture address and storing time, as a bean for the
 * kjframe database keyed on the number.
 */
package com.alnovia.yzx.entity;

import org.kymjs.kjframe.database.annotate.Id;

/**
 * Cached nickname and head picture of a phone number. saveTime is when it was stored, in
 * milliseconds, or null if never stamped.
 */
public class NameUrl {
	@Id
	private String mobile;
	private String name;
	private String url;
	/**
	 * A Long rather than long, so a missing stamp stays null; unbox it only after a null check.
	 */
	private Long saveTime;

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Long getSaveTime() {
		return saveTime;
	}

	public void setSaveTime(Long saveTime) {
		this.saveTime = saveTime;
	}

}
