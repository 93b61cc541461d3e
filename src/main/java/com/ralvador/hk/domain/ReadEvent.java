package com.ralvador.hk.domain;

/** EventBus event: an inbox message was opened or deleted (1 = it was unread). */
public class ReadEvent {

	private int read;

	public ReadEvent(int read) {
		this.read = read;
	}

	public int getRead() {
		return read;
	}
}
