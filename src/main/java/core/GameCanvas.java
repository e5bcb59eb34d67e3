package core;

import app.log.Log;
import core.canvas.midp20.CanvasMIDP20;
import core.graphics.Canvas2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import sound.mmapi.Sound;

/**
 * Base for the game screen: keeps a sound player, the platform canvas and a polled key state that
 * is advanced once per tick.
 */
public abstract class GameCanvas extends ScriptedEngine {

    /* logical output size */
    private int              logicalWidth, logicalHeight;
    /* current output size */
    private int              screenWidth, screenHeight;
    /**
     * Key masks from keyReleased; they leave heldKeys at the next tick, not at once.
     */
    private int              releasedKeys;
    private int              heldKeys;   //keys that are currently pressed
    /**
     * Snapshot of heldKeys taken at the start of each tick; the isActionHeld and consume* checks
     * read this, not heldKeys.
     */
    private int              pressedKeys;
    /**
     * Masks from queueKey, repeat-limited special keys and performAction; they stay set until
     * taken or consumed, independent of ticks.
     */
    private int              queuedKeys;
    private Canvas           canvas;
    private Graphics         graphics;
    private Canvas2          gameGraphics;
    private int              lastKeyTime = 0;
    private int              keyCount;
    private boolean          paintEnabled = true;
    /**
     * A pending width of 0 means no size change is waiting.
     */
    private int              pendingWidth, pendingHeight;
    private int              cheatFlags;

    /**
     * Stays negative unless set elsewhere, and then cheatTable is never loaded.
     */
    private int              cheatTableIndex = -1;
    private int[]            cheatTable;

    private Sound            sound;

    private static GameCanvas instance;

    /* is called at the end of init, after the canvas has been created */
    protected abstract void onStart();


    /* called every update */
    protected abstract void onUpdate();

    /* called for every frame */
    protected abstract void paint( Canvas2 g );

    protected void onScreenSizeChanged( int w, int h ) {
        Log.info( "screenSizeChanged: (ignored)  " + w + " " + h );
    }


    protected GameCanvas() {

        // Only the first instance is kept; later ones are only logged.
        if ( instance != null ) {
            Log.info( "More than one GCanvas instance created!" );
        } else {
            instance = this;
        }

        // May be null; every sound call below checks for that.
        sound = (Sound) createInstance("sound.mmapi.Sound");

        if ( sound == null ) {
            Log.log( "Requested sound implementation not implemented!", 0 );
        }
    }


    protected void destroy() {
        if ( sound != null ) {
            sound.release();
        }

        super.destroy();
    }


    public final void resetSound( int id ) {
        if ( sound != null )
            sound.reset( id );
    }

    public void playSound( int id ) {
        if ( sound != null )
            sound.play( id );
    } 

    
    public final void stopSound() {
        if ( sound != null )
            sound.stop();
    }
    
    public final void stopSoundId( int id ) {
        if ( sound != null )
            sound.stop( id );
    }

    public void setSoundEnabled( boolean enabled ) {
        if ( sound != null )
            sound.setMute( !enabled );
    }

    public final void resumeSound() {
        if ( sound != null )
            sound.resume();
    }


    /**
     * Only recorded here; tick applies it before onUpdate, so the size never changes during an
     * update.
     */
    public final void sizeChanged( int w, int h ) {
        Log.info( "sizeChanged:  " + w + " " + h );

        // cached value until next update
        pendingWidth = w;
        pendingHeight = h;
    }


    /**
     * Orientations 1 and 3 swap the logical size, for example 240x320 becomes 320x240; 0 and 2
     * keep it.
     */
    protected final void setOrientation( int orientation ) {
        int w = logicalWidth, h = logicalHeight;

        switch( orientation ) {
            case 1:
            case 3:
                // swap width/height
                w = logicalHeight;
                // Falls through so the swapped size reaches setScreenSize.
                h = logicalWidth;  // no break! fall through

            case 0:
            case 2:
                setScreenSize( w, h );
                break;
        
            default:
                Log.log("Illegal screen orientation!", 0 );
        }
    }


