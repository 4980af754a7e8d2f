/*
 * Checks a remote JSON version file and, when it names a newer version than Base.VERSION, asks the
 * user for consent, then downloads an update script and a zipped app into a cache folder below the
 * LibraryDirectory system property, showing progress in an UpdateIDE4GRDialog. The constructor
 * drives the whole flow: it fetches the text, takes the version of the first "mac" entry, compares
 * it, asks for confirmation, and calls execUpdate. execUpdate creates the folder, starts a worker
 * thread that downloads the two files in order, and shows the modal dialog, which blocks until it
 * is hidden. The dialog then unzips the archive and runs the script. Failures show error dialogs
 * coded E002001 to E002008, and most of them delete the vendor cache folder.
 */
package processing.app;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * IDE for GR 自動更新クラス
 *   e.g. &nbsp;&nbsp;E＋画面ID_連番<br>
 *        E002001
 *        			001:failed to access version control file
 *        			002:failed to get version information
 *        			003:didn't connect to the update server
 *        			004:Bad HTTP Status-Code
 *        			005:failed to create download destination
 *        			006:failed download data
 *        			007:failed update
 *        			008:failed to unzip file
 */
public class UpdateIDE4GR {

	/**
	 * Static, so every constructor call overwrites it and the most recent instance's Base remains.
	 */
	static Base base;
	
	/**
	 * JSON
	 */
	public static final String JSON_KEY_STRUCTURE = "structure";
	
	/**
	 * JSON
	 */
	public static final String JSON_KEY_MAC = "mac";
	
	/**
	 * JSON
	 */
	public static final String JSON_KEY_VER = "ver";
	
	/**
	 * JSON
	 */
	public static final String JSON_KEY_SIZE = "size";
	
	/**
	 * バージョン確認するURL
	 */
	public static final String URL_IDE_VERSION_JSON = "http://tool-cloud.example/ide4gr/ide_version.json";
	
	/**
	 * 自動更新するためのzipファイルダウンロードURL
	 */
	public static final String URL_DOWNLOAD_FILE = "http://tool-cloud.example/ide4gr/mac/";
	
	/**
	 * 自動更新するためのzipファイル
	 */
	public static final String DOWNLOAD_IDE4GR_APP_ZIP = "/IDE4GR.app.zip";
	
	/**
	 * 自動更新するためのファイル
	 */
	public static final String DOWNLOAD_IDE4GR_APP = "/IDE4GR.app";
	
	/**
	 * 自動更新の実行ファイル
	 */
	public static final String DOWNLOAD_UPDATE_SH = "/update.sh";
	
	/** 現在動かしているJVMのPID */
	public static final String PID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
	
	/**
	 * These texts are resolved once, when the class is initialized, and are not looked up again
	 * afterwards.
	 */
	public static final String E002001_MESSAGE = 
			I18n.__("Failed to access version control file.");
	public static final String E002002_MESSAGE = 
			I18n.__("Failed to get version information.");
	public static final String E002003_MESSAGE
			= I18n.__("Failed to connect to the update server.");
	public static final String E002004_MESSAGE
			= I18n.__("Unexpected response was received from the update server.\nStop the update process.");
	public static final String E002005_MESSAGE
			= I18n.__("Failed to generate download destination.");
	public static final String E002006_MESSAGE
			= I18n.__("Could not download.");
	public static final String E002007_MESSAGE
			= I18n.__("Failed update.");
	public static final String E002008_MESSAGE
			= I18n.__("Failed to unzip file.");
	
	public static final String W002001_MESSAGE
			= I18n.__("Download canceled.");
	
	/** cacheディレクトリ名 */
	static final String CACHE_DIR_NAME = "/Caches";
	
	/** ベンダーのディレクトリ名 */
	static final String RENESAS_DIR_NAME = "/Example Vendor";
	
	/** IDE for GRディレクトリ名 */
	static final String IDE4GR_DIR_NAME = "/IDE for GR";
	
	static final String DEBUG_LIBRARY_DIR = "/Users/sampleuser/Library/";
	
	/**
	 * Writes diagnostics to standard output only; nothing is shown to the user.
	 */
	static void traceMessage(String msg) {
		System.out.println(msg);
	}
	
