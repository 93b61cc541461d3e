package com.ralvador.hk.domain;

import java.io.Serializable;

/** A product line of an invoice (detailList of /Get/InvoiceHistory). */
public class OrderHistroyDetailInfo implements Serializable {

	private String name;
	private String thumbnail = "";
	private String unitPrice;
	private String quantity;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(String unitPrice) {
		this.unitPrice = unitPrice;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}
}
