package ixbevik.enums;

/**
 * The value is what the setting window shows and what the preferences store.
 */
public enum CommunicationType {
	SERIAL("Serial"), TCP_IP("TCP/IP");

	public final String value;

	private CommunicationType(String value) {
		this.value = value;
	}

	/**
	 * Returns null when nothing matches.
	 */
	public static CommunicationType enumOf(String value) {
		CommunicationType[] values = values();
		for (CommunicationType v : values) {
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
