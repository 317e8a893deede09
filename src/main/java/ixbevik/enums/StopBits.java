/*
 * Stop-bit text must match exactly in enumOf: "1.5" finds a constant, but "1.0" gives null.
 */
package ixbevik.enums;

public enum StopBits {
	ONE("1"), ONE_POINT_FIVE("1.5"), TWO("2");

	public final String value;

	private StopBits(String value) {
		this.value = value;
	}

	public static StopBits enumOf(String value) {
		StopBits[] values = values();
		for (StopBits v : values) {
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
