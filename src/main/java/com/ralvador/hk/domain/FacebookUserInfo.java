/*
 * Serializable holder for the Facebook profile fields, so it can be put in a Bundle or Intent.
 */
package com.ralvador.hk.domain;

import java.io.Serializable;

/** The Facebook profile read after a Facebook login (prefills the sign-up form). */
public class FacebookUserInfo implements Serializable {

	private String name;
	private String birthday;
	private String email;
	private String id;
	private String gender;
	private String imageUrl;

	/**
	 * The image URL is not part of construction; it is set afterwards through setImageUrl and
	 * stays null until then.
	 */
	public FacebookUserInfo(String name, String birthday, String email, String id, String gender) {
		this.name = name;
		this.birthday = birthday;
		this.email = email;
		this.id = id;
		this.gender = gender;
	}

	public String getName() {
		return name;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getEmail() {
		return email;
	}

	public String getId() {
		return id;
	}

	public String getGender() {
		return gender;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