	/**
	 * ドキュメントが最新です。
	 */
	private void showUnNeedUpdate() {
		
		// A fresh Frame serves as the owner so the dialog can be shown without an existing window.
		JOptionPane.showMessageDialog(new Frame(),
			I18n.__("Your IDE for GR is the latest version."),
			I18n.__("Check Update"),
			JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * エラーダイアログ
	 * @param message メッセージ
	 * @param errCode エラーコード
	 */
	public static void showErrorDialog(String message, String errCode) {
		JOptionPane.showMessageDialog(new Frame(),
				message,
				errCode,
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * 警告ダイアログ
	 * @param message メッセージ
	 * @param warnCode 警告コード
	 */
	public static void showWarningDialog(String message, String warnCode) {
		JOptionPane.showMessageDialog(new Frame(),
				message,
				warnCode,
				JOptionPane.WARNING_MESSAGE);
	}
	
	/**
	 * コンストラクタ
	 * @param base base
	 * @param isFromHelpMenu ヘルプメニューから来たらtrue 
	 */
	public UpdateIDE4GR(Base base, boolean isFromHelpMenu) {
		
		UpdateIDE4GR.base = base;
		
		// Any exception from fetching or parsing, including a malformed version number, lands in
		// the catch below; automatic checks fail silently and only help-menu checks show E002001.
		try {
			// update_version.json文字列を取得
			String versionInfoStr = getVersionInfo(URL_IDE_VERSION_JSON);
			// 最新バージョンを取得
			Double latestVersion = getLatestVersion(versionInfoStr, isFromHelpMenu);
			// latestVersionが0.0の場合はエラーが発生しているのでreturnする
			if(latestVersion == 0.0) {
				// 0.0 is what getLatestVersion returns when no "ver" value was found, and it has
				// already shown E002002 when asked to.
				return;
			}
			// 最新バージョンが現在のバージョンより大きい場合はアップデート
			if (latestVersion > Base.VERSION) {
				// Versions are compared as decimal numbers, so "1.10" parses to 1.1 and ranks
				// below "1.9".
				requestUpdate();
			} else {
				
				// Automatic checks stay silent when no update is needed.
				if (isFromHelpMenu) {
					showUnNeedUpdate();
				}
			}
		} catch (Exception e1) {
			if(isFromHelpMenu) {
				showErrorDialog(E002001_MESSAGE+"\n"+e1.getMessage(), "E002001");
			}
		}
	}
	
	/**
	 * latestバージョンの取得
	 * @param version バージョン文字列
	 * @return バージョン
	 * @throws Exception
	 */
	private Double getLatestVersion(String version, boolean isDisplay) throws Exception {
		
		// 最新バージョンの戻り値
		Double ret = 0.0;
		// バージョンを取得できたかのフラグ
		boolean isSetVersion = false;
		// updateのjsonからversion情報を抽出する。
		JSONObject structure = JSONObject.fromObject(version);
		// structureにjsonオブジェクトがない場合はエラー
		if (structure.containsKey(JSON_KEY_STRUCTURE)) {

			// structure is expected to be an array of objects, some of which carry a "mac" array.
			JSONArray array_structure = structure.getJSONArray(JSON_KEY_STRUCTURE);
			// 最初のmacが見つかるまでループ
			Iterator<?> iterator_structure = array_structure.iterator();
			while (iterator_structure.hasNext()) {
				JSONObject unit = (JSONObject) iterator_structure.next();
				// The break below stops at the first unit that has a "mac" key, so later "mac"
				// units are ignored.
				if (unit.containsKey(JSON_KEY_MAC)) {
					
					JSONArray array_mac = unit.getJSONArray(JSON_KEY_MAC);
					Iterator<?> iterator_mac = array_mac.iterator();
					while (iterator_mac.hasNext()) {
						JSONObject tag = (JSONObject) iterator_mac.next();
						if (tag.containsKey(JSON_KEY_VER)) {
							String verStr = tag.getString(JSON_KEY_VER);
							// Every "ver" in that array overwrites ret, so the last one wins:
							// [{"ver":"1.2"},{"ver":"1.3"}] gives 1.3. A non-numeric value throws
							// NumberFormatException up to the constructor.
							ret = Double.valueOf(verStr);
							isSetVersion = true;
						}
					}
					break;
				}
			}
		}

		// When no "ver" was found, 0.0 is returned, and the error dialog appears only for
		// help-menu checks.
		if (!isSetVersion) {
			if(isDisplay) {
				showErrorDialog(E002002_MESSAGE, "E002002");
			}
		}
		return ret;
	}

	/**
	 * バージョン情報を取得します。
	 * @param url バージョン情報のURL
	 * @return 取得文字列
	 * @throws IOException
	 */
	public static String getVersionInfo(String url) throws IOException {
		// Lines are joined with nothing, so the JSON arrives as a single line.
		return getString(url, "");
	}
	
	
	/**
	 *  文字列を取得します。
	 * @param strUrl 取得先のURL
	 * @param crlf 各行の後に付ける文字列
	 * @return 取得文字列
	 * @throws IOException
	 */
	private static String getString(String strUrl, String crlf) throws IOException {
		
		// Unlike the text fetcher in SketchImportUtility, this one returns an empty string rather
		// than null for a non-200 reply.
		StringBuilder result = new StringBuilder();
		
		// 接続
		URL url = new URL(strUrl);
		// Opening the connection sends nothing yet; the request goes out at getResponseCode below.
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		
		// タイムアウトを設定
		connection.setConnectTimeout(5000);
		
		// 読み取りタイムアウトを設定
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
				while ((line = reader.readLine()) != null) {
					result.append(line);
					result.append(crlf);
				}
			}
		}
		
		// Returns an empty string when the status isn't 200.
		return result.toString();
	}
	
	/**
	 * アップデート要求
	 */
	private void requestUpdate() {
		
		String message = I18n.__("There is a new version of IDE for GR.\n")
				+ I18n.__("When you start updating, unsaved sketches are discarded.\n")
				+ I18n.__("Are you sure you want to start the update?");
		
		// showOptionDialog returns the index of the chosen option, so "Yes" is 0, which equals
		// YES_OPTION. Closing the window returns CLOSED_OPTION and counts as No.
		Object[] options = {"Yes", "No"};
		int result = JOptionPane.showOptionDialog(new Frame(),
			message,
			I18n.__("Check Update"),
			JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, options, options[0]);
		
		if (result == JOptionPane.YES_OPTION) {
			execUpdate();
		}
	}
	
	/**
	 * 更新を実行します。
	 */
	private void execUpdate() {
		
		// ダイアログの表示
		final UpdateIDE4GRDialog dialog = new UpdateIDE4GRDialog(null,  true);
		
		// The folder must exist before the worker writes into it; on failure the dialog is never
		// shown.
		if (!createDownloadDir()) {
			// ファイルがダウンロードできない場合は
			// 処理を抜ける。
			showErrorDialog(E002005_MESSAGE, "E002005");
			return ;
		}
		
		// ダウンロードの開始
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Runs off the calling thread because the modal setVisible(true) below blocks the
				// caller until the dialog is hidden.
				dialog.setMessage(I18n.__("downloading update.sh"));
				// update.sh is fetched first, and the zip is fetched only if the script download
				// succeeded.
				boolean ret = downloadData(dialog, "update.sh", "update.sh");
				if (ret) {
					// update.shのダウンロードが成功した場合はIDE4GR.zipのダウンロードを開始
					dialog.setMessage(I18n.__("downloading IDE4GR.app.zip"));
					ret = downloadData(dialog, "IDE4GR.app.zip", "IDE4GR.app.zip");
					// On success, standbyInstall unzips the archive and turns the button into the
					// install trigger, leaving the dialog open.
					if (ret) {
						// IDE4GR.app.zipのダウンロードが成功した場合はとりあえずInstall/Relaunch押下待ち
						dialog.standbyInstall();
					}
					else {
						// IDE4GR.app.zipのダウンロードが失敗した場合はdialogを表示の後で消す (イベントスレッドで)
						SwingUtilities.invokeLater(() -> dialog.setVisible(false));
					}
				}
				else {
					// update.shのダウンロードが失敗した場合はdialogを表示の後で消す (イベントスレッドで)
					SwingUtilities.invokeLater(() -> dialog.setVisible(false));
				}
			}
		};
		// The thread must start before setVisible(true), because that call does not return while
		// the modal dialog is visible.
		thread.start();
		
		// ダイアログの表示
		dialog.setVisible(true);
		
		// ダウンロード終了まで待機
		try {
			// Reached once the dialog is hidden, either after a failure or when the install step
			// hides it without exiting.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * サーバーからデータをダウロードします。
	 * @param dialog 進捗を表示するダイアログ
	 * @param src 取得する元ファイル名
	 * @param dst 格納する先ファイル名
	 * @return ダウンロードに成功したらtrue
	 */
	private boolean downloadData(final UpdateIDE4GRDialog dialog, String src, String dst) {

		String dir = getDownloadDir();
		// Example: dst "update.sh" is written to getDownloadDir() + "/update.sh".
		String downloadFileName = dir + "/" + dst;
		String downloadUrl = getDownloadUrl(src);
		
		try {
			URL url = new URL(downloadUrl);
			HttpURLConnection connection = null;
			FileOutputStream fos = null;
			try {
				connection = (HttpURLConnection) url.openConnection();
				// Ten-second limits here, twice those used for the small version file.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setRequestMethod("GET");
				
				// ファイルサイズを取得
				int fileSize = connection.getContentLength();
				
				// getContentLength returns -1 when the length is unknown; this path only writes
				// traces, shows no dialog, and deletes nothing.
				if (fileSize < 0) {
					traceMessage("Failed connection.getContentLength");
					traceMessage("downloadUrl: " + downloadUrl);
					traceMessage("fileSize: " + fileSize);
					return false;
				}
	
				// The bar spans 0 to the declared byte length and is replaced for each file.
				dialog.createProgressBar(0, fileSize);
				
				// The request was already sent by getContentLength, so this reads the status
				// already received.
				int code = connection.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = connection.getInputStream();
					// BufferedInputStreamに入力ストリームを格納
					BufferedInputStream bufferedInput = new BufferedInputStream(inputStream);
					// 出力ストリームを作成
					File outputFile = new File(downloadFileName);
					fos = new FileOutputStream(outputFile);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					byte[] buf = new byte[1024];
					int total = 0;
					boolean isCanceled = false;
					int len = 0;
					// Reads 1024-byte chunks and checks for cancel before writing each one, so a
					// chunk read after cancel is dropped.
					while ((len = bufferedInput.read(buf)) != -1) {
						if (dialog.isCanceled()) {
							isCanceled = true;
							break;
						}
						bos.write(buf, 0, len);
						// total counts bytes written: a 2500-byte file shows "1024 / 2500 byte",
						// then "2048 / 2500 byte", then "2500 / 2500 byte".
						total += len;
						dialog.setProgressBarValue(total);
						dialog.setRateLabel(total + " / " + fileSize + " byte");
					}
					// Flushing and closing come before the checks, so whatever was received is on
					// disk before any deletion.
					bos.flush();
					bos.close();
					bufferedInput.close();
					
					// Cancel removes the whole vendor folder, which also takes away an update.sh
					// downloaded earlier.
					if (isCanceled) {
						// ダウンロード中に中止されたら
						showWarningDialog(W002001_MESSAGE, "W002001");
						// 中途半端に出来たファイル達を削除
						deleteDownloadDirectory();
						return false;
						
					} else if (total < fileSize) {
						// ダウンロード失敗
						showErrorDialog(E002006_MESSAGE, "E002006");
						// A short read shows E002006 but, unlike the other failures, leaves the
						// folder in place.
						return false;
					}
				} else {
					// HTTP～
					showErrorDialog(E002004_MESSAGE + "\nHTTP Status-Code: " + code, "E002004");
					// A non-200 status discards everything downloaded so far.
					deleteDownloadDirectory();
					return false;
				}
			} catch (IOException e) {
				// Covers connect, read and write failures inside the transfer.
				showErrorDialog(E002003_MESSAGE + "\n" + e.getMessage(), "E002003");
				deleteDownloadDirectory();
				return false;
			} finally {
				// Runs on every return path above, including the early returns.
				if (connection != null) {
					connection.disconnect();
				}
				if (fos != null) {
					fos.close();
				}
			}
		} catch (IOException e) {
			// Catches a malformed URL or an IOException thrown by fos.close in the finally block,
			// and reports it only to standard output.
			traceMessage("Message: " + e.getMessage());
			return false;
		}

		// Reached only when the transfer finished without cancel and with at least the declared
		// number of bytes.
		return true;
	}

	/**
	 * ダウンロードするファイルURLを返します。
	 * @param file ファイル名
	 * @return アドレス
	 */
	private String getDownloadUrl(String file) {
		// Example: "update.sh" is appended directly, so URL_DOWNLOAD_FILE must end with "/".
		return URL_DOWNLOAD_FILE + file;
	}
	
	/**
	 * 保存ディレクトリを返します。
	 * @return ディレクトリ
	 */
	public static String getDownloadDir() {
		// With LibraryDirectory "L", this yields "L/Caches" + RENESAS_DIR_NAME + "/IDE for GR".
		String libraryDir = System.getProperty("LibraryDirectory");
		return libraryDir + UpdateIDE4GR.CACHE_DIR_NAME
				+ UpdateIDE4GR.RENESAS_DIR_NAME
				+ UpdateIDE4GR.IDE4GR_DIR_NAME;
	}
	
	/**
	 * ベンダーディレクトリまでのディレクトリを返します。
	 * @return ディレクトリ
	 */
	public static String getDeleteDir() {
		// Stops one level above the download folder; deleting this path removes the download
		// folder and everything else under the vendor folder.
		String libraryDir = System.getProperty("LibraryDirectory");
		return libraryDir + UpdateIDE4GR.CACHE_DIR_NAME
				+ UpdateIDE4GR.RENESAS_DIR_NAME;
	}
	
	/**
	 * download先のディレクトリを生成します。
	 * @return ディレクトリ作成に成功したらtrue, 成功しなかったらfalse
	 */
	private boolean createDownloadDir() {
		// ~/Libraryがあるかチェック。なければエラー。
		String libraryDir = System.getProperty("LibraryDirectory");
		// Library and Caches must already exist; only the two lower levels are created, one mkdir
		// each, so each parent must exist first.
		File librarydir = new File(libraryDir);
		if(!librarydir.exists()) {
			return false;
		}
		
		// ~/Library/Cachesがあるかチェック。なければエラー。
		String cachesDir = librarydir + UpdateIDE4GR.CACHE_DIR_NAME;
		File cachesdir = new File(cachesDir);
		
		if(!cachesdir.exists()) {
			return false;
		}
		
		// ~/Library/Caches配下のベンダーディレクトリがあるかチェック。なければ作る。
		String renesasDir = cachesDir + UpdateIDE4GR.RENESAS_DIR_NAME;
		File renesasdir = new File(renesasDir);
		
		if(!renesasdir.exists()) {
			// 生成エラーがでる
			if(!renesasdir.mkdir()){
				// The vendor folder couldn't be created, so the download folder can't be created
				// either.
				return false;
			}
		}

		// ベンダーディレクトリ配下のIDE for GRがあるかチェック。なければ作る。
		String downloadDir = renesasDir + UpdateIDE4GR.IDE4GR_DIR_NAME;
		File downloaddir = new File(downloadDir);
		if(!downloaddir.exists()) {
			// 生成エラーがでる
			if(!downloaddir.mkdir()){
				return false;
			}
		}

		// Both folders existed or were created.
		return true;
	}
	
	/**
	 * ダウンロードファイルを削除します。
	 */
	public static void deleteDownloadFiles() {
		// Removes only the three known entries, and the extracted .app is removed recursively.
		String downloadDir = getDownloadDir();
		// IDE4GR.zipファイルの削除
		deleteDirectory(downloadDir + UpdateIDE4GR.DOWNLOAD_IDE4GR_APP_ZIP);
		// IDE4GRファイルの削除
		deleteDirectory(downloadDir + UpdateIDE4GR.DOWNLOAD_IDE4GR_APP);
		// update.shファイルの削除
		deleteDirectory(downloadDir + UpdateIDE4GR.DOWNLOAD_UPDATE_SH);
	}
	
	public static void deleteDownloadDirectory() {
		// Wider than deleteDownloadFiles: the whole vendor folder goes, not just the three
		// entries.
		String deleteDir = getDeleteDir();
		deleteDirectory(deleteDir);
	}
	
	/**
	 * ディレクトリまたはファイルを削除します
	 */
	public static void deleteDirectory(String dirPath) {
		//指定されたファイルまたはディレクトリを削除する.
		File file = new File(dirPath);
		// ファイル削除
		recursiveDeleteFile(file);
	}
	/**
	 * Deletes depth-first, children before their parent, because a directory must be empty to be
	 * deleted; failed deletions are not reported.
	 */
	private static void recursiveDeleteFile(final File file) {
	    // 存在しない場合は処理終了
	    if (!file.exists()) {
	        return;
	    }
	    // ディレクトリの場合は再帰呼出
	    if (file.isDirectory()) {
	        for (File child : file.listFiles()) {
	            recursiveDeleteFile(child);
	        }
	    }
	    // 対象ファイル削除
	    file.delete();
	}
}
