/*
 * Reads a URL from the application properties under a given key and hands it to
 * MIDlet.platformRequest. The boolean it returns tells the caller whether to stop the MIDlet now,
 * and every outcome is logged.
 */
package core.platform.launch;

import app.info.AppInfo;
import app.log.Log;
import javax.microedition.midlet.MIDlet;

/**
 * Opens an external link named in the JAD through MIDlet.platformRequest.
 */
public final class AppLauncher {

	private AppLauncher() {
	}

	/**
	 * Reads the URL stored in the JAD under key and hands it to the platform. Returns true when the
	 * platform accepted the request, which tells the caller to stop the MIDlet: a platform that
	 * needs the MIDlet to exit first (platformRequest returns true) only performs the request after
	 * the exit, and one that handles it at once (false) has the browser in front of the game by
	 * then. Returns false when there is no URL or the platform refused it.
	 */
	public static boolean launch(MIDlet midlet, String key) {
		if (midlet == null || key == null) {
			return false;
		}
		String url = AppInfo.readInfoEntry(key);
		if (url == null || url.length() == 0) {
			Log.info("AppLauncher: no URL under " + key);
			return false;
		}
		// Any exception from platformRequest, such as ConnectionNotFoundException for a URL the
		// platform cannot handle, ends in false and never reaches the caller.
		try {
			boolean mustExit = midlet.platformRequest(url);
			Log.info("AppLauncher: requested " + url + (mustExit ? " (exit required)" : ""));
			return true;
		} catch (Exception e) {
			Log.info("AppLauncher: request failed for " + url + ": " + e);
			return false;
		}
	}
}
