/*
 * Runs one of two network tasks, chosen by code, off the event thread and reports back to its
 * SketchImportDialog. The results, the success flag and any exception are stored in fields, and
 * run always calls dialog.importCallback(this) from its finally block so the dialog can read them
 * through the getters. The project-info task turns the server's JSON into "/project/file" entries.
 * The import task splits such an entry and fetches that file from the project's root directory.
 */
package processing.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * The class is a thread of sketch import
 *
 * スケッチインポートスレッドクラス
 *
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SketchImportThread extends Thread {

    // (0：プロジェクト情報取得、1：インポート実施)
    private int code;

    // The dialog that receives importCallback when run finishes, whatever the outcome.
    private SketchImportDialog dialog;

    private String apiKey;
    // The selected "/project/file" entry; null for the project-info task.
    private String target;

    private String fileName;
    private String[] displayItems;
    private String file;

    // Starts null and is set to false as soon as run begins, then to true only once the chosen
    // task completes.
    private Boolean isSuccess;
    private Exception exception;

    // Read by the dialog from within importCallback, on this same thread, after run has set the
    // fields.
    protected int getCode() {
        return code;
    }

    protected String getFileName() {
        return fileName;
    }

    protected String getFile() {
        return file;
    }

    protected String[] getDisplayItems() {
        return displayItems;
    }

    protected Boolean getSuccess() {
        return isSuccess;
    }

    protected Exception getException() {
        return exception;
    }

    /**
     *
     * コンストラクタ
     *
     * @param code (0：インポート先のプロジェクト情報を取得、1：インポート実施)
     * @param dialog スケッチインポートダイアログクラス
     * @param apiKey APIキー
     * @param target インポート対象(プロジェクト別)
     */
    public SketchImportThread(int code, SketchImportDialog dialog, String apiKey, String target) {
        // コンストラクタ
        this.code = code;
        this.dialog = dialog;
        this.apiKey = apiKey;
        this.target = target;
    }

    /**
     *
     * スレッド処理
     *
     */
    @Override
    public void run() {
        // スレッド処理
        try {
            // 成功フラグを初期化
            isSuccess = false;

            // A null or empty response leaves displayItems null while success is still set to
            // true; the dialog reports that as E001002.
            if (code == SketchImportUtility.CODE_GET_PROJECT_INFO) {
                // インポート先のプロジェクト情報を取得
                displayItems = null;

                // APIキーからプロジェクト情報を取得
                String response = SketchImportUtility.getProjectInfo(apiKey);

                // プロジェクト情報が正常に返ってきた場合
                if ((response != null) && (0 < response.length())) {

                    // プロジェクト情報をJSON形式に変換
                    JSONObject projectInfo = JSONObject.fromObject(response);
                    // プロジェクト情報を元にプロジェクト名とスケッチ名を取得 (冗長だが、1プロジェクト以上の配置を考慮)
                    displayItems = getDisplayItems(apiKey, projectInfo);
                }

                // 成功フラグON
                isSuccess = true;

            } else if (code == SketchImportUtility.CODE_GET_IMPORT_FILE) {
                // スケッチインポート実施
                // インポート対象からプロジェクト名を取得
                String projectName = getProjectName(target);

                // インポート対象からファイル名を取得
                fileName = getFileName(target);

                // プロジェクト名からディレクトリ名とファイル名を指定してスケッチ内容を取得
                file = SketchImportUtility.getFile(apiKey, projectName, "/", fileName);
                // Because the exception's message is the target, the dialog's error text shows the
                // selected entry.
                if (file == null) {
                    // サーバーが拒否した場合はエラー (E001003)
                    throw new IOException(target);
                }

                // 成功フラグON
                isSuccess = true;
            }
        } catch (Exception ex) {
            // 例外処理
            exception = ex;
        } finally {
            // 後処理
            dialog.importCallback(this);
        }
    }

    /**
     *
     * プロジェクト情報 から アイテム(プロジェクト名/スケッチリスト)を取得
     *
     * @param apiKey APIキー
     * @param projectInfo プロジェクト情報
     * @return 表示用のスケッチリスト
     * @throws IOException API通信関連の例外
     */
    private String[] getDisplayItems(String apiKey, JSONObject projectInfo) throws IOException {
        // プロジェクト と スケッチのフルパスを表示する
        ArrayList<String> list = new ArrayList<>();

        // Every top-level key must map to a JSON array; a value of any other type makes
        // getJSONArray throw, which run reports as failure.
        Iterator it = projectInfo.keys();
        while (it.hasNext()) {
            JSONArray files = projectInfo.getJSONArray((String) it.next());
            for (int i = 0; i < files.size(); i++) {
                JSONObject json = files.getJSONObject(i);
                // Entries without a "name" key are skipped.
                if (json.containsKey("name")) {
                    String projectName = json.getString("name");
                    // プロジェクト名から階層、ファイル名で配置したスケッチファイルを全取得
                    for (String fileName : SketchImportUtility.getProjectFiles(apiKey, projectName, "/")) {
                        // プロジェクト/スケッチの構成で取得
                        list.add("/" + projectName + "/" + fileName);
                    }
                }
            }
        }
        // Example: {"projects":[{"name":"p1"}]} with files "a.cpp" and "b.cpp" gives ["/p1/a.cpp",
        // "/p1/b.cpp"]; order follows key and array order.
        return list.toArray(new String[list.size()]);
    }

    /**
     *
     * 表示用に編集されたスケッチファイル情報からWebAPI実行用のプロジェクト名を取得
     *
     * @param selectFileName 選択したファイル名
     * @return プロジェクト名
     */
    private String getProjectName(String selectFileName) {
        // /プロジェクト名/原稿ファイル名
        int endIndex = selectFileName.indexOf("/", 1);
        // Example: "/p1/a.cpp" has its second slash at 3, giving "p1"; an entry without a second
        // slash makes substring throw, and run reports that as failure.
        return selectFileName.substring(1, endIndex);
    }

    /**
     *
     * 表示用に編集されたスケッチファイルからWebAPI実行用のファイル名を取得
     *
     * @param selectFileName 選択したファイル名
     * @return スケッチファイル名
     */
    private String getFileName(String selectFileName) {
        // /プロジェクト名/原稿ファイル名
        int beginIndex = selectFileName.lastIndexOf("/");
        // Example: "/p1/a.cpp" gives "a.cpp"; only the text after the last slash is kept.
        return selectFileName.substring(beginIndex + 1, selectFileName.length());
    }
}
