package processing.app.syntax;

import javax.swing.JTextArea;

/**
 * The editor's text component: one for each tab of the sketch.
 *
 * エディタのテキスト領域
 */
@SuppressWarnings("serial")
public class JEditTextArea extends JTextArea {
}
