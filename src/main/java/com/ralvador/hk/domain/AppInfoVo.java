/*
 * Plain holder for an installed app that can take an ACTION_SEND share: its label, icon, package
 * name and launcher name. It has getters and setters and no logic.
 */
package com.ralvador.hk.domain;

import android.graphics.drawable.Drawable;

/** An installed app that can take an ACTION_SEND share (listed by ShareToPlat). */
public class AppInfoVo {

	private String appName;
	private Drawable icon;
	private String packageName;
	private String launcherName;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setLauncherName(String launcherName) {
		this.launcherName = launcherName;
	}
}
