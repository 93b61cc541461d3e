/*
 * Serializable read-only holder of one invoice line: name, thumbnail, unit price and quantity, all
 * kept as strings.
 */
package com.ralvador.hk.domain;

import java.io.Serializable;

/** A product line of an invoice (detailList of /Get/InvoiceHistory). */
public class OrderHistroyDetailInfo implements Serializable {

	private String name;
	/**
	 * Defaults to an empty string, so an object whose thumbnail is never set returns "" instead of
	 * null.
	 */
	private String thumbnail = "";
	private String unitPrice;
	private String quantity;

	public String getName() {
		return name;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getUnitPrice() {
		return unitPrice;
	}

	public String getQuantity() {
		return quantity;
	}
}
