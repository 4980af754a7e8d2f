/*
 * Provides an undecorated, fixed-size modal dialog with an absolutely placed message label,
 * progress bar, rate label and one button whose role changes. While canInstall is false, the
 * button only sets isCanceled, which the download loop polls. After standbyInstall unzips the
 * archive with the system unzip tool, the same button runs update.sh through /bin/sh with the old
 * app path and the JVM PID, then exits the JVM. Failures clean up through
 * UpdateIDE4GR.deleteDownloadDirectory.
 */
package processing.app;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * IDE for GR ダウンロードダイアログ
 */
public class UpdateIDE4GRDialog extends JDialog {

	/**
	 * update.shが実行できるようにFlag
	 */
	protected boolean canInstall = false;
	
	/**
	 * キャンセルしたときのフラグ
	 */
	protected boolean isCanceled = false;

	/**
	 * プログレスバー
	 */
	protected JProgressBar progressBar = null;
	
	/**
	 * 中止ボタン
	 */
	JButton btnCancel = null;

	/**
	 * メッセージラベル
	 */
	JLabel lblMessageLabel = null;
	
	/**
	 * 比率ラベル
	 */
	JLabel lblRateLabel = null;

	/**
	 * Writes to standard output only.
	 */
	static void traceMessage(String msg) {
		System.out.println(msg);
	}
	
