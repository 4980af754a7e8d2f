/*
 * Drives the sketch import dialog against a local HTTP server reached through the JVM's proxy
 * settings. It covers listing sketches for a key, importing into the current or a new tab, the
 * error dialogs, the key kept across a restart, and the older ImportSketch form. One Base, one
 * server, the editor's tabs and the settings map are shared by every test.
 */
package processing.app;

import static org.junit.Assert.assertEquals;
import static processing.app.Dialogs.answer;
import static processing.app.Dialogs.find;
import static processing.app.Dialogs.press;
import static processing.app.Dialogs.waitFor;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import toolcloud.ToolCloudServer;

/**
 * Jobs 2 to 4 and 6: the import dialog, opened from the editor and on its own, against the stand-in
 * Web Compiler API.
 */
public class SketchImportTest {

	static final File DATA = new File("stubs/data");
	static final String KEY = "sample-api-key";

	static HttpServer server;
	static Base base;

	@BeforeClass
	public static void start() throws Exception {
		// Started before the proxy is set, so the automatic update check stays silent.
		base = new Base();
		server = ToolCloudServer.start(0, DATA);
		// Java's HTTP connections read these properties, so requests for any host reach the local
		// server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The port is read back from the server because it was started on a free one.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
		base.editor.dispose();
	}

	/** Opens the dialog from the editor's menu. */
	static SketchImportDialog openDialog() throws Exception {
		press(base.editor.getJMenuBar(), "Import sketches...");
		return Dialogs.waitForDialog(SketchImportDialog.class, "Import sketches");
	}

	/** Types the key and presses "Get sketch" once the dialog takes input. */
	static JList<?> getSketch(SketchImportDialog dialog, String key) throws Exception {
		JButton getSketch = find(dialog, JButton.class, "Get sketch");
		// An enabled button is taken as the sign that the dialog is ready for input.
		waitFor(getSketch::isEnabled);
		// The text is set on the event thread, and that finishes before the button is pressed.
		SwingUtilities.invokeAndWait(() -> find(dialog, JTextField.class, null).setText(key));
		press(dialog, "Get sketch");
		// Returned at once, so callers wait for its model to fill.
		return find(dialog, JList.class, null);
	}

	static void close(SketchImportDialog dialog) throws Exception {
		press(dialog, "Cancel");
		waitFor(() -> !dialog.isShowing());
	}

	/** Lists the sketches, picks one and the destination, and imports it. */
	static void importSketch(String item, int destination) throws Exception {
		SketchImportDialog dialog = openDialog();
		JList<?> list = getSketch(dialog, KEY);
		waitFor(() -> list.getModel().getSize() > 0);
		SwingUtilities.invokeAndWait(() -> {
			// Destination 0 is the current tab and 1 a new tab, as the two import tests expect.
			list.setSelectedValue(item, false);
			find(dialog, JComboBox.class, null).setSelectedIndex(destination);
		});
		press(dialog, "Import");
		waitFor(() -> !dialog.isShowing());
	}

	static String sample(String path) throws Exception {
		// For example, blink/blink.cpp is read from stubs/data/api/KEY/blink/blink.cpp.
		return Files.readString(new File(DATA, "api/" + KEY + "/" + path).toPath());
	}

	static String currentText() {
		return base.editor.sketch.getTextArea(base.editor.sketch.tabs.getSelectedIndex()).getText();
	}

	@Test
	public void getSketchListsCAndCppFilesAndTheKeyOutlivesARestart() throws Exception {
		SketchImportDialog dialog = openDialog();
		JList<?> list = getSketch(dialog, KEY);
		waitFor(() -> list.getModel().getSize() > 0);
		// Entries read as /project/file, in sorted order, and only two are listed.
		assertEquals(Arrays.asList("/blink/blink.cpp", "/sensor/light sensor.c"),
				Arrays.asList(list.getModel().getElementAt(0), list.getModel().getElementAt(1)));
		assertEquals(2, list.getModel().getSize());
		close(dialog);

		// Closing the editor saves the preferences; the next start loads them.
		Preferences.PREFERENCES_FILE.delete();
		// The file is deleted first, so only this save can bring the key back. Calling
		// windowClosing directly runs the save listener without closing the frame or reaching
		// EXIT_ON_CLOSE.
		for (WindowListener listener : base.editor.getWindowListeners()) {
			listener.windowClosing(new WindowEvent(base.editor, WindowEvent.WINDOW_CLOSING));
		}
		// Cleared because init merges into the table, so the key has to come from the file.
		Preferences.table.clear();
		Preferences.init();
		dialog = openDialog();
		assertEquals(KEY, find(dialog, JTextField.class, null).getText());
		close(dialog);
	}

