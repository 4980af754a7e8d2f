/*
 * Collects a Web Compiler API key and lets the user import one sketch into the editor, doing the
 * network work on a SketchImportThread. Get sketch stores the key in Preferences.table, disables
 * the controls, clears the list and starts a thread with CODE_GET_PROJECT_INFO. Import starts one
 * with CODE_GET_IMPORT_FILE and the selected "/project/file" entry. Either thread ends by calling
 * importCallback, which fills the list, opens a new tab if asked and passes the text to the
 * editor, or shows an error, and then always re-enables the controls. Import is enabled only while
 * the key is non-empty and a list entry is selected; three handlers recompute this: key release,
 * list selection and setDisplayEnable(true).
 */
package processing.app;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The class is a dialog of sketch import
 *
 * スケッチインポートダイアログクラス
 *
 */
@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class SketchImportDialog extends javax.swing.JDialog {

    private static final String ERROR_TITLE_SKETCH_IMPORT = "Import error";
    // Read in initialize to prefill the key field and written in getSketchJButtonActionPerformed
    // each time Get sketch is pressed.
    private static final String PREFERENCES_KEY_WEB_COMPILER_API_KEY = "sketch.import.apikey";

    // Holds only the thread started by Import; the project-list thread is kept in a local variable
    // in getSketchJButtonActionPerformed.
    private Thread importThread;
    private JTextField apiKeyInputJTextField;
    private JLabel apiKeyInputTitleJLabel;
    private JButton cancelJButton;
    private JButton getSketchJButton;
    private JComboBox<String> importActionSelectJComboBox;
    private JLabel importDestinationTitleJLabel;
    private JList<String> importFileSelectJList;
    private JButton importJButton;
    private JLabel importTargetTitleLabelJLabel;
    private JScrollPane jScrollPane1;

    public SketchImportDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // initComponents must run first because initialize calls methods on the components it
        // creates; initialize then replaces the bundle texts with I18n ones.
        initComponents();
        initialize();
    }

    private void initialize() {
        setTitle(I18n.__("Import sketches"));
        apiKeyInputTitleJLabel.setText(I18n.__("Api key :"));
        importTargetTitleLabelJLabel.setText(I18n.__("Sketch to import :"));
        importDestinationTitleJLabel.setText(I18n.__("Destination :"));
        getSketchJButton.setText(I18n.__("Get sketch"));
        importJButton.setText(I18n.__("Import"));
        // Order matters: importCallback treats index 1 as "New tab" and every other index as
        // overwriting the active tab.
        importActionSelectJComboBox.addItem(I18n.__("Active tab ( Overwrite )"));
        importActionSelectJComboBox.addItem(I18n.__("New tab"));
        // If no key was stored the lookup gives null, and JTextField.setText(null) just leaves the
        // field empty.
        apiKeyInputJTextField.setText(Preferences.table.get(PREFERENCES_KEY_WEB_COMPILER_API_KEY));
    }

    // Passing false disables every control including Import; passing true re-enables them and then
    // decides Import separately, and the list selection is kept in both cases.
    private void setDisplayEnable(Boolean enabled) {
        try {
            // 表示を初期化
            apiKeyInputJTextField.setEnabled(enabled);
            getSketchJButton.setEnabled(enabled);
            importFileSelectJList.setEnabled(enabled);
            importActionSelectJComboBox.setEnabled(enabled);
            cancelJButton.setEnabled(enabled);

            // 有効化 / 無効化のみの場合は選択状態を維持する
            if (enabled == false) {
                // 無効化の場合はインポートボタンも無効にする
                importJButton.setEnabled(enabled);
            } else {
                // APIキーの指定があり、かつリストに選択状態がある場合のみボタンを有効化する
                String apiKey = apiKeyInputJTextField.getText();
                // Example: key "abc" with index 0 selected enables Import. An empty key or no
                // selection leaves it as setDisplayEnable(false) left it, which is disabled.
                if ((apiKey != null) && (0 < apiKey.length()) && (0 <= importFileSelectJList.getSelectedIndex())) {
                    importJButton.setEnabled(enabled);
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    // Returns true for null or a zero-length string; a string of only spaces counts as non-empty.
    private Boolean isNullOrEmpty(String check) {
        Boolean result = true;
        if (check != null && 0 < check.length()) {
            result = false;
        }
        return result;
    }

    // Runs on the SketchImportThread itself, from its finally block, after run has filled the
    // fields read through the getters below.
    public void importCallback(SketchImportThread importThread) {
        int code = importThread.getCode();
        try {
            if (importThread.getSuccess()) {
                // Success for CODE_GET_PROJECT_INFO covers the server answering with nothing; that
                // case arrives as null display items and is reported as E001002.
                if (code == SketchImportUtility.CODE_GET_PROJECT_INFO) {
                    // リスト生成処理
                    if (importThread.getDisplayItems() != null) {
                        // An empty array gives an empty list without any error, and
                        // setSelectedIndex(0) is then ignored by JList, so Import stays disabled.
                        importFileSelectJList.setListData(importThread.getDisplayItems());
                        // Selecting index 0 also fires importFileSelectJListValueChanged; the
                        // finally block re-evaluates Import's state anyway.
                        importFileSelectJList.setSelectedIndex(0);
                    } else {
                        // Web Compiler上からプロジェクト情報(スケッチ一覧)を取得できなかった場合はエラー
                        // (ApiKeyが間違っていることが多いので、その旨をメッセージ)
                        JOptionPane.showMessageDialog(this,
                                I18n.__("Failed to acquire sketch information.\nPlease check whether the Api key is correct."),
                                "E001002",
                                JOptionPane.ERROR_MESSAGE);
                    }
                } else if (code == SketchImportUtility.CODE_GET_IMPORT_FILE) {
                    // インポート処理
                    Editor editor = (Editor) getParent();
                    // For a new tab the tab is created with the file name and made current, so the
                    // text handed to overwriteTextArea lands in that tab instead of the previously
                    // active one.
                    if (importActionSelectJComboBox.getSelectedIndex() == 1) {
                        // 新しいタブを選択した場合は、新しいタブを作る
                        editor.sketch.handleNewTab(importThread.getFileName());
                        // Switches the editor to the tab created on the line above, using the same
                        // file name the thread parsed from the selected entry.
                        editor.sketch.setCurrentCode(importThread.getFileName());
                    }
                    // 本体に返す
                    editor.overwriteTextArea(importThread.getFile());
                    // ダイアログを閉じて終わる
                    setVisible(false);
                }
            } else {
                // The exception's message follows a separator; the title carries an error code:
                // E001001 for the list and E001003 for the file.
                if (code == SketchImportUtility.CODE_GET_PROJECT_INFO) {
                    JOptionPane.showMessageDialog(this,
                            I18n.__("Failed to acquire sketch information.") + SketchImportUtility.getSeparator()
                            + importThread.getException().getMessage(),
                            "E001001",
                            JOptionPane.ERROR_MESSAGE);
                } else if (code == SketchImportUtility.CODE_GET_IMPORT_FILE) {
                    // When the server returned no file, the thread's IOException message is the
                    // selected entry, for example "/proj/main.cpp".
                    JOptionPane.showMessageDialog(this,
                            I18n.__("An attempt to acquire the import file has failed.") + SketchImportUtility.getSeparator()
                            + importThread.getException().getMessage(),
                            "E001003",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        } finally {
            // Runs even after setVisible(false), so the controls are already enabled if the same
            // dialog is shown again.
            setDisplayEnable(true);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        apiKeyInputTitleJLabel = new javax.swing.JLabel();
        apiKeyInputJTextField = new javax.swing.JTextField();
        jScrollPane1 = new javax.swing.JScrollPane();
        importFileSelectJList = new javax.swing.JList<>();
        importTargetTitleLabelJLabel = new javax.swing.JLabel();
        getSketchJButton = new javax.swing.JButton();
        importActionSelectJComboBox = new javax.swing.JComboBox<>();
        importDestinationTitleJLabel = new javax.swing.JLabel();
        importJButton = new javax.swing.JButton();
        cancelJButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Texts taken from the Japanese bundle here are replaced in initialize by I18n lookups,
        // except for the Cancel label.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("processing/app/i18n/Resources_ja"); // NOI18N
        setTitle(bundle.getString("Import sketches")); // NOI18N

        apiKeyInputTitleJLabel.setFont(new java.awt.Font("Meiryo UI", 0, 12)); // NOI18N
        apiKeyInputTitleJLabel.setText(bundle.getString("Api key :")); // NOI18N
        apiKeyInputTitleJLabel.setToolTipText("");

        apiKeyInputJTextField.setFont(new java.awt.Font("Meiryo UI", 0, 14)); // NOI18N
        // keyReleased is used because the field's text already includes the typed character by
        // then.
        apiKeyInputJTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                apiKeyInputJTextFieldKeyReleased(evt);
            }
        });

        importFileSelectJList.setFont(new java.awt.Font("Meiryo UI", 0, 14)); // NOI18N
        importFileSelectJList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                importFileSelectJListValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(importFileSelectJList);

        importTargetTitleLabelJLabel.setFont(new java.awt.Font("Meiryo UI", 0, 14)); // NOI18N
        importTargetTitleLabelJLabel.setText(bundle.getString("Sketch to import :")); // NOI18N

        getSketchJButton.setFont(new java.awt.Font("Meiryo UI", 0, 14)); // NOI18N
        getSketchJButton.setText(bundle.getString("Get sketch")); // NOI18N
        getSketchJButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                getSketchJButtonActionPerformed(evt);
            }
        });

        importActionSelectJComboBox.setFont(new java.awt.Font("Meiryo UI", 0, 14)); // NOI18N

        importDestinationTitleJLabel.setFont(new java.awt.Font("Meiryo UI", 0, 14)); // NOI18N
        importDestinationTitleJLabel.setText(bundle.getString("Destination :")); // NOI18N

        importJButton.setFont(new java.awt.Font("Meiryo UI", 0, 14)); // NOI18N
        importJButton.setText(bundle.getString("Import")); // NOI18N
        // Import starts disabled because the list is empty until a project list has been fetched.
        importJButton.setEnabled(false);
        importJButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importJButtonActionPerformed(evt);
            }
        });

        cancelJButton.setFont(new java.awt.Font("Meiryo UI", 0, 14)); // NOI18N
        cancelJButton.setText("Cancel");
        cancelJButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelJButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally: the key field is 267 px wide beside Get sketch, the destination combo is
        // 240 px, and the two 100 px buttons align to the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(apiKeyInputTitleJLabel)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(apiKeyInputJTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 267, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(getSketchJButton))
                            .addComponent(importTargetTitleLabelJLabel)
                            .addComponent(jScrollPane1))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(importDestinationTitleJLabel)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(importActionSelectJComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, 240, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(importJButton, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(cancelJButton, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE)))))
                .addContainerGap())
        );
        // Vertically the rows stack top to bottom, and both buttons and Get sketch are fixed at 24
        // px high.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(apiKeyInputTitleJLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(apiKeyInputJTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(getSketchJButton, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(importTargetTitleLabelJLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(importActionSelectJComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(importDestinationTitleJLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(importJButton, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(cancelJButton, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        apiKeyInputTitleJLabel.getAccessibleContext().setAccessibleName("");

        getSketchJButton.getAccessibleContext().setAccessibleName("");

        // Sizes the dialog to the preferred sizes produced by the layout above.
        pack();
    }

    // Example: deleting the last character of the key disables Import even when an entry is
    // selected.
    private void apiKeyInputJTextFieldKeyReleased(java.awt.event.KeyEvent evt) {

        if ((0 <= importFileSelectJList.getSelectedIndex()) && (isNullOrEmpty(apiKeyInputJTextField.getText()) == false)) {
            importJButton.setEnabled(true);
        } else {
            importJButton.setEnabled(false);
        }
    }

    // Stores the key before validating it, so an empty key is saved too; any exception from the
    // store is ignored.
    private void getSketchJButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // ApiKeyを辞書に保存する
        String apiKey = apiKeyInputJTextField.getText();
        try {
            Preferences.table.put(PREFERENCES_KEY_WEB_COMPILER_API_KEY, apiKey);
        } catch (Exception e) {
            // Ignore
        }

        // apiKeyが存在しない場合は処理を終える
        if ((apiKey != null) && (0 < apiKey.length())) {
            // 表示を無効化する
            setDisplayEnable(false);
            // Clearing the list before the thread starts means no stale entry can be selected and
            // imported while the new list is loading.
            importFileSelectJList.setListData(new String[0]);
            // SketchImportThreadを起動して終了
            Thread importThread = new SketchImportThread(SketchImportUtility.CODE_GET_PROJECT_INFO, this, apiKeyInputJTextField.getText(), null);
            importThread.start();
        } else {
            // apiKeyが指定されていない場合
            JOptionPane.showMessageDialog(this, I18n.__("Please enter Api key."), "E001000", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void importFileSelectJListValueChanged(javax.swing.event.ListSelectionEvent evt) {

        if ((0 <= importFileSelectJList.getSelectedIndex()) && (isNullOrEmpty(apiKeyInputJTextField.getText()) == false)) {
            importJButton.setEnabled(true);
        } else {
            importJButton.setEnabled(false);
        }
    }

    private void importJButtonActionPerformed(java.awt.event.ActionEvent evt) {

        // Only the selection is checked here; the key is not re-checked, but Import can only be
        // enabled while the key is non-empty.
        if (0 <= importFileSelectJList.getSelectedIndex()) {
            // 表示を無効化する
            setDisplayEnable(false);

            // SketchImportThreadを起動して終了
            importThread = new SketchImportThread(SketchImportUtility.CODE_GET_IMPORT_FILE, this, apiKeyInputJTextField.getText(), importFileSelectJList.getSelectedValue());
            // The thread splits the selected "/project/file" entry into the project and file names
            // it requests.
            importThread.start();
        }
    }

    private void cancelJButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // A thread already started still calls importCallback on this dialog when it finishes.
        dispose();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            // Picks Nimbus if it is installed; any failure is logged and the default look and feel
            // stays.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(SketchImportDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(SketchImportDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(SketchImportDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(SketchImportDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // A bare JFrame serves as parent, so this launches the dialog on its own without
                // an editor window.
                SketchImportDialog dialog = new SketchImportDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        // Closing the standalone dialog exits the whole JVM.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
}
