/*
 * Holds data-bit counts 7 and 8; enumOf matches that text exactly, returning null otherwise.
 */
package ixbevik.enums;

public enum DataBits {
	SEVEN("7"), EIGHT("8");

	public final String value;

	private DataBits(String value) {
		this.value = value;
	}

	public static DataBits enumOf(String value) {
		DataBits[] values = values();
		for (DataBits v : values) {
			if (v.value.equals(value)) {
				return v;
			}
		}
		return null;
	}

	public String toString() {
		return value;
	}

}