	/**
	 * コンストラクタ
	 * @param parent 親フレーム
	 * @param modal モーダルフラグ
	 */
	public UpdateIDE4GRDialog(final Frame parent, boolean modal) {
		// With modal true, setVisible(true) blocks its caller until the dialog is hidden.
		super(parent, modal);

		// 場所とサイズの特定
		setBounds(100, 100, 450, 150);

		// 配置の設定開始
		getContentPane().setLayout(null);

		// キャンセルボタンの設定
		{
			// キャンセルボタンの実装

			btnCancel = new JButton(I18n.__("Cancel"));
			// The layout is null, so absolute bounds are needed; the button's right edge is at 444
			// and its bottom at 144, inside the 450 by 150 dialog.
			btnCancel.setBounds(276, 115, 168, 29);
			getContentPane().add(btnCancel);
			// Every click is routed to btnCancelActionPerformed, whose action depends on
			// canInstall.
			btnCancel.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent evt) {
					btnCancelActionPerformed(evt);
				}
			});
		}

		// メッセージの実装
		{
			// ラベル
			lblMessageLabel = new JLabel(I18n.__("Download start."));
			lblMessageLabel.setBounds(25, 25, 340, 16);
			getContentPane().add(lblMessageLabel);
		}

		// 比率の実装
		{
			// ラベル
			lblRateLabel = new JLabel("");
			lblRateLabel.setBounds(25, 70, 200, 16);
			getContentPane().add(lblRateLabel);
		}
		// The fixed bounds of the children rely on the size never changing.
		setResizable(false);
		// 枠を作らない。
		setUndecorated(true);
		// タイトルをセットする。
		setTitle(I18n.__("update"));
		// 画面の中央に表示
		setLocationRelativeTo(null);
		// クローズされたらダイアログを破棄する
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	/**
	 * プログレスバーを設定します。
	 * 
	 * @param min 最小値
	 * @param max 最大値
	 */
	public void createProgressBar(int min, int max) {

		// Each download calls this method again, so the previous bar is removed and the new one
		// replaces it instead of stacking on top.
		if (progressBar != null) {
			getContentPane().remove(progressBar);
		}

		// プログレスバーの実装
		progressBar = new JProgressBar(min, max);
		progressBar.setBounds(25, 45, 393, 20);
		progressBar.setValue(0);
		getContentPane().add(progressBar);
	}

	/**
	 * プログレスバーの値を設定します。
	 * 
	 * @param value 値
	 */
	public void setProgressBarValue(int value) {
		// Needs createProgressBar to have been called first, since progressBar starts out null.
		progressBar.setValue(value);
	}

	/**
	 * キャンセル時 isCanceledフラグ TRUEになる
	 * 
	 * @return キャンセルされたらtrue
	 */
	public boolean isCanceled() {
		// The flag is never reset, so a cancel during the update.sh download also keeps the zip
		// from being fetched.
		return isCanceled;
	}

	/**
	 * ダイアログを終了します。
	 */
	public void closeDialog() {
		setVisible(false);
	}

	/**
	 * メッセージラベルを設定
	 * 
	 * @param message Massageラベル
	 */
	public void setMessage(String message) {
		lblMessageLabel.setText(message);
	}

	/**
	 * 比率ラベルを設定
	 * 
	 * @param label 比率ラベル 0/10000 bytes
	 */
	public void setRateLabel(String label) {
		lblRateLabel.setText(label);
	}

	/**
	 * 中止
	 * 
	 * @param evt イベント
	 */
	private void btnCancelActionPerformed(ActionEvent evt) {
		// The same button either cancels the download or, once the files are ready, starts the
		// install.
		if (canInstall) {
			// update.shを実行
			btnCancel.setEnabled(false);
			// runUpdateSh ends the JVM on success, so closeDialog runs only when it fails.
			runUpdateSh();
			closeDialog();
		}
		else {
			// Only sets the flag; the download loop notices it before writing its next chunk.
			isCanceled = true;
		}
	}
	
	/**
	 * アップデート待ち
	 */
	public void standbyInstall() {
		// updateメッセージを設定
		setMessage(I18n.__("Download complete."));
		// メッセージを設定
		setMessage(I18n.__("Extract Files..."));
		// ダウンロードしたzipをunzipする
		if(!unzipIDE4GR()) {
			// unzipが失敗したら処理を抜ける
			setVisible(false);
			// unzipIDE4GR has already shown the error and deleted the folder.
			return;
		}
		// ボタンを有効化して、Install/Relaunchに変更しておく
		setMessage(I18n.__("Ready to Install."));
		// canInstall is set only after the unzip succeeds, so the button cannot start an install
		// before the files are ready.
		btnCancel.setText(I18n.__("Install and Relaunch"));
		// install時のフラグONにする
		canInstall = true;
	}
	
	/**
	 * update.shをダウンロードするフォルダの絶対パスを指定して起動
	 */
	public void runUpdateSh() {
		// パス指定
		String downloadDir = UpdateIDE4GR.getDownloadDir();
		
		// getCurrentDir is evaluated first, so it runs even when update.sh turns out to be
		// missing.
		try {
			// IDE4GR（旧ディレクトリ）のパス取得
			String currentDir = getCurrentDir();
			
			String update_cmd_path = downloadDir + UpdateIDE4GR.DOWNLOAD_UPDATE_SH;
			File file = new File(update_cmd_path);
			// The script may have been deleted since the download, for example by a failed unzip
			// cleanup.
			if (!file.exists()) {
				UpdateIDE4GR.showErrorDialog(UpdateIDE4GR.E002007_MESSAGE + "\n" + "update.sh not exist.", "E002007");
				// 中途半端に出来たファイル達を削除
				UpdateIDE4GR.deleteDownloadDirectory();
				return;
			}
			ProcessBuilder processBuilder = 
					new ProcessBuilder("/bin/sh", update_cmd_path, currentDir, UpdateIDE4GR.PID);
			processBuilder.start();
			System.exit(0);
		} catch (IOException e) {
			UpdateIDE4GR.showErrorDialog(UpdateIDE4GR.E002007_MESSAGE + "\n" + e.getMessage(), "E002007");
			// 中途半端に出来たファイル達を削除
			UpdateIDE4GR.deleteDownloadDirectory();
		}
	}
	
	/**
	 * IDE4GRのファイルパスを取得
	 * @return APP_DIRから末尾3階層を除いたパス
	 */
	private static String getCurrentDir() {
		String currentDir = "";
		String appDir = System.getProperty("APP_DIR");
		// Splitting on "/" leaves an empty first element, which i = 1 skips, and the last three
		// parts are dropped: "/Applications/IDE4GR.app/Contents/Java" gives "/Applications".
		String[] dir =appDir.split("/");
		for (int i = 1; i < dir.length - 3; i++) {
			currentDir = currentDir + "/";
			currentDir += dir[i];
		}
		return currentDir;
	}
	
	/**
	 * Zipファイル（IDE4GR.app.zip）を解凍
	 * @return 解凍に成功したらtrue
	 */
	private boolean unzipIDE4GR() {
		String downloadDir = UpdateIDE4GR.getDownloadDir();
		try {
			// Any previous extraction is removed first, so the archive unpacks into an empty spot
			// rather than over old files.
			UpdateIDE4GR.deleteDirectory(downloadDir+UpdateIDE4GR.DOWNLOAD_IDE4GR_APP);
			ProcessBuilder processBuilder 
					= new ProcessBuilder("unzip",
							downloadDir+UpdateIDE4GR.DOWNLOAD_IDE4GR_APP_ZIP, "-d",downloadDir); 
			// Merging stderr into stdout lets a single read loop drain all output, so the child
			// can't stall on a full pipe.
			processBuilder.redirectErrorStream(true);
			Process process = processBuilder.start();
			// 出力を読み捨てて終了を待つ
			while (process.getInputStream().read() >= 0) {
				
			}
			// An exit code of 0 counts as success; any other value triggers E002008 and cleanup.
			int exitCode = process.waitFor();
			if (exitCode==0) {
				return true;
			}
			else {
				UpdateIDE4GR.showErrorDialog(UpdateIDE4GR.E002008_MESSAGE +"exitCode = " + exitCode, "E002008");
				// 中途半端に出来たファイル達を削除
				UpdateIDE4GR.deleteDownloadDirectory();
				return false;
			}
		} catch (IOException | InterruptedException e) {
			UpdateIDE4GR.showErrorDialog(UpdateIDE4GR.E002008_MESSAGE + "\n" + e.getMessage(), "E002008");
			// 中途半端に出来たファイル達を削除
			UpdateIDE4GR.deleteDownloadDirectory();
			return false;
		}
	}
}
