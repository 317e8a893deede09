/*
 * Parity labels include a number prefix, so enumOf needs the whole label: "Odd" alone gives null.
 */
package ixbevik.enums;

public enum Parity {

	NONE("0-None"), ODD_1("1-Odd"), EVEN_2("2-Even");

	public final String value;

	private Parity(String value) {
		this.value = value;
	}

	public static Parity enumOf(String value) {
		Parity[] values = values();
		for (Parity v : values) {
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
