/*
 * Serializable read-only holder of one invoice: number, dates, amount, status and its product
 * lines.
 */
package com.ralvador.hk.domain;

import java.io.Serializable;
import java.util.ArrayList;

/** An invoice of /Get/InvoiceHistory (status 1-5); field names as in the reply. */
public class OrderHistoryInfo implements Serializable {

	private String invoiceNo;
	private String orderDate;
	private String amount;
	private String shippedDate;
	private int status;
	/**
	 * Starts as an empty list, so a new object has no lines rather than a null list.
	 */
	private ArrayList<OrderHistroyDetailInfo> detailList = new ArrayList<OrderHistroyDetailInfo>();

	public String getInvoiceNo() {
		return invoiceNo;
	}

	public String getOrderDate() {
		return orderDate;
	}

	public String getAmount() {
		return amount;
	}

	public String getShippedDate() {
		return shippedDate;
	}

	public int getStatus() {
		return status;
	}

	public ArrayList<OrderHistroyDetailInfo> getDetailList() {
		return detailList;
	}
}
