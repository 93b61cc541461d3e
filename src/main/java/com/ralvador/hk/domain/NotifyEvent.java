package com.ralvador.hk.domain;

/** EventBus event: a prize was booked, the badge screens reload. */
public class NotifyEvent {

	private String message;

	/**
	 * There is no getter for message, so subscribers can only act on the event type.
	 */
	public NotifyEvent(String message) {
		this.message = message;
	}
}
