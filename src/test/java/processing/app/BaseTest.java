/*
 * Checks that overwriteTextArea writes only into the selected tab. A second tab is added, selected
 * and filled, and the first tab must stay empty.
 */
package processing.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The start: the Base's editor and its sketch tabs.
 */
public class BaseTest {

	@Test
	public void overwriteTextAreaFillsTheNewCurrentTab() {
		// No proxy is set, so the automatic update check cannot reach the server and stays silent.
		Base base = new Base();
		Sketch sketch = base.editor.sketch;
		sketch.handleNewTab("gr_sketch.cpp");
		sketch.setCurrentCode("gr_sketch.cpp");
		base.editor.overwriteTextArea("void setup() {}");

		assertEquals("gr_sketch.cpp", sketch.tabs.getTitleAt(1));
		assertEquals("void setup() {}", sketch.getTextArea(1).getText());
		assertEquals("", sketch.getTextArea(0).getText());
		// dispose fires no window-closing event, so neither the settings save nor EXIT_ON_CLOSE
		// runs.
		base.editor.dispose();
	}
}
