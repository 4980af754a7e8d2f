/*
 * Starts the IDE. main loads the saved settings, then builds the Base on the event thread, which
 * shows the editor before it starts an update check with the flag false.
 */
package processing.app;

/**
 * The IDE's start: loads the preferences, opens the editor and checks for updates.
 *
 * IDE for GR 起動クラス
 */
public class Base {

	/** 現在のバージョン (アップデートサーバーの ver と比べる) */
	public static final double VERSION = 1.00;

	/** エディタウィンドウ */
	Editor editor;

	/**
	 * コンストラクタ (エディタを開いて自動アップデート確認)
	 */
	public Base() {
		editor = new Editor(this);
		editor.setVisible(true);
		// The Help menu makes the same call with true.
		new UpdateIDE4GR(this, false);
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		Preferences.init();
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				new Base();
			}
		});
	}
}