    protected final void init() {
        canvas = (Canvas) createInstance("core.canvas.midp20.CanvasMIDP20");

        ((CanvasMIDP20) canvas).setGameCanvas(this);
        Display.getDisplay( getMidlet() ).setCurrent( canvas );

        gameGraphics = (Canvas2) createInstance("core.graphics.MIDP20Graphics");
        if ( graphics != null ) {
            gameGraphics.setGraphics( graphics );
        }

        if ( canvas == null )
            Log.log( "NO CANVAS CONFIGURED!", 0 );

        // Applied before onStart, so a size reported before init is already visible to onStart.
        applySizeChange();
        onStart();
    }



    /**
     * ResourceManager and onScreenSizeChanged are told only when the size really differs.
     */
    private final void setScreenSize( int w, int h ) {
        boolean changed = ( w != screenWidth || h != screenHeight );
        screenWidth = w;
        screenHeight = h;

        if ( changed ) {
            ResourceManager.setOrigin( screenWidth, screenHeight );
            onScreenSizeChanged( screenWidth, screenHeight );
        }
    }


    public final int getScreenWidth() {
        return screenWidth;
    }

    public final int getScreenHeight() {
        return screenHeight;
    }


    public final void clearKeys() {
        queuedKeys = releasedKeys = heldKeys = pressedKeys = 0;
    }

    public final int takeQueuedKeys() {
        int mask = queuedKeys;
        queuedKeys = 0;
        return mask;
    }

    public final boolean consumeQueuedKey( int keyMask ) {
        if ( ( queuedKeys & keyMask ) != 0 ) {
            queuedKeys &= ~keyMask;
            return true;
        }

        return false;
    }


    /**
     * Throwables are logged here so none of them reach the platform's paint callback.
     */
    public final void paintFrame( Graphics canvasGraphics ) {
        try {
            if ( paintEnabled && isRunning() ) {
                graphics = canvasGraphics;
                gameGraphics.setGraphics( graphics );
                Canvas2 g = gameGraphics;

                try {
                    // Clip is reset to the full screen every frame, so a clip left by the last
                    // paint does not carry over.
                    g.setClip( 0, 0, screenWidth, screenHeight );
                    g.translate( 0, 0 );
                }
                catch( Exception e ) {
                    Log.logException( e );
                }

                paint(g);
            }
        }
        catch( Throwable t ) {
            Log.logException( t );
        }
    }



    /**
     * The key state is advanced before onUpdate. A key pressed and released within one frame still
     * shows in pressedKeys for exactly one tick.
     */
    protected final void tick() {
        if ( sound != null ) {
            sound.update();
        }

        // Get current state of pressed keys.
        pressedKeys = heldKeys;

        // Filter out released keys.
        heldKeys &= ~releasedKeys;
        // Cleared after the held mask has been reduced, so each release is applied once.
        releasedKeys = 0;

        // Handle size changes before calling to update
        applySizeChange();

        if ( isRunning() ) {
            try {
                // Update the state of the game.
                onUpdate();
            }
            catch( Throwable t ) {
                Log.logException( t );
            }

            // Request to repaint the game-cavas.
            canvas.repaint();

            // paint immediately
            canvas.serviceRepaints();
        }
    }

    
    private final void applySizeChange() {

        // Ensure to handle pending size changes before update.
        // Check for pending size changes.
        if ( pendingWidth != 0 ) {
            logicalWidth = pendingWidth;
            logicalHeight = pendingHeight;

            pendingWidth = 0;
            pendingHeight = 0;

            setScreenSize( logicalWidth, logicalHeight );
        }
    }


    // Handle key-pressed events.
    public void keyPressed( int ev ) {
        Log.info( "keypressed: " + ev );
        keyCount++;
        
        // some special key codes are queued directly, with a repeat limit.
        if ( checkKeyRepeat( ev, -6, 131072 ) ) { }
        else if ( checkKeyRepeat( ev, -7, 262144 ) ) { }
        else if ( checkKeyRepeat( ev, -11, 262144 ) ) { }

        // Keys without a mapping (0) do not change the held state.
        int keyCode = lookupGameAction( ev );
        if ( keyCode != 0 ) {
            // Only register keypress when relevant for our internal use.
            heldKeys |= keyCode;
            // A release earlier in this tick is over: the key is down again.
            releasedKeys &= ~keyCode;
        }
    }