	@Test
	public void theDialogOnItsOwnListsTheSketches() throws Exception {
		SketchImportDialog.main(new String[0]);
		SketchImportDialog dialog = Dialogs.waitForDialog(SketchImportDialog.class, "Import sketches");
		JList<?> list = getSketch(dialog, KEY);
		waitFor(() -> list.getModel().getSize() == 2);
		// Closing it would end the JVM.
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	@Test
	public void importIntoTheActiveTabOverwritesIt() throws Exception {
		// Counted first, because earlier tests may have added tabs.
		int tabs = base.editor.sketch.tabs.getTabCount();
		importSketch("/blink/blink.cpp", 0);
		assertEquals(tabs, base.editor.sketch.tabs.getTabCount());
		assertEquals(sample("blink/blink.cpp"), currentText());
	}

	@Test
	public void importIntoANewTabMakesItCurrent() throws Exception {
		importSketch("/sensor/light sensor.c", 1);
		Sketch sketch = base.editor.sketch;
		// The new tab is named after the file alone, without its project folder.
		assertEquals("light sensor.c", sketch.tabs.getTitleAt(sketch.tabs.getSelectedIndex()));
		assertEquals(sample("sensor/light sensor.c"), currentText());
	}

	@Test
	public void aRefusedFetchIsReportedAndLeavesTheActiveTabAsItIs() throws Exception {
		// Marks the current tab, so an unwanted overwrite would show.
		SwingUtilities.invokeAndWait(() -> base.editor.overwriteTextArea("kept"));
		SketchImportDialog dialog = openDialog();
		JList<?> list = getSketch(dialog, KEY);
		waitFor(() -> list.getModel().getSize() > 0);
		// The key is changed after the list came, so the server refuses the file.
		SwingUtilities.invokeAndWait(() -> find(dialog, JTextField.class, null).setText("wrong-key"));
		press(dialog, "Import");
		// The refusal comes as a message dialog that must be dismissed before Cancel can be
		// pressed.
		answer("E001003", "OK");
		close(dialog);
		assertEquals("kept", currentText());
	}

	@Test
	public void aRefusedKeyAndAnEmptyKeyAreReported() throws Exception {
		SketchImportDialog dialog = openDialog();
		// An unknown key gives E001002 and an empty key E001000, with the same import dialog open
		// for both.
		getSketch(dialog, "wrong-key");
		answer("E001002", "OK");
		getSketch(dialog, "");
		answer("E001000", "OK");
		close(dialog);
	}

	/** The earlier form, ImportSketch, fetches its fixed file from a key of its own. */
	@Test
	public void theEarlierFormAddsItsFileAndKeepsTheTabWhenTheFetchFails() throws Exception {
		// Gives the path that the earlier form requests: key YOUR_API_KEY, project test_adzuki,
		// file gr_sketch.cpp.
		File earlierData = new File("target/earlier-form");
		File file = new File(earlierData, "api/YOUR_API_KEY/test_adzuki/gr_sketch.cpp");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "void setup() {}\n");
		HttpServer earlier = ToolCloudServer.start(0, earlierData);
		// Only the port changes, since the host stays 127.0.0.1. finally puts the main server's
		// port back for the other tests.
		System.setProperty("http.proxyPort", String.valueOf(earlier.getAddress().getPort()));
		Sketch sketch = base.editor.sketch;
		ImportSketch dialog = new ImportSketch(base.editor, sketch.getTextArea(0), sketch);
		try {
			// All three clicks run in one event-thread task, so the new tab is expected to exist
			// once invokeAndWait returns.
			SwingUtilities.invokeAndWait(() -> {
				// Index 1 is expected to add a tab at the end, and index 0 to write into tab 0,
				// the area given to the constructor.
				dialog.importComboBox.setSelectedIndex(1);
				find(dialog, JButton.class, "Get list").doClick();
				find(dialog, JButton.class, "OK").doClick();
			});
			int last = sketch.tabs.getTabCount() - 1;
			// The tab is expected as test.cpp, not under the server's file name.
			assertEquals("test.cpp", sketch.tabs.getTitleAt(last));
			assertEquals("void setup() {}\n", sketch.getTextArea(last).getText());

			// A failed fetch leaves the active tab as it is.
			file.delete();
			sketch.getTextArea(0).setText("kept");
			SwingUtilities.invokeAndWait(() -> {
				dialog.importComboBox.setSelectedIndex(0);
				find(dialog, JButton.class, "OK").doClick();
			});
			assertEquals("kept", sketch.getTextArea(0).getText());
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
			earlier.stop(0);
		}
	}
}
