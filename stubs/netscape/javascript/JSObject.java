/*
 * Stand-in for the browser Java plug-in's netscape.javascript.JSObject, which no registry serves:
 * only the members that the applets call. The page's window is the applet context that the
 * browser stand-in (stubs/Browser.java) hands the applet.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	public static JSObject getWindow(Applet applet) {
		// Unlike the plug-in, this casts the applet context, so any other context throws
		// ClassCastException.
		return (JSObject) applet.getAppletContext();
	}

	public abstract Object eval(String script);

	public abstract Object call(String name, Object[] args);
}
