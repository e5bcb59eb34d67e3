/*
 * Looks up a trimmed descriptor property through the menu screen from PokerGame.getInstance2,
 * logging the key and returning null without one.
 */
package app.info;

import game.poker.PokerGame;
import app.log.Log;
import app.menu.MenuScreen;

public final class AppInfo {
	public static String readInfoEntry(String key) {
		Log.info("reading JAD/Info.plist entry: " + key);
        
		MenuScreen app = PokerGame.getInstance2();
        
        if (app != null) {
        	return app.readAppProperty(key);
        } else {
        	return null;
        }
    }

}
