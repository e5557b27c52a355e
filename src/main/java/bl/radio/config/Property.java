/*
 * An immutable name and value pair. ConfigBox makes one per key of a child section.
 */
package bl.radio.config;

/**
 * 設定の名前と値の組。
 */
public class Property {

	private final String name;

	private final String value;

	public Property(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
