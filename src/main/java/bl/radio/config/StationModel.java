/*
 * An immutable pair built from [radioKaras/stations]. buildMenu looks up channelMemory by name and
 * labels the submenu with displayName.
 */
package bl.radio.config;

/**
 * 局の設定。name はキー (db のフォルダ名)、displayName はメニューの表示名です。
 */
public class StationModel {

	private final String name;

	private final String displayName;

	public StationModel(String name, String displayName) {
		this.name = name;
		this.displayName = displayName;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}
}
