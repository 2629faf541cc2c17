/*
 * Plain bean for one table column's title and its rendered and always-visible flags. The flags are
 * Boolean wrappers, so an unset flag is null rather than false, and callers must handle null
 * before unboxing.
 */
package com.zallero.requester.model;

/**
 * Display settings of a table column, kept in user preferences.
 */
public class TableColumnItem {

	private Boolean rendered;

	private Boolean alwaysVisible;

	private String title;

	public Boolean getRendered() {
		return rendered;
	}

	public void setRendered(Boolean rendered) {
		this.rendered = rendered;
	}

	public Boolean getAlwaysVisible() {
		return alwaysVisible;
	}

	public void setAlwaysVisible(Boolean alwaysVisible) {
		this.alwaysVisible = alwaysVisible;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
