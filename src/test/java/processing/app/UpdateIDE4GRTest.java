/*
 * Tests the update check at start and from the Help menu, against a local server that holds a
 * fresh copy of the sample update data for each test. It covers the offer, the download and
 * unpacking, the latest-version message and three error dialogs. Tests set up their case by
 * rewriting ide_version.json or deleting server files, and LibraryDirectory points at a temporary
 * Library.
 */
package processing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static processing.app.Dialogs.answer;
import static processing.app.Dialogs.press;
import static processing.app.Dialogs.waitFor;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import toolcloud.ToolCloudServer;

/**
 * Jobs 1 and 5: the update check at start and from the Help menu, against the stand-in update server.
 */
public class UpdateIDE4GRTest {

	/**
	 * A new folder for each test, so changes to the data don't carry into the next one.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static Base base;
	HttpServer server;
	File data;
	File library;

	@BeforeClass
	public static void startIDE() {
		// Started before the proxy is set, so the automatic update check stays silent.
		base = new Base();
	}

	@AfterClass
	public static void closeIDE() {
		base.editor.dispose();
	}

	/** Serves a copy of the sample data, offering version 1.10, and gives the IDE a Library with Caches. */
	@Before
	public void startServer() throws Exception {
		data = folder.newFolder("data");
		Path sample = new File("stubs/data").toPath();
		try (Stream<Path> paths = Files.walk(sample.resolve("ide4gr"))) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// Files.walk gives a folder before its contents, and copying a folder makes an
				// empty one, so each file's folder exists before the file is copied. The relative
				// path keeps the ide4gr prefix.
				Files.copy(path, data.toPath().resolve(sample.relativize(path).toString()));
			}
		}
		library = folder.newFolder("Library");
		new File(library, "Caches").mkdir();
		System.setProperty("LibraryDirectory", library.getPath());
		server = ToolCloudServer.start(0, data);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("LibraryDirectory");
		server.stop(0);
	}

	void offer(String versionJson) throws Exception {
		Files.writeString(new File(data, "ide4gr/ide_version.json").toPath(), versionJson);
	}

	static void checkUpdate() {
		press(base.editor.getJMenuBar(), "Check Update");
	}

	@Test
	public void theCheckAtStartAsksWhenANewerVersionIsOffered() throws Exception {
		List<Base> started = new ArrayList<>();
		// Built through invokeLater so the test thread stays free to answer the start check's
		// dialog. The list gets the Base once its constructor returns.
		EventQueue.invokeLater(() -> started.add(new Base()));
		answer("Check Update", "No");
		waitFor(() -> !started.isEmpty());
		started.get(0).editor.dispose();
	}

	@Test
	public void aNewerVersionIsDownloadedAndUnzippedReadyToInstall() throws Exception {
		checkUpdate();
		answer("Check Update", "Yes");
		UpdateIDE4GRDialog dialog = Dialogs.waitForDialog(UpdateIDE4GRDialog.class, "update");
		// canInstall is polled as the sign that the download and unzip have finished.
		waitFor(() -> dialog.canInstall);
		assertEquals("Ready to Install.", dialog.lblMessageLabel.getText());
		assertEquals("Install and Relaunch", dialog.btnCancel.getText());
		File download = new File(UpdateIDE4GR.getDownloadDir());
		assertTrue(new File(download, "update.sh").isFile());
		// Read from the unpacked download, this shows that the folder offered as 1.10 was the one
		// fetched.
		assertEquals("IDE for GR 1.10\n",
				Files.readString(new File(download, "IDE4GR.app/Contents/Java/version.txt").toPath()));
		// Install and Relaunch would end the JVM.
		SwingUtilities.invokeAndWait(dialog::closeDialog);
	}

	@Test
	public void theLatestVersionSaysSo() throws Exception {
		// VERSION is a double, so it prints as 1.0 in the JSON, and that string must count as the
		// current version.
		offer("{\"structure\":[{\"mac\":[{\"ver\":\"" + Base.VERSION + "\"}]}]}");
		checkUpdate();
		assertEquals("Your IDE for GR is the latest version.", answer("Check Update", "OK"));
	}

	@Test
	public void aMissingVersionAFileMissingOnTheServerAndNoCachesAreReported() throws Exception {
		offer("{\"structure\":[{\"mac\":[{}]}]}");
		checkUpdate();
		// With no ver in the offer, E002002 comes without the Yes/No question.
		answer("E002002", "OK");

		offer("{\"structure\":[{\"mac\":[{\"ver\":\"1.10\"}]}]}");
		new File(data, "ide4gr/mac/update.sh").delete();
		checkUpdate();
		answer("Check Update", "Yes");
		// After Yes, the update.sh missing on the server gives E002004.
		answer("E002004", "OK");
		// The next check waits until the folder that getDeleteDir names is gone.
		waitFor(() -> !new File(UpdateIDE4GR.getDeleteDir()).exists());

		// A Library with no Caches folder gives E002005 after Yes.
		System.setProperty("LibraryDirectory", folder.newFolder("NoCaches").getPath());
		checkUpdate();
		answer("Check Update", "Yes");
		answer("E002005", "OK");
	}
}
