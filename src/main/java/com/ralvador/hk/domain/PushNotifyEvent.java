package com.ralvador.hk.domain;

/** EventBus event: a tapped push while the main screen is up; the message is the GcmBean JSON. */
public class PushNotifyEvent {

	private String message;

	public PushNotifyEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
