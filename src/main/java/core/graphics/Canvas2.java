package core.graphics;

import javax.microedition.lcdui.Graphics;

/**
 * The drawing surface the game paints on. Coordinates are in pixels after the current translation.
 * Anchors are MIDP anchors (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32, BASELINE 64);
 * 0 means TOP|LEFT, a missing axis defaults to LEFT or TOP, and VCENTER is accepted for text too
 * (the middle of the font height). Shapes use the colour from setColor; text uses the colour and
 * font picked by the paint flags (see text.Strings.getFont and getTextColor).
 */
public abstract class Canvas2 {

	/**
	 * Binds the platform graphics of the frame being painted. The translation goes back to (0, 0)
	 * and the clip and save stacks are emptied; colour and paint flags are kept.
	 */
	public abstract void setGraphics(Graphics g);

	/**
	 * Replaces the clip (like MIDP setClip, not an intersection) with the given rectangle.
	 */
	public abstract void setClip(int x, int y, int w, int h);

	/**
	 * Moves the origin by (x, y), like MIDP translate.
	 */
	public abstract void translate(int x, int y);

	/**
	 * Remembers the current clip; the matching popClip puts it back.
	 */
	public abstract void pushClip();

	/**
	 * Restores the clip saved by the last pushClip. Does nothing on an empty stack.
	 */
	public abstract void popClip();

	/**
	 * Remembers translation, clip, colour and paint flags; the matching restore puts them back.
	 */
	public abstract void save();

	/**
	 * Restores the state saved by the last save. Does nothing on an empty stack.
	 */
	public abstract void restore();

	/**
	 * Sets the shape colour as ARGB; the alpha byte is kept for getColor but not drawn.
	 */
	public abstract void setColor(int argb);

	/**
	 * Returns the value last given to setColor.
	 */
	public abstract int getColor();

	/**
	 * Sets the text flags: bit 0 small font, bit 1 bold, bit 2 white text (else near black).
	 */
	public abstract void setPaintFlags(int flags);

	public abstract int getPaintFlags();

	/**
	 * Fills a rectangle in the current colour.
	 */
	public abstract void fillRect(int x, int y, int w, int h);

	/**
	 * Draws image resource id at (x, y) with the anchor. Nothing for a negative id or a missing
	 * image.
	 */
	public abstract void drawImage(int id, int x, int y, int anchor);

	/**
	 * Draws the string textId of the string table with the current paint flags.
	 */
	public abstract void drawSprite(int textId, int x, int y, int anchor);

	/**
	 * Fills a strip (the body of a chip stack) in the current colour.
	 */
	public abstract void drawStrip(int x, int y, int w, int h);

	/**
	 * Draws card rank token index (0 ace .. 12 king) of string 16 in small bold with its top left
	 * at (x, y): set 2 red, otherwise black.
	 */
	public abstract void drawSymbol(int set, int x, int y, int index);

	/**
	 * Draws the frame image id with its top left corner at (x, y).
	 */
	public abstract void drawFrame(int id, int x, int y);

	/**
	 * Draws the lines of string textId broken by lines (lines[0] = n, then n pairs of start and
	 * end offsets): line i at y + i * line height, each line aligned on x by the anchor's
	 * horizontal bits. VCENTER or BOTTOM place the whole block around or above y.
	 */
	public abstract void drawLines(int textId, short[] lines, int x, int y, int anchor);

	/**
	 * Draws a literal string with the current paint flags.
	 */
	public abstract void drawText(String text, int x, int y, int anchor);
}
