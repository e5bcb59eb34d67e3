package core.graphics;

import core.ResourceManager;
import text.Strings;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas2 over a MIDP 2.0 lcdui Graphics. GameCanvas creates it by name and binds the frame's
 * Graphics with setGraphics before each paint. Every draw call resolves the anchor itself and
 * draws at TOP|LEFT, so VCENTER text, 0 and one-axis anchors never reach the platform.
 */
public class MIDP20Graphics extends Canvas2 {

	private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

	/** Card rank tokens used when string 16 is missing or too short. */
	private static final String DEFAULT_RANKS = "A 2 3 4 5 6 7 8 9 10 J Q K";

	private static final int RANK_STRING = 16;

	private static final int RANK_FLAGS = 3;

	private Graphics g;

	private int color = 0xFF000000;

	private int paintFlags;

	/** Clip stack: 4 ints per entry (x, y, w, h), in untranslated coordinates. */
	private int[] clipStack = new int[4 * 8];
	private int clipDepth;

	/** Save stack: 8 ints per entry (translateX, translateY, clip x, y, w, h, colour, flags). */
	private int[] saveStack = new int[8 * 4];
	private int saveDepth;

	/** Rank tokens parsed from rankSource. */
	private String rankSource;
	private String[] rankTokens;

	public MIDP20Graphics() {
	}

	public void setGraphics(Graphics g) {
		this.g = g;
		if (g != null) {
			g.translate(-g.getTranslateX(), -g.getTranslateY());
		}
		clipDepth = 0;
		saveDepth = 0;
	}

	public void setClip(int x, int y, int w, int h) {
		if (g != null) {
			g.setClip(x, y, w, h);
		}
	}

	public void translate(int x, int y) {
		if (g != null) {
			g.translate(x, y);
		}
	}

	public void pushClip() {
		if (clipDepth * 4 + 4 > clipStack.length) {
			clipStack = grow(clipStack);
		}
		readClip(clipStack, clipDepth * 4);
		clipDepth++;
	}

	public void popClip() {
		if (clipDepth > 0) {
			clipDepth--;
			writeClip(clipStack, clipDepth * 4);
		}
	}

	public void save() {
		if (saveDepth * 8 + 8 > saveStack.length) {
			saveStack = grow(saveStack);
		}
		int at = saveDepth * 8;
		saveStack[at] = g != null ? g.getTranslateX() : 0;
		saveStack[at + 1] = g != null ? g.getTranslateY() : 0;
		readClip(saveStack, at + 2);
		saveStack[at + 6] = color;
		saveStack[at + 7] = paintFlags;
		saveDepth++;
	}

	public void restore() {
		if (saveDepth > 0) {
			saveDepth--;
			int at = saveDepth * 8;
			if (g != null) {
				g.translate(saveStack[at] - g.getTranslateX(), saveStack[at + 1] - g.getTranslateY());
			}
			writeClip(saveStack, at + 2);
			color = saveStack[at + 6];
			paintFlags = saveStack[at + 7];
		}
	}

	public void setColor(int argb) {
		color = argb;
	}

	public int getColor() {
		return color;
	}

	public void setPaintFlags(int flags) {
		paintFlags = flags;
	}

	public int getPaintFlags() {
		return paintFlags;
	}

	public void fillRect(int x, int y, int w, int h) {
		if (g != null && w > 0 && h > 0) {
			g.setColor(color & 0xFFFFFF);
			g.fillRect(x, y, w, h);
		}
	}

	public void drawImage(int id, int x, int y, int anchor) {
		if (g == null) {
			return;
		}
		Image image = loadImage(id);
		if (image != null) {
			g.drawImage(image, alignX(x, image.getWidth(), anchor),
					alignY(y, image.getHeight(), image.getHeight(), anchor), TOP_LEFT);
		}
	}

	public void drawSprite(int textId, int x, int y, int anchor) {
		drawText(Strings.get(textId), x, y, anchor);
	}

	public void drawStrip(int x, int y, int w, int h) {
		fillRect(x, y, w, h);
	}

	public void drawSymbol(int set, int x, int y, int index) {
		if (g == null) {
			return;
		}
		String token = rankToken(index);
		if (token != null) {
			drawString(token, x, y, TOP_LEFT, Strings.getFont(RANK_FLAGS), set == 2 ? 0xC00000 : 0x000000);
		}
	}

	public void drawFrame(int id, int x, int y) {
		drawImage(id, x, y, TOP_LEFT);
	}

