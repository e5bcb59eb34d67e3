/*
 * Paints a run-time string in place of the item's text id. While value is null every method falls
 * back to MenuItem. Otherwise getShownText returns the value and paintContent draws it inside the
 * margins, at the chosen alignment and in the item's font style.
 */
package game.poker;

import core.graphics.Canvas2;
import ui.MenuItem;

/**
 * A menu item that shows a text set at run time (a name, a typed line, a lobby) instead of a text
 * id, with its own alignment and margins. The items the game builds are text widgets.
 */
public class TextWidget extends MenuItem {
	private String value;
	private int textAlign;
	private int marginX, marginY;

	/**
	 * Children made by this item are text widgets too.
	 */
	protected MenuItem newChild() {
		return new TextWidget();
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** Alignment of the value inside the item, in the flags of Rect.alignRect. */
	public void setAlign(int align) {
		textAlign = align;
	}

	public void setMargins(int x, int y) {
		marginX = x;
		marginY = y;
	}

	protected String getShownText() {
		return value != null ? value : super.getShownText();
	}

	protected void paintContent(Canvas2 g, int x, int y, int w, int h) {
		if (value == null) {
			super.paintContent(g, x, y, w, h);
			return;
		}
		x += marginX;
		y += marginY;
		// The margins shrink both sides, so marginX 4 on a width of 100 leaves 92.
		w -= 2 * marginX;
		h -= 2 * marginY;
		// Rect.alignRect reads left before centre before right, and top before centre before
		// bottom; an axis with no flag is centred here.
		int ax = (textAlign & 4) != 0 ? 4 : (textAlign & 8) != 0 && (textAlign & 1) == 0 ? 8 : 1;
		// Example: align 8 | 32 gives ax 8 and ay 32, so the text anchors at the right and bottom
		// edges of the shrunk box; 8 | 1 centres it horizontally instead.
		int ay = (textAlign & 16) != 0 ? 16 : (textAlign & 2) != 0 ? 2 : (textAlign & 32) != 0 ? 32 : 2;
		if (textAlign == 0) {
			ax = 1;
		}
		// The paint flags are restored afterwards so that the font style does not carry over into
		// later drawing.
		int saved = g.getPaintFlags();
		g.setPaintFlags(getFontStyle());
		g.drawText(value, ax == 4 ? x : ax == 8 ? x + w : x + w / 2, ay == 16 ? y : ay == 32 ? y + h : y + h / 2, ax | ay);
		g.setPaintFlags(saved);
	}
}
