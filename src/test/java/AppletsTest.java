/*
 * Tests drive four applets through Browser, which hosts each applet in a window and runs a
 * DocumentServer on a temporary store folder. Before each test, storeOneFile seeds that folder
 * with the file for id 7. Each test opens pages through open, which records them so that
 * closeWindows can dispose every frame afterwards. Helpers find components by type or button text
 * in the applet's component tree, and run clicks and mouse events on the AWT event thread.
 * Assertions then check the files on disk, the server's checkedOut, comments and folder, and the
 * lines the page printed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each job run as the browser stand-in hosts the applet, against the document server stand-in. */
public class AppletsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Every Browser opened during the current test. Disposing a frame fires Browser's
	 * windowClosed, which stops and destroys the applet and stops that page's server.
	 */
	private final List<Browser> pages = new ArrayList<Browser>();
	private File store, work;

	/**
	 * TemporaryFolder gives fresh folders for each test, so every test starts with only store/7,
	 * holding "stored bytes", and an empty work folder.
	 */
	@Before
	public void storeOneFile() throws Exception {
		store = tmp.newFolder("store");
		// The name holds a space, and checkInRefusals reaches this folder from the store as "../my
		// work/a.txt".
		work = tmp.newFolder("my work");
		// DocumentServer keeps each file under its id as the name, so fileId=7 finds this file;
		// fileId=8 finds none, and the server answers 404 to GET_LOCK_FILE and 400 to
		// PUT_LOCK_FILE.
		write(new File(store, "7"), "stored bytes");
	}

	@After
	public void closeWindows() throws Exception {
		for(Browser page : pages) {
			EventQueue.invokeAndWait(() -> page.frame.dispose());
		}
	}

	@Test
	public void checkOut() throws Exception {
		// Browser.open hands the directory parameter to the DocumentServer as its folder, and
		// getParameter("directory") always returns server.folder.
		Browser page = open("FileCheckingOut", "directory=" + work, "filename=a.txt", "fileId=7");
		assertEquals("stored bytes", read(new File(work, "a.txt")));
		assertTrue(page.server.checkedOut.contains("7"));
		assertTrue(page.printed.contains("page: success()"));
		assertTrue(labels(page).contains("Check out a.txt to " + work));
		click(page, "Open it!");
		assertTrue(page.printed.contains("page: maximizeWindow()"));
		assertTrue(page.printed.contains("show: file:" + new File(work, "a.txt")));
		click(page, "Close the Window");
		assertTrue(page.printed.contains("page: closeWindow()"));
	}

	@Test
	public void checkOutAsksForTheWorkingFolder() throws Exception {
		// No directory parameter, so the server's folder is null and nothing may be written yet.
		Browser page = open("FileCheckingOut", "filename=a.txt", "fileId=7");
		assertFalse(new File(work, "a.txt").exists());
		find(page.applet, TextField.class).get(0).setText(work.toString());
		// The asserted chain: the folder reaches server.folder, the page reloads the same applet
		// with the same parameters, and its directory is now read from the server, so the file
		// lands in work.
		click(page, "Check Out");
		assertEquals(work.toString(), page.server.folder);
		assertTrue(page.printed.contains("page: reload()"));
		assertEquals("stored bytes", read(new File(work, "a.txt")));
	}

	@Test
	public void checkIn() throws Exception {
		write(new File(work, "a.txt"), "edited bytes");
		// The comment is form-encoded; "a+%26+b" reaches the server and, after its two URLDecoder
		// passes, is stored as "a & b".
		Browser page = open("FileCheckingIn", "directory=" + work, "filename=a.txt", "fileId=7",
				"comment=a+%26+b", "keepCheckOut=true", "removeLocalCopy=true");
		assertEquals("edited bytes", read(new File(store, "7")));
		assertEquals("a & b", page.server.comments.get("7"));
		assertTrue(page.server.checkedOut.contains("7"));
		assertTrue(page.printed.contains("page: success(true)"));
		assertFalse(new File(work, "a.txt").exists());
		assertTrue(labels(page).contains("Check in a.txt from " + work));
	}

	@Test
	public void checkInAsksAgainWhenTheFileIsMissing() throws Exception {
		// a.txt exists only in other, not in the directory given, so the applet asks again for a
		// folder.
		File other = tmp.newFolder("other");
		write(new File(other, "a.txt"), "edited bytes");
		Browser page = open("FileCheckingIn", "directory=" + work, "filename=a.txt", "fileId=7",
				"comment=second+try%21", "keepCheckOut=true", "removeLocalCopy=false");
		assertTrue(button(page, "Keep checked out").isSelected());
		assertFalse(button(page, "Remove local copy").isSelected());
		assertEquals("second try!", find(page.applet, JTextArea.class).get(0).getText());
		find(page.applet, TextField.class).get(0).setText(other.toString());
		click(page, "Check In");
		assertEquals(other.toString(), page.server.folder);
		// The comment stays encoded in the call. Browser turns doCheckin into a FileCheckingIn
		// page whose comment, keepCheckOut and removeLocalCopy are these three arguments, and that
		// page takes its directory from the server.
		assertTrue(page.printed.contains("page: doCheckin(second+try%21, true, false)"));
		assertEquals("edited bytes", read(new File(store, "7")));
		assertEquals("second try!", page.server.comments.get("7"));
	}

	@Test
	public void chooseWorkingFolder() throws Exception {
		Browser page = open("ChooseWorkingFolder", "filename=a.txt", "fileId=7");
		click(page, "Undo Check Out");
		assertTrue(page.printed.contains("page: undoCheckout()"));
		// The server refuses an empty folder: no check-in, and the user is told.
		click(page, "Check In");
		// Browser swaps applets only on reload or doCheckin, so a refused folder leaves this page
		// in place.
		assertEquals("ChooseWorkingFolder", page.applet.getClass().getName());
		assertTrue(page.printed.contains("status: The working folder could not be saved!"));
		click(page, "Remove local copy");
		click(page, "Keep checked out");
		// After one click on each box, the check-in arguments must carry keepCheckOut true and
		// removeLocalCopy false.
		assertFalse(button(page, "Remove local copy").isSelected());
		find(page.applet, JTextArea.class).get(0).setText("a & b");
		find(page.applet, TextField.class).get(0).setText(work.toString());
		click(page, "Check In");
		assertEquals(work.toString(), page.server.folder);
		assertTrue(page.printed.contains("page: doCheckin(a+%26+b, true, false)"));
		assertEquals("FileCheckingIn", page.applet.getClass().getName());

		// A second page with only a directory, used to check that Cancel closes the window.
		page = open("ChooseWorkingFolder", "directory=" + work);
		click(page, "Cancel");
		assertTrue(page.printed.contains("page: closeWindow()"));
	}

	@Test
	public void sign() throws Exception {
		Browser page = open("sign");
		// The signature pad is the applet's first child component.
		Component pad = page.applet.getComponent(0);
		mouse(pad, MouseEvent.MOUSE_ENTERED, 0, 0);
		assertTrue(page.printed.contains("status: Draw Signature"));
		// Press at (10,10), one drag event to (40,30) and release there give the asserted text "10
		// 10 10 10 10 10 40 30".
		drag(pad, 10, 10, 40, 30);
		assertEquals("10 10 10 10 10 10 40 30", page.script("signature"));
		page.script("clear");
		assertEquals("", page.script("signature"));

		page = open("sign", "signature=1 2 3 4 3 4 5 6");
		// Polls at most 50 times, 100 ms apart, until the signature parameter has been loaded. The
		// drag that follows must leave it unchanged.
		for(int i = 0; i < 50 && !"1 2 3 4 3 4 5 6".equals(page.script("signature")); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(200);
		drag(page.applet.getComponent(0), 10, 10, 40, 30);
		assertEquals("1 2 3 4 3 4 5 6", page.script("signature"));
	}

	@Test
	public void checkOutRefusals() throws Exception {
		// The error parameter must appear as a label verbatim, markup included.
		assertTrue(labels(open("FileCheckingOut", "directory=" + work, "filename=a.txt", "fileId=7",
				"error=Locked by <b>bob</b>")).contains("Locked by <b>bob</b>"));
		assertTrue(labels(open("FileCheckingOut", "directory=" + work, "filename=a.txt"))
				.contains("Internal Error: The file doesn't exist!"));
		// A name that climbs out of the folder must be refused before any request: nothing is
		// written beside work and nothing is checked out.
		Browser page = open("FileCheckingOut", "directory=" + work, "filename=../x", "fileId=7");
		assertTrue(labels(page).contains("Internal Error: Invalid file name!"));
		assertFalse(new File(work.getParentFile(), "x").exists());
		assertTrue(page.server.checkedOut.isEmpty());
		// No file is stored under id 8, so the server answers 404.
		assertTrue(labels(open("FileCheckingOut", "directory=" + work, "filename=a.txt", "fileId=8"))
				.contains("Check out a.txt failed!"));

		// This page still holds the FileCheckingOut applet for "../x".
		FileCheckingOut applet = (FileCheckingOut) page.applet;
		// A folder ending in "/" is joined as it is, and any other folder gets File.separator; an
		// empty folder gives "".
		assertEquals("/w/a", applet.getFilePath("/w/", "a"));
		assertEquals("/w" + File.separator + "a", applet.getFilePath("/w", "a"));
		assertEquals("", applet.getFilePath("", "a"));
	}

	@Test
	public void checkInRefusals() throws Exception {
		write(new File(work, "a.txt"), "edited bytes");
		assertTrue(labels(open("FileCheckingIn", "directory=" + work, "filename=a.txt", "fileId=7", "comment=c",
				"error=Locked by bob")).contains("Locked by bob"));
		assertTrue(labels(open("FileCheckingIn", "directory=" + work, "filename=a.txt", "comment=c"))
				.contains("Internal Error!"));
		// The file is there, but outside the folder: it is neither sent nor deleted.
		assertTrue(labels(open("FileCheckingIn", "directory=" + store, "filename=../my work/a.txt", "fileId=7",
				"comment=c", "removeLocalCopy=true")).contains("Internal Error!"));
		assertEquals("stored bytes", read(new File(store, "7")));
		assertTrue(new File(work, "a.txt").exists());
		// The server refuses the upload: a failure, and the only local copy is kept.
		Browser page = open("FileCheckingIn", "directory=" + work, "filename=a.txt", "fileId=8", "comment=c",
				"keepCheckOut=false", "removeLocalCopy=true");
		assertTrue(labels(page).contains("Check in a.txt failed!"));
		assertFalse(page.printed.contains("page: success(false)"));
		assertTrue(new File(work, "a.txt").exists());

		// The first page opened in this test, the one with the error parameter, so its applet is a
		// FileCheckingIn.
		FileCheckingIn applet = (FileCheckingIn) pages.get(0).applet;
		// A trailing backslash counts as a separator too, so nothing is added.
		assertEquals("C:\\w\\a", applet.getFilePath("C:\\w\\", "a"));
		assertEquals("/w" + File.separator + "a", applet.getFilePath("/w", "a"));
	}

	private Browser open(String applet, String... parameters) throws Exception {
		Browser page = Browser.open(store, applet, Browser.parameters(parameters));
		pages.add(page);
		return page;
	}

	private static void click(Browser page, String text) throws Exception {
		AbstractButton button = button(page, text);
		// invokeAndWait returns only after doClick and the listeners it runs on the event thread
		// have returned, so the next assertion sees their effects.
		EventQueue.invokeAndWait(() -> button.doClick());
	}

	/**
	 * Returns the first match in depth-first order; a missing button fails the test with an
	 * AssertionError.
	 */
	private static AbstractButton button(Browser page, String text) {
		for(AbstractButton button : find(page.applet, AbstractButton.class)) {
			if(text.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static List<String> labels(Browser page) {
		List<String> texts = new ArrayList<String>();
		for(JLabel label : find(page.applet, JLabel.class)) {
			texts.add(label.getText());
		}
		return texts;
	}

	/**
	 * Depth-first: a matching container is listed before its own children, which are searched too.
	 */
	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for(Component component : container.getComponents()) {
			if(type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if(component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}

	/**
	 * A single drag event jumps straight to the end point.
	 */
	private static void drag(Component pad, int x1, int y1, int x2, int y2) throws Exception {
		mouse(pad, MouseEvent.MOUSE_PRESSED, x1, y1);
		mouse(pad, MouseEvent.MOUSE_DRAGGED, x2, y2);
		mouse(pad, MouseEvent.MOUSE_RELEASED, x2, y2);
	}

	/**
	 * Sent straight to the component on the event thread, with the left button down and a click
	 * count of 1; x and y are in the component's own coordinates.
	 */
	private static void mouse(Component pad, int id, int x, int y) throws Exception {
		EventQueue.invokeAndWait(() -> pad.dispatchEvent(new MouseEvent(pad, id, System.currentTimeMillis(),
				InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	private static void write(File file, String text) throws Exception {
		// UTF-8 on both sides, so write and read round-trip the same text.
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
