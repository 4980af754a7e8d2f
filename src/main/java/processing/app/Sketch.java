/*
 * Holds the editor's tab pane, in which each tab is a scroll pane around its own text area. The
 * constructor adds one empty tab named "sketch", and getTextArea unwraps a tab to reach its text.
 */
package processing.app;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import processing.app.syntax.JEditTextArea;

/**
 * The sketch that the editor shows: one tab with its own text area for each file.
 *
 * スケッチクラス
 */
public class Sketch {

	/** タブ (ファイルごとに1つ) */
	final JTabbedPane tabs = new JTabbedPane();

	/**
	 * コンストラクタ (空のタブを1つ作る)
	 */
	public Sketch() {
		handleNewTab("sketch");
	}

	/**
	 * 空の新しいタブを末尾に作ります。
	 * @param name タブの名前
	 */
	public void handleNewTab(String name) {
		// getTextArea casts through exactly this wrapping, so a tab added any other way makes it
		// throw.
		tabs.addTab(name, new JScrollPane(new JEditTextArea()));
	}

	/**
	 * 名前のタブを現在のタブにします。同じ名前が複数ある場合は最後に作ったタブです。
	 * @param name タブの名前
	 */
	public void setCurrentCode(String name) {
		// Searching from the end picks the newest of equal names: for sketch, a.c, a.c it selects
		// index 2. An unknown name changes nothing.
		for (int i = tabs.getTabCount() - 1; i >= 0; i--) {
			if (tabs.getTitleAt(i).equals(name)) {
				tabs.setSelectedIndex(i);
				return;
			}
		}
	}

	/**
	 * ファイルの内容を持つ新しいタブを作ります。
	 * @param file ファイル
	 */
	public void addFile(File file) {
		try {
			// The file is read before the tab is made, so a failed read adds no tab. JTabbedPane
			// selects only the first tab added, so the new tab is not selected.
			String text = Files.readString(file.toPath());
			handleNewTab(file.getName());
			getTextArea(tabs.getTabCount() - 1).setText(text);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * タブのテキスト領域を返します。
	 * @param index タブの番号
	 * @return テキスト領域
	 */
	JEditTextArea getTextArea(int index) {
		return (JEditTextArea) ((JScrollPane) tabs.getComponentAt(index)).getViewport().getView();
	}
}
