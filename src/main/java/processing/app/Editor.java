/*
 * Builds the main window around the sketch's tab pane. The Sketch menu opens a new import dialog
 * on each click, and the Help menu runs an update check with the flag true. overwriteTextArea
 * replaces the selected tab's text, and closing the window saves the settings.
 */
package processing.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The editor window: the sketch's tabs and the menu bar.
 *
 * エディタウィンドウ
 */
@SuppressWarnings("serial")
public class Editor extends JFrame {

	/** 表示しているスケッチ */
	Sketch sketch = new Sketch();

	/**
	 * コンストラクタ
	 * @param base base
	 */
	public Editor(final Base base) {
		super("IDE for GR");

		JMenuBar menubar = new JMenuBar();
		JMenu sketchMenu = new JMenu(I18n.__("Sketch"));
		JMenuItem importItem = new JMenuItem(I18n.__("Import sketches..."));
		importItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new SketchImportDialog(Editor.this, true).setVisible(true);
			}
		});
		sketchMenu.add(importItem);
		menubar.add(sketchMenu);

		JMenu helpMenu = new JMenu(I18n.__("Help"));
		JMenuItem updateItem = new JMenuItem(I18n.__("Check Update"));
		updateItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new UpdateIDE4GR(base, true);
			}
		});
		helpMenu.add(updateItem);
		menubar.add(helpMenu);
		setJMenuBar(menubar);

		// The sketch field is set before the constructor body runs, so its tabs, with the first
		// empty tab, already exist here.
		getContentPane().add(sketch.tabs);
		setSize(700, 500);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// 閉じる時に設定を保存する
		addWindowListener(new WindowAdapter() {
			// JFrame tells the window listeners before it acts on EXIT_ON_CLOSE, so the save
			// finishes before the JVM exits.
			@Override
			public void windowClosing(WindowEvent e) {
				Preferences.save();
			}
		});
	}

	/**
	 * 現在のタブのテキストを置き換えます。
	 * @param text テキスト
	 */
	public void overwriteTextArea(String text) {
		// Needs a selected tab: with none, the index is -1 and getComponentAt throws.
		sketch.getTextArea(sketch.tabs.getSelectedIndex()).setText(text);
	}
}
