package core;

import app.log.Log;

/**
 * Standard utility classes to extend depending on how scripts are needed by each game.
 * It supports up to 1024 different actions and conditions.
 * 
 */
public abstract class ScriptedEngine extends GameEngine {
	
	public void performAction (int action) 
	{
		// Only the low 10 bits pick the action. The upper bits carry the argument and are ignored
		// here.
		switch (action & 0x03FF) {
			//////////////////////////////////////
			case 0: 
				// NOP
				return;
			//////////////////////////////////////
			case 2:
				// GOTOMENU
				return; 
			default:
				// The full packed value is logged, argument included.
				Log.log ("Unknown action: " + action, 1);
				return;
		}//switch
	}

	public boolean evaluateCondition (int condition) 
	{		
		// For TIMER_EXPIRED, the upper bits are the timer id, which must be 0 to 2 to index the
		// engine timers.
		switch (condition & 0x03FF) {
			//////////////////////////////////////
			case 0:
				// NEVER
				return false;
			//////////////////////////////////////
			case 1:
				// ALWAYS
				return true;
			//////////////////////////////////////
			case 2:
				// TIMER_EXPIRED
				return isTimerExpired (condition >> 10);
		}//switch
		
		Log.log ("Unknown condition: " + (condition & 0x03FF), 1);
		return false;
	}

	////////////////////////////////////////////////////////////
	
	public static int packArgument (int action, int argument) {
		// The action id must stay below 1024, or it spills into the argument bits. Example:
		// packArgument(2, 5) = 2 | 5120 = 5122, which unpacks to id 2 and argument 5.
		return action | (argument << 10);
	}

	////////////////////////////////////////////////////////////
	
	public static int getActionId (int action) {
		return (action & 0x03FF);
	}

	////////////////////////////////////////////////////////////
	
	public static int getArgument (int action) {
		// The shift is arithmetic, so a negative argument comes back negative.
		return (action >> 10);
	}
}
