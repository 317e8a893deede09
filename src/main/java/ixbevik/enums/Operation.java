package ixbevik.enums;

/**
 * The value is what the operation combo box and the per-row buttons show.
 */
public enum Operation {
	READ("Read"), READ_SETTING("Read"), WRITE_SETTING("Write");

	public final String value;

	private Operation(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
