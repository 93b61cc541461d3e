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
	private ArrayList<OrderHistroyDetailInfo> detailList = new ArrayList<OrderHistroyDetailInfo>();

	public String getInvoiceNo() {
		return invoiceNo;
	}

	public void setInvoiceNo(String invoiceNo) {
		this.invoiceNo = invoiceNo;
	}

	public String getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(String orderDate) {
		this.orderDate = orderDate;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getShippedDate() {
		return shippedDate;
	}

	public void setShippedDate(String shippedDate) {
		this.shippedDate = shippedDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public ArrayList<OrderHistroyDetailInfo> getDetailList() {
		return detailList;
	}

	public void setDetailList(ArrayList<OrderHistroyDetailInfo> detailList) {
		this.detailList = detailList;
	}
}
