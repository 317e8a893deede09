/*
 * Lists serial baud rates as constants that carry their decimal text; enumOf maps text back to a
 * constant and toString returns that text.
 */
package ixbevik.enums;

public enum BaudRate {
	BR_110("110"), BR_300("300"), BR_600("600"), BR_1200("1200"), BR_2400("2400"), BR_4800("4800"), BR_9600(
			"9600"), BR_14400("14400"), BR_19200("19200"), BR_28800("28800"), BR_38400("38400"), BR_56000(
					"56000"), BR_57600("57600"), BR_115200("115200"), BR_128000(
							"128000"), BR_153600("153600"), BR_230400("230400"), BR_256000(
									"256000"), BR_460800("460800"), BR_921600("921600");

	public final String value;

	private BaudRate(String value) {
		this.value = value;
	}

	public static BaudRate enumOf(String value) {
		BaudRate[] values = values();
		for (BaudRate v : values) {
			if (v.value.equals(value)) {
				return v;
			}
		}
		// Unlisted or null text, such as "9601", gives null.
		return null;
	}

	public String toString() {
		return value;
	}
}
