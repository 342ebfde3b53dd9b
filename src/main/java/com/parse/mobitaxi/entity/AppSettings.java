package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * A named setting; language-specific names end in "_" and the upper-case language code.
 */
@ParseClassName("AppSettings")
public class AppSettings extends ParseObject {
	public String getName() {
		return getString("name");
	}

	public void setName(String name) {
		put("name", name);
	}

	public String getValue() {
		return getString("value");
	}

	public void setValue(String value) {
		put("value", value);
	}

	public static ParseQuery<AppSettings> getQuery() {
		return ParseQuery.getQuery(AppSettings.class);
	}
}
