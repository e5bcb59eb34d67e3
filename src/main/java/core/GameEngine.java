package core;

import app.log.Log;
import javax.microedition.midlet.MIDlet;

/**
 * This is the core class of the game related system. It runs the main
 * loop, updates the timers and handles pausing.
 * 
 */
public abstract class GameEngine
		implements Runnable {
	////////////////////////////////////////////////////////////
	private volatile boolean running;
	/** The destroyed. */
	private volatile boolean destroyed;

	/** The frame count. */
	private int frameCount;
	////////////////////////////////////////////////////////////

	/** The instance. */
	private static GameEngine instance;

	/**
	 * Gets the instance of GameEngine. This is implemented with a singleton
	 * approach.
	 * 
	 * @return the instance
	 */
	public static final GameEngine getInstance() { return instance; }

	/** The last sleep millis. */
	private int lastFrameMillis, lastSleepMillis;

	/** The total frame millis. */
	private int totalFrameMillis;

	/** The average frame millis. */
	private int averageFrameMillis;

	/**
	 * The load factor: 1024 divided by the average frame time in milliseconds.
	 */
	private int loadFactor;

	/**
	 * The total elapsed time the game has been paused.
	 * This value must be, during the game, substracted from System.currentTimeInMillis ()
	 */
	private long pausedMillis;
	////////////////////////////////////////////////////////////
	
	/**
	 * The midlet model class that dispatches 
	 * the responsibility to the MIDlet engine.
	 */
	private Tinlet midlet;

	/** Whether the game is paused now or not. */
	private volatile boolean paused;

	/**
	 * Require of the concrete class to setup needed resources to run the game.
	 */
	abstract protected void init ();

	/**
	 * Creates a new game engine.
	 */
	public GameEngine () {
		// The most recently constructed engine becomes the singleton. destroy clears it again.
		instance = this;
	}

	/**
	 * Starts the game.
	 * 
	 * @param midlet Parameter which represents the Midlet object.
	 */
	public final void start (Tinlet midlet) {
		
		// init runs on the caller's thread before the loop thread exists, so tick never runs
		// before init has finished.
		this.midlet = midlet;

		// initialize before create the thread
		init ();

		// start loop
		Thread thread = new Thread (this);
		thread.start ();
	}

	/**
	 * Gets the midlet object.
	 * 
	 * @return The midlet object.
	 */
	public final Tinlet getMidlet () { return midlet; }

	/**
	 * Stops the engine.
	 */
	public final void stop () {
		// stop the loop, and wake it if it waits in a pause, so that it ends and runs destroy
		synchronized (this) {
			running = false;
			notifyAll ();
		}
	}

	/**
	 * Performs every game before tick.
	 */
	protected void beforeTick () { }
	
	/**
	 * Performs every game tick.
	 */
	abstract protected void tick ();

	/**
	 * Destroys the game. Called only from within the loop.
	 */
	protected void destroy () {
		// tell MIDlet we are done!
		destroyed = true;
		if (midlet != null)
			midlet.notifyDestroyed ();

		midlet = null;
		instance = null;
	}

	/**
	 * Runs the main loop until the engine is stopped.
	 */
	public final void run () {

		// set flag that we are running
		running = true;

		// loop if we needed to
		while (running) {

			/////////////////////////////////////////////////		
			// Pause or Resume
			/////////////////////////////////////////////////		
			
			// if we're paused, wait for a resume
			if (paused) {
				// Wall time is used here because this interval is added to pausedMillis. A 3000 ms
				// pause makes getElapsedMillis lag the clock by 3000 more.
				long pauseStart = System.currentTimeMillis ();

				midlet.notifyPaused ();
				// resume and stop change paused and running and call notifyAll under this same
				// lock, so one that came before the wait is seen here. The continue below
				// re-checks paused, so an early wakeup just waits again.
				synchronized (this) {
					try {
						// wait for the thread to be toggled
						if (paused && running)
							wait ();
					} catch (InterruptedException e) {
						// no action
					}	
					// tell midlet that we resumed
					midlet.resumeRequest ();
				}
				
				pausedMillis += System.currentTimeMillis () - pauseStart;
				
				// pause processing is a separate cycle
				continue;
			}
	
			/////////////////////////////////////////////////		
			// get the ticks for the beginning
			/////////////////////////////////////////////////		
			GameEngine engine = this;
			// beforeTick runs before beginAt is read, so its time is not counted in
			// lastFrameMillis. An exception from tick or the timers is logged and stops the loop,
			// which then ends in destroy.
			engine.beforeTick();
			long beginAt = System.currentTimeMillis ();

			/////////////////////////////////////////////////
			// tick the gameengine loop
			/////////////////////////////////////////////////
			try {
				/////////////////////////////////////////////////////////////////
				// update the timers
				/////////////////////////////////////////////////////////////////
				int timer [];
				long timeStamp;
				////////////////////////////////
				timer = engine.timerCounts;
				// Counters step down once per frame. For example 2, 1, 0 and then -1; negative
				// values are left alone. Runs for indices 2, 1, 0.
				for (int iTimer = 3; --iTimer >= 0; ) {
					int timerValue = timer [iTimer];
					if (timerValue > 0)
						// a playing timer. update it!
						timer [iTimer] = timerValue - 1; 
					else if (timerValue == 0)
						// a one-shot timer. stop it!
						timer [iTimer] = timerValue - 1;
				}//for
				////////////////////////////////
				timeStamp = engine.getElapsedMillis ();
				// Timers are checked before tick, so an expiry is visible in the same frame. A
				// deadline of 0 (never set) never expires.
				long [] timers = engine.timerDeadlines;
				for (int iTimer = 3; --iTimer >= 0; ) {
					long timerValue = timers [iTimer];
					if (timerValue > 0 && timeStamp >= timerValue)
						timers [iTimer] = -1;
				}//for {}
////////////////////////////////////////////////////////////////////				

				// if everything works, always go through here
				engine.tick ();

////////////////////////////////////////////////////////////////////				
			} catch (Exception e) {
				// tell us what went wrong
				Log.logException (e);
				
				// shut off!
				engine.running = false;
			}

			
			/////////////////////////////////////////////////		
			
			long frameMs = System.currentTimeMillis ();

			// advance frame number
			engine.frameCount++;

			// how long that tick took?
			engine.lastFrameMillis = (int)Math.abs (frameMs - beginAt);
			engine.totalFrameMillis += engine.lastFrameMillis;
			
			// keep a constant wait time.
			long sleepTime = Math.max (0, 42 - engine.lastFrameMillis);

			// Each frame is held to about 42 ms. A 30 ms tick sleeps 12 ms, and a tick of 42 ms or
			// more only yields.
			if (sleepTime <= 0)
				// we are already loading the CPU, yield to the other threads
				Thread.yield ();
			else {
				try { 
					Thread.sleep (sleepTime);
				} catch (InterruptedException e) { }
			}

			// how long I waited until this frame finished
			engine.lastSleepMillis = (int)(System.currentTimeMillis () - beginAt);
			// This sum includes the sleep, so the average reflects the whole frame, not just the
			// tick.
			engine.averageFrameMillis += engine.lastSleepMillis;
			
			// every 8 cycles, update the average frame millis and the load factor
			if ((engine.frameCount & 7) == 0) {
				// The clamps to 1 keep the division below from dividing by zero. Example: eight
				// frames of 42 ms sum to 336, 336/8 = 42, and 1024/42 = 24.
				engine.averageFrameMillis /= 8;
				engine.totalFrameMillis /= 8;
				if (engine.averageFrameMillis <= 0)
					engine.averageFrameMillis = 1;
				if (engine.totalFrameMillis <= 0)
					engine.totalFrameMillis = 1;
				engine.loadFactor = 1024 / engine.averageFrameMillis;
				// the next eight frames are summed from zero
				engine.averageFrameMillis = engine.totalFrameMillis = 0;
			}
		}//while
		
		// This runs on the loop thread after running turns false. It sets destroyed, which
		// destroyApp is polling for.
		destroy ();
	}


	/**
	 * Gets the time spent by the game.
	 * 
	 * @return A long value representing the time that the game is running.
	 */
	public final long getElapsedMillis () { return System.currentTimeMillis () - pausedMillis; }


	public final void pause () {
		// Only sets the flag. The loop notices at the top of its next iteration.
		synchronized (this) { paused = true; }
	}
	
	/**
	 * Tell from a secondary thread that it is time to pause.
	 * This may get called when an incoming call is received,
	 * from an external thread of midlet.
	 */
	public synchronized void requestPause () {
		paused = true;
	}

	/**
	 * Resume a game engine.
	 */
	public void resume () {
		GameEngine engine = this;
		// The lock must be held for notifyAll. Resuming an engine that is not paused does nothing.
		synchronized (engine) {
			if (engine.paused) {
				engine.paused = false;
				engine.notifyAll ();
			}
		}
	}
	
	/**
	 * Checks if is paused.
	 * 
	 * @return true, if is paused
	 */
	public final boolean isPaused () { return paused; }

	/**
	 * Checks if the main loop is running.
	 * 
	 * @return true, if is running
	 */
	public final boolean isRunning () { return running; }

	/**
	 * Checks if is destroyed.
	 * 
	 * @return true, if is destroyed
	 */
	public final boolean isDestroyed () { return destroyed; }

	/**
	 * Reports the milliseconds the last frame took, including the wait.
	 * 
	 * @return the ticks
	 */
	public final int getLastFrameMillis () { return lastSleepMillis; }

	/**
	 * Gets the load factor.
	 * 
	 * @return the load factor
	 */
	public final int getLoadFactor () { return loadFactor; }

	/**
	 * Gets a count for the frames.
	 * 
	 * @return the frame count
	 */
	public final int getFrameCount () { return frameCount; }

	///////////////////////////////////////////////////	
	
	private int [] timerCounts = new int [3];
	private long [] timerDeadlines = new long [3];

	/**
	 * Sets a timer to expire after the given time.
	 * 
	 * @param id Timer identification.
	 * @param millisecondsForNextTimeOut Milliseconds until the timer expires.
	 */
	public final void setTimer (int id, int millisecondsForNextTimeOut) {
		// id must be 0 to 2. The deadline is in game time, so paused time does not use up the
		// timer.
		timerDeadlines [id] = getElapsedMillis () + millisecondsForNextTimeOut;
	}

	/** 
	 * Gets a value indicating if the timer is expired.
	 * 
	 * @param id Timer identification.	 
	 */
	public final boolean isTimerExpired (int id) {
		// Only the -1 written by the loop counts as expired. A timer that was never set reports
		// false.
		if (timerDeadlines [id] < 0)
			return true;
		else
			return false;
	}
	///////////////////////////////////////////////////

	/**
	 * Creates an instance of the named class.
	 * 
	 * @param className The fully qualified class name.
	 * @return The new object, or null if it could not be created.
	 */
	public static Object createInstance (String className)
	{
		Object object = null;
		try {
			// The class needs a public no-argument constructor. Any failure is logged and null is
			// returned.
			Class classModel = Class.forName (className);
        	object = classModel.newInstance();
		} catch (Exception e) {
			Log.logException (e);
		}
    	
		return object;
	}
}
