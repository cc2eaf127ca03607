package com.tj.base.common.xml;

/**
 * One name="value" pair of a tag, as the parser read it.
 */
public class Attribute {
	private String name;
	private String value;

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean equalsName(String name, boolean ignoreCase) {
		return ignoreCase ? this.name.equalsIgnoreCase(name) : this.name.equals(name);
	}
}