    /**
     * True whenever ev is the given code, even if nothing was queued. lastKeyTime is shared by all
     * three codes: queued at frame 10, ignored at 13, queued again at 14.
     */
    private final boolean checkKeyRepeat( int ev, int key, int action ) {
        if ( ev == key ) {
            // handle key repeat
            int time = getFrameCount();

            // key repeat after more than 3 frames
            if ( ( time - lastKeyTime ) > 3 ) {
                lastKeyTime = time;
                queuedKeys |= action;
            }

            return true;
        }

        return false;
    }


    public final void queueKey( int keyMask ) {
        queuedKeys |= keyMask;
    }

    
    // Handle key-released event.
    public void keyReleased( int code ) {
        Log.info( "keyreleased: " + code );
        keyCount--;

        // Set keystate of released key.
        releasedKeys |= lookupGameAction( code );
    }


    public final boolean isAnyKeyHeld() {
        return ( heldKeys != 0 );
    }

    /**
     * A held key clears all key state, including the queue; otherwise one queued entry is taken.
     */
    public final boolean pollAnyKey() {
        // first check held keys then queued keys
        if ( isAnyKeyHeld() ) {
            clearKeys();
            return true;
        } else if ( takeQueuedKeys() != 0 ) {
            return true;
        }

        return false;
    }


    public final boolean isActionHeld() {
        return ( pressedKeys & 0x410 ) != 0;
    }

    /**
     * Tests this tick's snapshot but clears heldKeys, so a key that is kept down is reported once
     * per press.
     */
    public final boolean consumeHeldKey( int keyMask ) {
        if ( ( pressedKeys & keyMask ) != 0 ) {
            heldKeys &= ~keyMask;
            return true;
        }

        return false;
    }
    

    public final boolean consumeUpKey() {
        if ( ( pressedKeys & 0x81 ) != 0 ) {
            heldKeys &= ~0x81;
            return true;
        }

        return false;
    }


    public final boolean consumeDownKey() {
        if ( ( pressedKeys & 0x2004 ) != 0 ) {
            heldKeys &= ~0x2004;
            return true;
        }

        return false;
    }


    public final boolean consumeLeftKey() {
        if ( ( pressedKeys & 0x208 ) != 0 ) {
            heldKeys &= ~0x208;
            return true;
        }

        return false;
    }


    public final boolean consumeRightKey() {
        if ( ( pressedKeys & 0x802 ) != 0 ) {
            heldKeys &= ~0x802;
            return true;
        }

        return false;
    }



    public final boolean consumeActionKey() {
        if ( isActionHeld() ) {
            heldKeys &= ~0x410;
            return true;
        }

        return false;
    }


    
    /**
     * Records are 3 ints: key, result, flags. A record matches only if its flags hold every bit of
     * mask, so mask 0 accepts any record. Returns 0 if the resource is absent.
     */
    private final int findKeyCode( int keysSetIdx, int key, int mask ) {
        int value = 0;

        if ( ResourceManager.isPresent( keysSetIdx) ) {
            int[] keyDefList = ResourceManager.getInts( keysSetIdx );
            int count = ResourceManager.getHeight( keysSetIdx );
            int lineIdx = 0;

            for( int rec = 0; rec < count; rec++ ) {
                int[] line = keyDefList;

                if ( line[ lineIdx + 0 ] == key ) {
                    if ( ( line[ lineIdx + 2 ] & mask ) == mask ) {
                        value = line[ lineIdx + 1 ];
                        break;
                    }
                }

                lineIdx += 3;
            }

            // second stage of translation - translate system code to game action
            if ( value == 0 ) {
                int gameCode = 0;

                try {
                    // Exceptions are swallowed and leave gameCode 0, which ends the search with 0.
                    gameCode = canvas.getGameAction( key );
                }
                catch( Exception e ) {
                    //is not supported on all platforms
                }

                // translate standard back to ORIGINAL defs to clients behaviour not confused
                switch( gameCode ) {
                    case 1:
                        key = 232644061; //Canvas.UP
                        break;

                    case 2:
                        key = 178956970; //Canvas.LEFT
                        break;

                    case 5:
                        key = 214748364; //Canvas.RIGHT
                        break;

                    case 6:
                        key = 196852667; //Canvas.DOWN
                        break;

                    case 8:
                        key = 250539758; //Canvas.FIRE
                        break;

                    default:
                        key = 0;
                }                

                if ( key != 0 ) {
                    // found proper translation for given code, try again  with new key
                    return findKeyCode( keysSetIdx, key, mask );
                }
            }
        }

        return value;
    }


