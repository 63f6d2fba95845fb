/*
 * Stand-in for the browser page that hosts an applet with the Java plug-in. It starts a
 * DocumentServer on the store folder and shows the applet in a window; the page gives the applet
 * its parameters, document base, images and status bar, and runs the page script functions that
 * the applet calls through JSObject. Each line on standard input, NAME or NAME ARG, is the page
 * script calling the applet's public method NAME. Start:
 *   java --limit-modules java.se,jdk.httpserver -cp target/classes Browser STORE APPLET [name=value ...]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

import netscape.javascript.JSObject;

public class Browser extends JSObject implements AppletStub, AppletContext {

	final DocumentServer server;
	final JFrame frame = new JFrame();
	/** What the page printed: its script calls, status bar and documents shown. */
	final List<String> printed = Collections.synchronizedList(new ArrayList<String>());
	Applet applet;
	private String appletName;
	private Map<String, String> parameters;

	public static void main(String[] args) throws Exception {
		Browser page = open(new File(args[0]), args[1], parameters(Arrays.copyOfRange(args, 2, args.length)));
		Thread script = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			try {
				for(String line = in.readLine(); line != null; line = in.readLine()) {
					try {
						if(!line.trim().equals("")) {
							page.script(line.trim());
						}
					} catch(Exception e) {
						System.out.println("script: " + e);
					}
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
		});
		script.setDaemon(true);
		script.start();
	}

	/** The applet's parameters, from name=value pairs. */
	public static Map<String, String> parameters(String... pairs) {
		Map<String, String> parameters = new HashMap<String, String>();
		for(String pair : pairs) {
			int k = pair.indexOf('=');
			parameters.put(pair.substring(0, k), pair.substring(k + 1));
		}
		return parameters;
	}

	/** Starts the server on the store, seeded with the directory parameter, and shows the applet. */
	public static Browser open(File store, String appletName, Map<String, String> parameters) throws Exception {
		Browser page = new Browser(new DocumentServer(store, parameters.get("directory")));
		EventQueue.invokeAndWait(() -> page.show(appletName, parameters));
		return page;
	}

	private Browser(DocumentServer server) {
		this.server = server;
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				applet.stop();
				applet.destroy();
				Browser.this.server.stop();
			}
		});
	}

	/** Puts a new instance of the applet in the window in place of the current one, and starts it. */
	private void show(String name, Map<String, String> parameters) {
		if(applet != null) {
			applet.stop();
			applet.destroy();
			frame.getContentPane().remove(applet);
		}
		appletName = name;
		this.parameters = parameters;
		try {
			applet = (Applet) Class.forName(name).getDeclaredConstructor().newInstance();
		} catch(ReflectiveOperationException e) {
			throw new IllegalArgumentException("no applet " + name, e);
		}
		applet.setStub(this);
		applet.setPreferredSize(new Dimension(600, 360));
		frame.setTitle(name);
		frame.getContentPane().add(applet);
		frame.pack();
		frame.setVisible(true);
		applet.init();
		applet.start();
		frame.validate();
	}

	/** The page script calling the applet: NAME, or NAME ARG with ARG as one String. */
	public Object script(String line) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		EventQueue.invokeAndWait(() -> {
			int k = line.indexOf(' ');
			try {
				if(k < 0) {
					result[0] = applet.getClass().getMethod(line).invoke(applet);
				}else{
					result[0] = applet.getClass().getMethod(line.substring(0, k), String.class)
							.invoke(applet, line.substring(k + 1));
				}
			} catch(Exception e) {
				failure[0] = e;
			}
		});
		if(failure[0] != null) {
			throw failure[0];
		}
		if(result[0] != null) {
			System.out.println(line + " = " + result[0]);
		}
		return result[0];
	}

	private void print(String line) {
		System.out.println(line);
		printed.add(line);
	}

	// The page's script functions, which the applets reach through JSObject.getWindow(this).

	public Object eval(String script) {
		return call(script.substring(0, script.indexOf('(')), new Object[0]);
	}

	public Object call(String name, Object[] args) {
		String list = Arrays.toString(args);
		print("page: " + name + "(" + list.substring(1, list.length() - 1) + ")");
		if(name.equals("closeWindow")) {
			frame.dispose();
		}else if(name.equals("reload")) {
			show(appletName, parameters);
		}else if(name.equals("doCheckin")) {
			Map<String, String> checkIn = new HashMap<String, String>();
			checkIn.put("filename", parameters.get("filename"));
			checkIn.put("fileId", parameters.get("fileId"));
			checkIn.put("comment", (String) args[0]);
			checkIn.put("keepCheckOut", (String) args[1]);
			checkIn.put("removeLocalCopy", (String) args[2]);
			show("FileCheckingIn", checkIn);
		}
		return null;
	}

	// AppletStub

	public boolean isActive() {
		// This is always true, even after stop, whereas a plug-in makes it false just before stop
		// is called.
		return true;
	}

	public URL getDocumentBase() {
		try {
			return new URL(server.servlet() + "?applet=" + appletName);
		} catch(MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public URL getCodeBase() {
		return getDocumentBase();
	}

	/** The directory is always the working folder that the server holds. */
	public String getParameter(String name) {
		return name.equals("directory") ? server.folder : parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	// AppletContext

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().createImage(url);
	}

	public void showDocument(URL url) {
		// The URL is only printed; a browser would load it.
		print("show: " + url);
	}

	public void showDocument(URL url, String target) {
		// The target frame is ignored.
		showDocument(url);
	}

	public void showStatus(String status) {
		print("status: " + status);
	}

	public AudioClip getAudioClip(URL url) {
		// This returns null, where a browser returns a playable clip.
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		// This returns null, where a browser enumerates the applets on the page, the caller among
		// them.
		return null;
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return null;
	}
}
