package com.alnovia.yzx.entity;

import org.kymjs.kjframe.database.annotate.Id;

public class Order {
	@Id
	private String id;
	/**
	 * Money amounts are kept as strings, as received, and are not parsed here.
	 */
	private String money;
	private String moneyObtain;
	private String orderMobile;
	private String guideMobile;
	private String city;
	private String notice;
	private String siteDesc;
	private String image;
	private String publishDate;
	private String siteName;
	private String isDel;
	private String touristSure;
	private String targetDate;

	private String province;
	private OrderPic orderPic;

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getIsDel() {
		return isDel;
	}

	public void setIsDel(String isDel) {
		this.isDel = isDel;
	}

	public String getTouristSure() {
		return touristSure;
	}

	/**
	 * Built lazily from image on first call. After that, setImage does not update the cached
	 * orderPic. Only setOrderPic keeps both fields in step.
	 */
	public OrderPic getOrderPic() {
		if (orderPic == null) {
			orderPic = new OrderPic();
			orderPic.setUrl(image);
		}
		return orderPic;
	}

	/**
	 * A non-null picture overwrites image with its URL. Passing null keeps image and clears
	 * orderPic, so the next get rebuilds it from image.
	 */
	public void setOrderPic(OrderPic orderPic) {
		if (orderPic != null) {
			image = orderPic.getUrl();
		}
		this.orderPic = orderPic;
	}

	public void setTouristSure(String touristSure) {
		this.touristSure = touristSure;
	}

	public String getTargetDate() {
		return targetDate;
	}

	public void setTargetDate(String targetDate) {
		this.targetDate = targetDate;
	}

	public String getOrderMobile() {
		return orderMobile;
	}

	public void setOrderMobile(String orderMobile) {
		this.orderMobile = orderMobile;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGuideMobile() {
		return guideMobile;
	}

	public void setGuideMobile(String guideMobile) {
		this.guideMobile = guideMobile;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getMoneyObtain() {
		return moneyObtain;
	}

	public void setMoneyObtain(String moneyObtain) {
		this.moneyObtain = moneyObtain;
	}

	public String getNotice() {
		return notice;
	}

	public void setNotice(String notice) {
		this.notice = notice;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getSiteDesc() {
		return siteDesc;
	}

	public void setSiteDesc(String siteDesc) {
		this.siteDesc = siteDesc;
	}

}