    private final int lookupGameAction( int key ) {
        // Mask 0: the first record with this key wins, whatever its flags.
        return findKeyCode( 174, key, 0 );
    }


    public void performAction ( int action ) {
        // low 10 bits: action type, the rest: parameter
        int type = action  & 0x3ff;
        int param = action >> 10 ;

        switch( type ) {
            case 3: // enable flag
                // Flags 0 to 31; Java uses only the low 5 bits of the shift count.
                cheatFlags |= 1 << param;
                Log.info( "Cheat " + param + " activated" );
            break;

            case 4: // disable flag
                cheatFlags &= ~( 1 << param );
                Log.info( "Cheat " + param + " deactivated" );
            break;

            case 6: // press key
                // Key actions go through the same held and released path as real keys.
                heldKeys |= param;
                releasedKeys &= ~param;
            break;

            case 7: // release key
                releasedKeys |= param;
            break;

            case 5: // toggle cheat
                int cheatIdx = param ;

                if( cheatTableIndex >= 0 && cheatTable == null && ResourceManager.isPresent( cheatTableIndex ) ) {
                    ResourceManager.getHeight( cheatTableIndex );
                    cheatTable = ResourceManager.getInts( cheatTableIndex );
                }

                // Cheat rows are 8 ints: slot 5 runs on every toggle, slot 6 when switching on,
                // slot 7 when switching off.
                int line = ( cheatIdx << 3 );
                int cheatAction = cheatTable[ line + 5 ];    //executed whenever it has a type

                if (( ( cheatAction & 0x3ff ) !=0 ) ) {
                    Log.info( "Cheat " + cheatIdx + " action " + cheatAction );
                    performAction( cheatAction );
                }

                boolean state = isCheatEnabled( cheatIdx );
                    
                if ( state ) {
                    int offAction = cheatTable[ line + 7 ]; //action when switching off
                    if( ( offAction & 0x3ff ) != 4 ) {
                        //first disable
                        int cheatDisable = ( cheatIdx << 10 ) | 4; 
                        // The flag is set or cleared explicitly unless the row's own action
                        // already does so, so the state always flips.
                        performAction( cheatDisable );
                    }

                    performAction( cheatTable[ line + 7 ] ); //action when switching off

                } else {
                    //not active so switch it on

                    int onAction = cheatTable[ line + 6 ]; //action when switching on

                    if ( ( onAction & 0x3ff ) != 3 ) {
                        //first enable
                        int cheatEnable = ( cheatIdx << 10 ) | 3; 
                        performAction( cheatEnable );
                    }

                    performAction( cheatTable[ line + 6 ] ); //action when switching on
                }

            break;


            default:
                super.performAction( action );
        }
    }

    
    public boolean evaluateCondition( int condition ) {
        int type = condition  & 0x3ff;
        // Same encoding as performAction: low 10 bits type, rest param.
        int param = condition >> 10 ;

        switch( type ) {
            case 3: // flag set
                return isCheatEnabled( param );

            default:
                return super.evaluateCondition( condition );
        }
    }

    private boolean isCheatEnabled( int cheatIdx ) {
        return ( ( cheatFlags & ( 1 << cheatIdx ) ) != 0 );
    }



}
