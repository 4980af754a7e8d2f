/*
 * Shows a modal dialog where the user types an API key, fetches a list of file names and picks
 * where downloaded text should go. Get list copies the typed key into the apiKey field, refills
 * the list with two fixed names, selects the first one and enables OK. OK downloads from the
 * dummyUrl field, which also writes the text to dummyfile. It then either replaces the whole text
 * area through the system clipboard or adds dummyfile to the sketch as a tab. Finally it stores
 * the key in Preferences and disposes the dialog.
 */
package processing.app;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import processing.app.syntax.JEditTextArea;

/**
 * Handles all three buttons itself as their ActionListener and tells them apart by action command
 * strings.
 */
public class ImportSketch extends JDialog implements ActionListener {
	Editor editor;
	JEditTextArea textarea;
	Sketch sketch;
	private JPanel contentPane;
	JTextArea apikeyTextArea;
	JButton getListButton;
	JList importFileList;
	JComboBox importComboBox;
	JButton okButton;
	JButton cancelButton;
	protected DefaultListModel importFileListModel;
	/**
	 * Entries in Japanese for "current tab (overwrite)" and "new tab"; okAction treats index 0 as
	 * overwrite and any other index as new tab.
	 */
	static final String[] combodata = { "現在開いているタブ（上書き）", "新しいタブ" };
	String apiKey;
	/**
	 * Requested with GET by dummyDownloadFile; neither the typed key nor the selected list entry
	 * is inserted into it.
	 */
	String dummyUrl = "http://tool-cloud2.example/system/api/?key=YOUR_API_KEY&module=object&action=getdata&project=test_adzuki&path=/&name=gr_sketch.cpp";
	/**
	 * Every download writes here, and addNewTab hands this same path to the sketch, so a second
	 * import overwrites the first file's contents.
	 */
	String dummyfile = System.getProperty("user.home") + "/Documents/IDE4GR/sketch_nov30j/test.cpp";

