/*
 * Keeps the settings in one shared static map. init merges the file's entries into it at start,
 * get and set work on it in memory, and save writes the whole map back.
 */
package processing.app;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The IDE's settings, kept in one file under the user's home folder.
 *
 * 設定クラス
 */
public class Preferences {

	/** 設定ファイル */
	static final File PREFERENCES_FILE = new File(System.getProperty("user.home"), ".ide4gr/preferences.txt");

	/** 設定 */
	public static Map<String, String> table = new HashMap<>();

	/**
	 * 設定ファイルを読み込みます。ファイルがない場合 (初回起動) は空のままです。
	 */
	static void init() {
		Properties properties = new Properties();
		// A read error is only printed, so startup goes on with what the map already holds.
		if (PREFERENCES_FILE.exists()) {
			try (Reader reader = Files.newBufferedReader(PREFERENCES_FILE.toPath(), StandardCharsets.UTF_8)) {
				properties.load(reader);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Entries are added rather than swapped in, so a second init keeps keys that the file
		// lacks.
		for (String key : properties.stringPropertyNames()) {
			table.put(key, properties.getProperty(key));
		}
	}

	/**
	 * 設定ファイルに保存します。
	 */
	static void save() {
		Properties properties = new Properties();
		properties.putAll(table);
		// Makes the folder on the first save. The UTF-8 writer matches init's reader, so non-ASCII
		// values come back unchanged.
		PREFERENCES_FILE.getParentFile().mkdirs();
		try (Writer writer = Files.newBufferedWriter(PREFERENCES_FILE.toPath(), StandardCharsets.UTF_8)) {
			properties.store(writer, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String get(String key) {
		return table.get(key);
	}

	public static void set(String key, String value) {
		table.put(key, value);
	}
}
