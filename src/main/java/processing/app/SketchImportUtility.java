/*
 * Fetches text from a remote HTTP API by GET and turns the replies into a project listing, a
 * filtered list of C and C++ file names, and file contents. Each public method fills a URL format
 * template with URL-encoded query values through a Formatter, then passes the URL to the shared
 * getString, which reads the body line by line as UTF-8 with five-second timeouts. getProjectFiles
 * parses the JSON reply and keeps only entries typed as files, while getFile keeps line breaks by
 * using the platform separator and the other two join lines with nothing. No state is kept, so
 * calls may come in any order.
 */
package processing.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Holds only static members and is final, so it is used without an instance.
 */
public final class SketchImportUtility {
	
	/**
	 *  文字列を取得します。
	 *  
	 * @param strUrl 取得先のURL
	 * @param crlf 各行の後に付ける文字列
	 * @return 取得文字列 (HTTP 200 以外は null)
	 * @throws IOException
	 */
	 private static String getString(String strUrl, String crlf) throws IOException {
		
		 // Stays empty when the status isn't 200, since nothing is appended then.
		 StringBuilder result = new StringBuilder();
		 
		// 接続
		URL url = new URL(strUrl);
		// Opening the connection sends nothing yet; the request goes out at the first
		// getResponseCode call below.
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// タイムアウトを設定
		connection.setConnectTimeout(5000);
		// Both limits are in milliseconds, so a connect or read that stalls for five seconds ends
		// in an IOException thrown to the caller.
		connection.setReadTimeout(5000);
		// メソッド
		connection.setRequestMethod("GET");
		
		// データとして受け取る
		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			try (BufferedReader reader =
					new BufferedReader(
							new InputStreamReader(connection.getInputStream(),
												  StandardCharsets.UTF_8));) {
				
				String line;
				// readLine strips line terminators, so crlf is appended after every line,
				// including the last: body "a\nb" gives "ab" with "" and "a\nb\n" with "\n".
				while ((line = reader.readLine()) != null) {
					result.append(line);
					result.append(crlf);
				}
			}
		}
		
		// The second getResponseCode call reads the status already received rather than sending a
		// new request; any status other than 200 yields null, which callers must handle.
		return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? result.toString() : null;
	}
	
	/**
	 * GET プロジェクト情報
	 */
	private static final String FORMAT_GET_PROJECT_INFO = "http://tool-cloud.example"
			+ "/system/api/?key=%s&module=projects&action=list";
	
	/**
	 * GET プロジェクトに保存されているファイル一覧
	 */
	private static final String FORMAT_GET_PROJECT_FILE_LIST = "http://tool-cloud.example"
			+ "/system/api/?key=%s&module=structure&action=list&project=%s&path=%s";
	
	/**
	 * GET プロジェクトに保存されているファイルを１つ取得する
	 */
	private static final String FORMAT_GET_FILE = "http://tool-cloud.example"
			+ "/system/api/?key=%s&module=object&action=getdata&project=%s&path=%s&name=%s";
	
	/**
	 * JSON
	 */
	public static final String JSON_KEY_NAME = "name";
	/** JSON */
	public static final String JSON_KEY_PATH = "path";
	/** JSON */
	public static final String JSON_KEY_TYPE = "type";
	/** JSON */
	public static final String JSON_KEY_STRUCTURE = "structure";
	
	/** ファイルタイプ (フォルダ) */
	public static final String FILE_TYPE_FOLDER = "1";
	/** ファイルタイプ (ファイル) */
	public static final String FILE_TYPE_FILE = "2";
	
	public static final String PATH_SEPARATOR = "/";
	
	public static final int CODE_GET_PROJECT_INFO = 0;
	public static final int CODE_GET_IMPORT_FILE = 1;
	
	
	/**
	 * プロジェクト情報
	 * @param apiKey APIキー
	 * @return プロジェクト情報
	 * @throws IOException
	 */
	public static String getProjectInfo(String apiKey) throws IOException {
		
		Formatter formatter = new Formatter();
		// Values are encoded before formatting so a character such as '&' or '=' in the key can't
		// split the query string.
		formatter.format(FORMAT_GET_PROJECT_INFO, encode(apiKey));
		// The empty separator joins all lines, so the reply comes back as one line.
		return getString(formatter.toString(), "");
	}
	
	/**
	 * プロジェクトに保存されているファイル（.c / .cpp）の一覧を取得します。
	 * @param apiKey APIキー
	 * @param project プロジェクト名
	 * @param path パス
	 * @return ファイル名の一覧
	 * @throws IOException
	 */
	public static String[] getProjectFiles(String apiKey, String project,
			String path) throws IOException {
		
		ArrayList<String> result = new ArrayList<>();
		
		Formatter formatter = new Formatter();
		formatter.format(FORMAT_GET_PROJECT_FILE_LIST, encode(apiKey), encode(project), encode(path));
		// info is null for a non-200 reply and empty for an empty body.
		String info = getString(formatter.toString(), "");
		
		// Both null and empty replies fall through to an empty array rather than an error.
		if (info != null && info.length() > 0) {
			
			// Text that isn't a JSON object isn't caught here, so the parser's exception reaches
			// the caller.
			JSONObject structure = JSONObject.fromObject(info);
			
			if (structure.containsKey(JSON_KEY_STRUCTURE)) {
				
				JSONArray array = structure.getJSONArray(JSON_KEY_STRUCTURE);
				
				Iterator<?> it = array.iterator();
				while (it.hasNext()) {
					// The cast expects every element of the structure array to be a JSON object.
					JSONObject json = (JSONObject) it.next();
					
					if (json.containsKey(JSON_KEY_TYPE)) {
						
						String type = json.getString(JSON_KEY_TYPE);
						String name = json.getString(JSON_KEY_NAME);
						
						// Only type "2" entries whose names end in ".c" or ".cpp" are kept,
						// case-sensitively: "main.cpp" is kept while "Main.CPP" and "lib.h" are
						// dropped. Folders of type "1" are not descended into, so only the level
						// at path is listed.
						if (type.equals(FILE_TYPE_FILE)) {
							if (name.endsWith(".c") || name.endsWith(".cpp")) {
							
								result.add(name);
							}
						} else if (type.equals(FILE_TYPE_FOLDER)) {
							
							// do nothing
						}
					}
				}
			}
		}
		
		// Names keep the order of the JSON array.
		return result.toArray(new String[result.size()]);
	}
	
	public static String getFile(String apiKey, String project,
			String path, String name) throws IOException {
		
		Formatter formatter = new Formatter();
		formatter.format(FORMAT_GET_FILE, encode(apiKey), encode(project), encode(path), encode(name));
		// The platform separator is added after every line, including the last, so the text keeps
		// its line structure.
		return getString(formatter.toString(), getSeparator());
	}
	
	/**
	 * クエリの値をURLエンコードします。
	 * @param value 値
	 * @return エンコードした値
	 */
	private static String encode(String value) {
		// The Charset overload encodes a space as '+', so "my project" becomes "my+project".
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
	
	/**
	 * OSによって改行文字を返却します。
	 * @return 改行文字
	 */
	public static String getSeparator() {
		// On Windows this is "\r\n" and on Unix-like systems "\n".
		return System.getProperty("line.separator");
	}
}