	public void drawLines(int textId, short[] lines, int x, int y, int anchor) {
		String text = Strings.get(textId);
		if (g == null || text == null || lines == null || lines.length == 0) {
			return;
		}
		Font font = Strings.getFont(paintFlags);
		int textColor = Strings.getTextColor(paintFlags);
		int lineHeight = font.getHeight();
		int count = Math.min(lines[0], (lines.length - 1) >> 1);
		if ((anchor & Graphics.TOP) == 0) {
			if ((anchor & Graphics.VCENTER) != 0) {
				y -= (count * lineHeight) >> 1;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= count * lineHeight;
			}
		}
		int hAnchor = (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP;
		int length = text.length();
		for (int i = 0; i < count; i++) {
			int start = Math.max(0, Math.min(length, lines[1 + (i << 1)]));
			int end = Math.max(start, Math.min(length, lines[2 + (i << 1)]));
			if (end > start) {
				drawString(text.substring(start, end), x, y + i * lineHeight, hAnchor, font, textColor);
			}
		}
	}

	public void drawText(String text, int x, int y, int anchor) {
		if (g != null && text != null) {
			drawString(text, x, y, anchor, Strings.getFont(paintFlags), Strings.getTextColor(paintFlags));
		}
	}

	/**
	 * Draws one string; the anchor is resolved here against the string width and font height.
	 */
	private void drawString(String text, int x, int y, int anchor, Font font, int rgb) {
		g.setFont(font);
		g.setColor(rgb);
		g.drawString(text, alignX(x, font.stringWidth(text), anchor),
				alignY(y, font.getHeight(), font.getBaselinePosition(), anchor), TOP_LEFT);
	}

	/**
	 * Left of a box of width w anchored at x: LEFT beats HCENTER beats RIGHT, none means LEFT.
	 */
	private static int alignX(int x, int w, int anchor) {
		if ((anchor & Graphics.LEFT) != 0) {
			return x;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			return x - (w >> 1);
		} else if ((anchor & Graphics.RIGHT) != 0) {
			return x - w;
		}
		return x;
	}

	/**
	 * Top of a box of height h anchored at y: TOP beats VCENTER beats BOTTOM beats BASELINE, none
	 * means TOP.
	 */
	private static int alignY(int y, int h, int baseline, int anchor) {
		if ((anchor & Graphics.TOP) != 0) {
			return y;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			return y - (h >> 1);
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			return y - h;
		} else if ((anchor & Graphics.BASELINE) != 0) {
			return y - baseline;
		}
		return y;
	}

	/**
	 * The image of resource id, or null for a negative id, an absent or non-image resource. An
	 * image not loaded yet (external or in a sub-pack) is loaded by ResourceManager.
	 */
	private static Image loadImage(int id) {
		if (id < 0) {
			return null;
		}
		try {
			if (!ResourceManager.isPresent(id) && ResourceManager.getType(id) != 1) {
				return null;
			}
			return ResourceManager.getImage(id);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private String rankToken(int index) {
		String source = Strings.get(RANK_STRING);
		if (source == null) {
			source = DEFAULT_RANKS;
		}
		if (source != rankSource) {
			rankTokens = splitTokens(source);
			if (rankTokens.length < 13) {
				rankTokens = splitTokens(DEFAULT_RANKS);
			}
			rankSource = source;
		}
		return index >= 0 && index < rankTokens.length ? rankTokens[index] : null;
	}

	private static String[] splitTokens(String text) {
		String[] tokens = new String[13];
		int count = 0;
		int length = text.length();
		int i = 0;
		while (i < length && count < tokens.length) {
			while (i < length && text.charAt(i) <= ' ') {
				i++;
			}
			int start = i;
			while (i < length && text.charAt(i) > ' ') {
				i++;
			}
			if (i > start) {
				tokens[count++] = text.substring(start, i);
			}
		}
		String[] result = new String[count];
		System.arraycopy(tokens, 0, result, 0, count);
		return result;
	}

	/** Stores the current clip at to..to+3 in untranslated coordinates. */
	private void readClip(int[] to, int at) {
		if (g != null) {
			to[at] = g.getClipX() + g.getTranslateX();
			to[at + 1] = g.getClipY() + g.getTranslateY();
			to[at + 2] = g.getClipWidth();
			to[at + 3] = g.getClipHeight();
		} else {
			to[at] = to[at + 1] = to[at + 2] = to[at + 3] = 0;
		}
	}

	private void writeClip(int[] from, int at) {
		if (g != null) {
			g.setClip(from[at] - g.getTranslateX(), from[at + 1] - g.getTranslateY(), from[at + 2], from[at + 3]);
		}
	}

	private static int[] grow(int[] stack) {
		int[] bigger = new int[stack.length << 1];
		System.arraycopy(stack, 0, bigger, 0, stack.length);
		return bigger;
	}
}
