package core;

import game.poker.PokerGame;
import javax.microedition.midlet.MIDlet;

/**
 * This is an object that helps to abstract Midlet methods. It
 * basically just passes the control over to the GameEngine class
 * and asks it to pause or resume appropriately.
 *
 * 
 */
public class Tinlet extends MIDlet {
	
	private static GameEngine engine;
	private static boolean started = false;
	
	protected void startApp () {
		// The started flag is static, so a second startApp after a pause resumes the existing
		// engine instead of building a new one.
		synchronized (this) {
			if (!started) {
				started = true;
				engine = PokerGame.createStartScreen();
				engine.start (this);
			} else {
				if (engine != null)
					engine.resume ();
			}
		}
	}

	protected void pauseApp () { 
		// This reads the engine singleton rather than the field. It is null before start and after
		// destroy, hence the check.
		GameEngine engine = GameEngine.getInstance ();
		if (engine != null)
			engine.requestPause (); 
	}

	protected void destroyApp (boolean unconditional) {
		GameEngine engine = GameEngine.getInstance ();
        if (engine != null)
            engine.stop();
        // stop clears the running flag and wakes a paused loop. The loop below polls every 20 ms
        // until the engine thread has run destroy(). Before start or after destroy there is no
        // engine.
        Thread.yield();
        
        // wait for the thread to totally end
        while (engine != null && !engine.isDestroyed()) 
			try { Thread.sleep(20); } catch (Exception e) { }
			
		// clear the engine reference
		Tinlet.engine = null;
		Thread.yield();
	}
}
