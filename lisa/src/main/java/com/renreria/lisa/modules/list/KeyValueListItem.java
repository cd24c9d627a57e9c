package com.renreria.lisa.modules.list;

/**
 * One entry of a generated list: the list type it belongs to, an optional sub type (for example
 * the species a breed belongs to), a key (the code stored) and a value (the text shown).
 */
public class KeyValueListItem implements Comparable<KeyValueListItem> {
	// Instance Variables
	private String type;
	private String subType;
	private String key;
	private String value;

	public KeyValueListItem() {
	}

	public KeyValueListItem(String type, String subType, String key, String value) {
		this.type = type;
		this.subType = subType;
		this.key = key;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The value is what combo boxes and lists show.
	 */
	public String toString() {
		return value;
	}

	/**
	 * Lists are sorted by the value shown.
	 */
	public int compareTo(KeyValueListItem other) {
		return String.valueOf(value).compareToIgnoreCase(String.valueOf(other.value));
	}
}
