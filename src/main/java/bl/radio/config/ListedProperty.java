/*
 * Wraps a property list, and getProperties returns the same list object it was given.
 */
package bl.radio.config;

import java.util.List;

/**
 * conf.ini の子セクションの、記述順の名前と値の一覧。
 */
public class ListedProperty {

	private final List<Property> properties;

	public ListedProperty(List<Property> properties) {
		this.properties = properties;
	}

	public List<Property> getProperties() {
		return properties;
	}
}