	public ImportSketch(Frame owner, JEditTextArea _textarea, Sketch _sketch) {
		super(owner, true); // modal
		textarea = _textarea;
		sketch = _sketch;

		setBounds(100, 100, 450, 300);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// With a null layout every setBounds below is an absolute pixel position inside the
		// 450x300 window, so resizing the dialog does not move anything.
		contentPane.setLayout(null);
		{
			JLabel apikeyLabel = new JLabel("API KEY on Web Compiler");
			apikeyLabel.setBounds(29, 16, 322, 16);
			contentPane.add(apikeyLabel);
		}
		{ // load stored apiKey
			// Uses the same preference key that saveApikey writes, so a key saved by an earlier OK
			// is shown again here.
			String apikey = Preferences.get("importsketch.apikey");
			apikeyTextArea = new JTextArea(apikey);
			apikeyTextArea.setBounds(29, 43, 304, 16);
			contentPane.add(apikeyTextArea);
		}
		{
			getListButton = new JButton("Get list");
			getListButton.setBounds(340, 38, 104, 29);
			getListButton.addActionListener(this);
			// Must match the string compared in actionPerformed, or the click is silently ignored.
			getListButton.setActionCommand("getListButton");
			contentPane.add(getListButton);
		}
		{
			importFileListModel = new DefaultListModel();
			importFileList = new JList(importFileListModel);
			importFileList.setBounds(29, 72, 404, 127);
			contentPane.add(importFileList);
		}
		{
			JLabel lblImport = new JLabel("インポート先");
			lblImport.setBounds(109, 215, 89, 16);
			contentPane.add(lblImport);
		}
		{
			importComboBox = new JComboBox(combodata);
			importComboBox.setBounds(199, 211, 234, 27);
			contentPane.add(importComboBox);
		}
		{
			okButton = new JButton("OK");
			okButton.setBounds(199, 243, 117, 29);
			okButton.addActionListener(this);
			okButton.setActionCommand("okButton");
			// OK is enabled only in getListAction, so okAction can rely on apiKey having been set
			// and on the list having a selection.
			okButton.setEnabled(false);
			contentPane.add(okButton);
		}
		{
			cancelButton = new JButton("Cancel");
			cancelButton.setBounds(316, 243, 117, 29);
			cancelButton.addActionListener(this);
			cancelButton.setActionCommand("cancelButton");
			contentPane.add(cancelButton);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String actionCommand = e.getActionCommand();
		// Each button carries one command, so at most one of these independent checks matches per
		// event.
		if (actionCommand.equals("getListButton")) {
			System.out.println("getListButton");
			getListAction();
		}
		if (actionCommand.equals("okButton")) {
			System.out.println("okButton");
			okAction();
		}
		if (actionCommand.equals("cancelButton")) {
			System.out.println("cancelButton");
			this.dispose();
		}
	}

	private void getListAction() {
		// The key is captured at Get list time; saveApikey stores this value even if the text is
		// edited before OK is pressed.
		apiKey = apikeyTextArea.getText();
		loadProjectInfo(apiKey);
		showList(importFileListModel);
		// 有効にしとく
		okButton.setEnabled(true);
		// ListBoxの0番を選択状態にしとく
		importFileList.setSelectedIndex(0);
	}

	private void loadProjectInfo(String apiKey) {
	}

	private void showList(DefaultListModel model) {
		// Clearing first keeps repeated Get list clicks from piling up entries: two clicks still
		// leave just "aaa.cpp" and "bbb.cpp".
		model.clear();
		dummyShowList(model);

	}

	private void okAction() {
		// The selection is only printed; the download below does not depend on it.
		System.out.println(importFileList.getSelectedValue());
		int index = importComboBox.getSelectedIndex();
		if (index == 0) {
			overwriteTextArea();
		} else {
			addNewTab();
		}
		// Runs even when the helper above returned early on a failed download, so the key is saved
		// and the dialog closes in either case.
		saveApikey();
		this.dispose();
	}

	private void overwriteTextArea() {
		Toolkit kit = Toolkit.getDefaultToolkit(); // ツールキットの取得
		Clipboard clip = kit.getSystemClipboard(); // システムのクリップボードの取得
		String str = dummyDownloadFile();
		if (str == null) {
			return;
		}
		StringSelection ss = new StringSelection(str);
		// The StringSelection is passed as its own owner; the user's clipboard is replaced by the
		// downloaded text as a side effect.
		clip.setContents(ss, ss);
		// Selecting everything before pasting makes the paste replace the entire text area rather
		// than insert at the caret.
		textarea.selectAll();
		textarea.paste();
	}

	private void addNewTab() {
		// Called for its side effect of writing dummyfile; the returned text is dropped, and null
		// means the download failed, so no tab is added.
		if (dummyDownloadFile() == null) {
			return;
		}
		File newfile = new File(dummyfile);
		sketch.addFile(newfile);
	}

	private void saveApikey() {
		Preferences.set("importsketch.apikey", apiKey);
	}

	/**
	 * Reads the URL line by line, writing each line plus "\n" to the file and appending it to the
	 * returned text, so every line ending becomes "\n". On any exception the trace is printed and
	 * null is returned, so that the callers leave the editor as it is.
	 */
	private String dummyDownloadFile() {
		// Starts empty so a response with no lines yields "" rather than null.
		String str = "";
		try {
			URL url = new URL(dummyUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setDoOutput(true);
			con.setInstanceFollowRedirects(true);
			// Connect and read each give up after 5000 ms; a timeout throws and ends in a null
			// return.
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);

			File newfile = new File(dummyfile);
			FileWriter filewriter = null;
			try {
				// Creates the Documents subfolders if needed; FileWriter then truncates any
				// existing file, so old contents never leak into a new download.
				newfile.getParentFile().mkdirs();
				newfile.createNewFile();
				filewriter = new FileWriter(newfile);
			} catch (Exception e1) {
				// If opening the file fails, filewriter stays null and the first write in the loop
				// throws NullPointerException, which the outer catch turns into a null return.
				System.out.println(e1);
			}

			// The writer alias puts filewriter under try-with-resources, so it is closed and
			// flushed together with the reader even when reading throws.
			try (FileWriter writer = filewriter;
					BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
				// For example, a body "a\r\nb" gives the text "a\nb\n": readLine drops each
				// terminator and a "\n" is added even after the last line.
				for (String line = null; (line = br.readLine()) != null;) {
					filewriter.write(line);
					filewriter.write("\n");
					str = str + line + "\n";
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
		return str;
	}

	private void dummyShowList(DefaultListModel model) {
		// Fixed entries; getListAction then selects index 0, "aaa.cpp".
		model.addElement("aaa.cpp");
		model.addElement("bbb.cpp");
	}

}
