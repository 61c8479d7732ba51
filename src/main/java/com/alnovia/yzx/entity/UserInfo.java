/*
 * Mirrors the server's user record with text fields only, so numbers and dates arrive and leave as
 * strings and an absent value is null. Passed to JsonTool, it is bound through its getters and
 * setters, so each getter is also a JSON property.
 */
package com.alnovia.yzx.entity;

/**
 * The user as the server sends it. id is the server's key, kept as text like Order's (a UserInfo built for an
 * update may leave it null); gender is "m" or "w", type "g" for a guide. birth and registDate hold epoch
 * milliseconds as strings.
 */
public class UserInfo {
	private String id;
	/**
	 * The phone number, the only field the stored user still has after logout in AccountTest.
	 */
	private String mobile;
	/**
	 * The password is a bean property like the rest, so it is part of any JSON written from this
	 * object.
	 */
	private String pwd;
	private String gender;
	private String type;
	private String nickName;
	private String headUrl;
	private String signature;
	/**
	 * Must be parsed, with null and empty text handled, before any age or date arithmetic.
	 */
	private String birth;
	private String homeCity;
	private String registDate;
	private String selfIntroduction;
	/**
	 * Kept as the server's text; nothing here splits it into separate languages.
	 */
	private String supportLanguage;
	private String supportProvince;
	/**
	 * A string as well, so a missing age is null rather than zero.
	 */
	private String guideAge;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getBirth() {
		return birth;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public String getHomeCity() {
		return homeCity;
	}

	public void setHomeCity(String homeCity) {
		this.homeCity = homeCity;
	}

	public String getRegistDate() {
		return registDate;
	}

	public void setRegistDate(String registDate) {
		this.registDate = registDate;
	}

	public String getSelfIntroduction() {
		return selfIntroduction;
	}

	public void setSelfIntroduction(String selfIntroduction) {
		this.selfIntroduction = selfIntroduction;
	}

	public String getSupportLanguage() {
		return supportLanguage;
	}

	public void setSupportLanguage(String supportLanguage) {
		this.supportLanguage = supportLanguage;
	}

	public String getSupportProvince() {
		return supportProvince;
	}

	public void setSupportProvince(String supportProvince) {
		this.supportProvince = supportProvince;
	}

	public String getGuideAge() {
		return guideAge;
	}

	public void setGuideAge(String guideAge) {
		this.guideAge = guideAge;
	}

}
