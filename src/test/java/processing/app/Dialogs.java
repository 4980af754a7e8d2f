/*
 * Lets tests drive the Swing UI from the test thread. waitFor polls, waitForDialog and find locate
 * windows and components, press clicks on the event thread, and answer joins them to read and
 * dismiss a message dialog.
 */
package processing.app;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Finds the windows that a job opens and works their controls as a user does.
 */
class Dialogs {

	/** Waits up to 20 seconds for the condition. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks every 100 ms and fails when the 201st check is still false, after 200 sleeps. A
		// condition that is already true returns without sleeping.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 200);
			Thread.sleep(100);
		}
	}

	/** Waits for the showing dialog of the type with the title. */
	static <T extends Dialog> T waitForDialog(Class<T> type, String title) throws InterruptedException {
		List<T> found = new ArrayList<>();
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				// Window.getWindows also lists disposed windows, so isShowing keeps old dialogs
				// with the same title out.
				if (type.isInstance(window) && window.isShowing() && title.equals(((Dialog) window).getTitle())) {
					// List.add returns true, so storing the match also ends the wait, and the list
					// then holds just that one.
					return found.add(type.cast(window));
				}
			}
			return false;
		});
		return found.get(0);
	}

	/** The first component of the type in the container, menus included; a button only with the text when it isn't null. */
	static <T extends Component> T find(Container container, Class<T> type, String text) {
		// A JMenu keeps its items in its popup menu, not among its components, so
		// getMenuComponents is needed to reach them.
		Component[] children = container instanceof JMenu ? ((JMenu) container).getMenuComponents() : container.getComponents();
		for (Component child : children) {
			// A non-null text is read through AbstractButton, so it can only be given for button
			// types.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			T found = child instanceof Container ? find((Container) child, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Presses the button with the text on the event thread, and returns at once: it may open a modal dialog. */
	static void press(Container container, String text) {
		// The method reference looks the button up at once, so a missing button throws a
		// NullPointerException here.
		SwingUtilities.invokeLater(find(container, AbstractButton.class, text)::doClick);
	}

	/** Answers the message dialog with the title by pressing the button, and returns its message. */
	static String answer(String title, String button) throws InterruptedException {
		JDialog dialog = waitForDialog(JDialog.class, title);
		Object message = find(dialog, JOptionPane.class, null).getMessage();
		press(dialog, button);
		// Waiting until the dialog is hidden keeps a following answer from finding this same
		// dialog.
		waitFor(() -> !dialog.isShowing());
		return String.valueOf(message);
	}
}
