/*
 * Builds a tree of menu nodes whose flags, layout, font, colours and sizes are copied from one row
 * of a types table, and whose template table adds default children recursively as each node is set
 * up. A caller runs update to decide which nodes are enabled, then layout to give bounds top-down,
 * measuring children bottom-up through measureWidth and measureHeight, then paint. Focus moves by
 * collecting every enabled matching node of the whole tree from its root, so keys cross groups
 * freely. Bounds never include scrolling: a group's offsetY is applied only while painting and is
 * clamped to its content height. currentFocus is static and shared by every tree.
 */
package ui;

import app.menu.MenuScreen;
import core.Rect;
import core.ResourceManager;
import core.graphics.Canvas2;
import text.Strings;

import java.util.Vector;

/**
 * A node of the menu tree that MenuScreen builds from its resource tables. Each node has a type,
 * a row of the types table that gives its flags, layout, font, colours and size; a template table
 * adds the children a type always has. Bounds are laid out without scrolling, and a scrolling
 * group adds its offset only when it paints.
 */
public class MenuItem {
	/** Type flags (column 0 of the types table). */
	public static final int FLAG_FILL = 1, FLAG_WRAP = 2, FLAG_SELECTABLE = 8, FLAG_SOFTKEYS = 16,
			FLAG_FOCUSABLE = 32, FLAG_GROUP = 64;

	/** Layouts (column 1): stacked, side by side, rows that wrap, anchored, one child at a time. */
	public static final int LAYOUT_VERTICAL = 0, LAYOUT_HORIZONTAL = 1, LAYOUT_GRID = 2,
			LAYOUT_ANCHORED = 3, LAYOUT_SWITCH = 8, LAYOUT_CAROUSEL = 9;

	/** The item that has the focus; it paints itself highlighted. */
	public static MenuItem currentFocus;

	/**
	 * Used only when column 2 of a type's row is zero, and copied at initItem time, so setDefaults
	 * must run before the tree is built.
	 */
	private static int defaultFont = 6;
	/**
	 * Read at paint time, so a later setDefaults recolours items that are already built.
	 */
	private static int focusColor = 0x90023564;

	private MenuItem parent;
	private Vector children = new Vector();
	/**
	 * -1 means no table, and column() then yields 0 for every column: no flags, a vertical layout
	 * and no size.
	 */
	private int types = -1, templates = -1;
	/**
	 * Copied once from the types table by initItem.
	 */
	private int type, flags, layout, font, color, bgImage, width, height, padding, align, spacing, slot;
	/**
	 * -1 means none; textId wins over labelId and imageId over iconId.
	 */
	private int textId = -1, labelId = -1, imageId = -1, iconId = -1;
	/**
	 * A condition of 1 keeps the item enabled without asking the screen.
	 */
	private int clickAction, enterAction, exitAction, condition = 1;
	private int commandId, intValue, selectIndex = -1, active;
	private int alignment, anchor;
	private boolean enabled = true;
	private final Rect bounds = new Rect();
	/**
	 * After clampScroll, offsetY lies between minus the overflow and 0; a negative value moves
	 * children up.
	 */
	private int offsetX, offsetY;

	/**
	 * Sets the font and the focus colour items use when their type gives none.
	 */
	public static void setDefaults(int font, int focus) {
		defaultFont = font;
		focusColor = focus;
	}

	/** Makes this node an item of the given type (nav items). */
	public void init(int types, int type) {
		// Templates of -1 means no children are added from a template table.
		initItem(types, -1, type);
	}

	/** Makes this node an item of the given type and adds the children its template lists. */
	public void initItem(int types, int templates, int type) {
		this.types = types;
		this.templates = templates;
		this.type = type;
		// types and type must be stored first, because column() reads them.
		flags = column(0);
		layout = column(1);
		// A zero font column falls back to defaultFont.
		font = column(2) != 0 ? column(2) : defaultFont;
		color = column(3);
		bgImage = column(4);
		width = column(5);
		height = column(6);
		padding = column(7);
		align = column(8);
		spacing = column(9);
		slot = column(10);
		// Each template row whose column 0 equals this type adds a child whose type is column 1,
		// text column 2 and image column 3; the child's own initItem expands its template rows in
		// turn, so the whole subtree is built here.
		if (templates >= 0 && ResourceManager.isPresent(templates)) {
			int rows = ResourceManager.getHeight(templates);
			for (int i = 0; i < rows; i++) {
				if (ResourceManager.getValueAt(templates, i, 0) == type) {
					MenuItem child = newChild();
					child.initItem(types, templates, ResourceManager.getValueAt(templates, i, 1));
					// Set after initItem, which never touches textId or imageId, so these values
					// stay.
					child.textId = ResourceManager.getValueAt(templates, i, 2);
					child.imageId = ResourceManager.getValueAt(templates, i, 3);
					addChild(child);
				}
			}
		}
	}

	/** MenuScreen's name for initItem: the screen container and its items. */
	public void setup(int types, int templates, int type) {
		initItem(types, templates, type);
	}

	private int column(int col) {
		// With no table, a negative type or a type past the last row, every column reads 0; for
		// example type 5 of a 3-row table.
		if (types < 0 || type < 0 || type >= ResourceManager.getHeight(types)) {
			return 0;
		}
		return ResourceManager.getValueAt(types, type, col);
	}

	/** Children built from templates are of the same class as their parent. */
	protected MenuItem newChild() {
		return new MenuItem();
	}

	/** Adds a child; the soft-key bar of a screen stays its last child. */
	public void addChild(MenuItem child) {
		// MenuScreen adds its nav items even when a side has none.
		if (child != null) {
			int index = children.size();
			// Walks back over trailing soft-key children: with [A, B, S] and S a soft-key bar, a
			// new C lands at index 2, giving [A, B, C, S]; if every child is a soft-key bar it
			// goes first.
			while (index > 0 && (getChild(index - 1).flags & FLAG_SOFTKEYS) != 0) {
				index--;
			}
			insertChild(child, index);
		}
	}

	/** Inserts a child at the given position, or at the end past the last one. */
	public void insertChild(MenuItem child, int index) {
		child.parent = this;
		// An index past the end is clamped to append; a negative one makes Vector throw.
		children.insertElementAt(child, Math.min(index, children.size()));
	}

	public void destroy() {
		// Depth-first, so focus is cleared wherever it lies in the subtree; this node stays in its
		// parent's list.
		for (int i = 0; i < children.size(); i++) {
			getChild(i).destroy();
		}
		children.removeAllElements();
		if (currentFocus == this) {
			currentFocus = null;
		}
		parent = null;
	}

	public MenuItem getParent() { return parent; }
	public MenuItem getChild(int i) { return (MenuItem) children.elementAt(i); }
	public int getChildCount() { return children.size(); }

	public int getActive() { return active; }

	/** The visible child of a carousel, or the child a switch shows. */
	public MenuItem getActiveChild() {
		// active starts at 0, so a fresh switch shows its first child; setActive does no range
		// check, and an out-of-range value yields null here.
		return active >= 0 && active < children.size() ? getChild(active) : null;
	}

	public void setActive(int i) {
		active = i;
	}

	////////////////////////////////////////////////////////////
	// search

	private boolean matches(int mask) {
		// Every bit of mask must be set; a mask of 0 matches any enabled item.
		return enabled && (flags & mask) == mask;
	}

	/** The first enabled descendant, in tree order, whose flags hold every bit of mask. */
	public MenuItem findByFlags(int mask) {
		for (int i = 0; i < children.size(); i++) {
			MenuItem child = getChild(i);
			// A disabled child is skipped with its whole subtree; this node itself is never
			// tested.
			if (!child.enabled) {
				continue;
			}
			if (child.matches(mask)) {
				return child;
			}
			MenuItem found = child.findByFlags(mask);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public MenuItem findBySelectIndex(int index) {
		return find(0, index);
	}

	/** The first descendant of the given type. */
	public MenuItem findChildById(int id) {
		return find(1, id);
	}

	/** The first descendant with the given layout. */
	public MenuItem findGroup(int group) {
		return find(2, group);
	}

	/** The first descendant, in tree order, whose select index (0), type (1) or layout (2) is value. */
	private MenuItem find(int field, int value) {
		for (int i = 0; i < children.size(); i++) {
			MenuItem child = getChild(i);
			// Any field other than 0 or 1 compares the layout.
			int v = field == 0 ? child.selectIndex : field == 1 ? child.type : child.layout;
			// A matching child is returned without searching below it; otherwise its subtree is
			// searched before later siblings.
			MenuItem found = v == value ? child : child.find(field, value);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private MenuItem getRoot() {
		MenuItem root = this;
		while (root.parent != null) {
			root = root.parent;
		}
		return root;
	}

	/**
	 * Pre-order, pruning disabled subtrees, so items come in the same order findByFlags visits
	 * them.
	 */
	private void collect(Vector out, int mask) {
		for (int i = 0; i < children.size(); i++) {
			MenuItem child = getChild(i);
			if (child.enabled) {
				if (child.matches(mask)) {
					out.addElement(child);
				}
				child.collect(out, mask);
			}
		}
	}

	/**
	 * The next matching item of the whole tree in tree order; past the last it wraps to the first.
	 */
	public MenuItem findNext(int mask) {
		return step(mask, 1);
	}

	public MenuItem findPrevious(int mask) {
		return step(mask, -1);
	}

	private MenuItem step(int mask, int dir) {
		Vector all = new Vector();
		getRoot().collect(all, mask);
		int n = all.size();
		if (n == 0) {
			return null;
		}
		int index = all.indexOf(this);
		// If this item is not in the list (disabled or not matching), the first match is returned
		// in either direction; otherwise the index wraps, e.g. with n = 4 and this at 0, a step of
		// -1 gives (0 - 1 + 4) % 4 = 3, the last.
		return (MenuItem) all.elementAt(index < 0 ? 0 : (index + dir + n) % n);
	}

	/** In a grid, the matching item of the row above nearest in x; none above the first row. */
	public MenuItem findAbove(int mask) {
		return findRow(mask, -1);
	}

	public MenuItem findBelow(int mask) {
		return findRow(mask, 1);
	}

	private MenuItem findRow(int mask, int dir) {
		Vector all = new Vector();
		getRoot().collect(all, mask);
		MenuItem best = null;
		int bestDy = 0, bestDx = 0;
		for (int i = 0; i < all.size(); i++) {
			MenuItem item = (MenuItem) all.elementAt(i);
			// dy is positive only for items strictly above (dir -1) or below (dir 1); items of the
			// same row have dy 0 and are never chosen.
			int dy = (item.bounds.top - bounds.top) * dir;
			int dx = Math.abs(item.bounds.getCenterX() - bounds.getCenterX());
			// Nearest row first, then nearest centre. With this at top 40 and centre 50, items at
			// top 20 with centres 10 and 60 give dx 40 and 10, so the second wins; exact ties keep
			// the earlier one in tree order. Unscrolled bounds are used.
			if (dy > 0 && (best == null || dy < bestDy || (dy == bestDy && dx < bestDx))) {
				best = item;
				bestDy = dy;
				bestDx = dx;
			}
		}
		return best;
	}

	////////////////////////////////////////////////////////////
	// scrolling (groups)

	private int contentHeight() {
		// Starts at the padded top, so a group with no enabled children measures 2 * padding.
		int bottom = bounds.top + padding;
		for (int i = 0; i < children.size(); i++) {
			MenuItem child = getChild(i);
			if (child.enabled) {
				bottom = Math.max(bottom, child.bounds.bottom);
			}
		}
		// Uses child bounds from the last layout; e.g. top 100, padding 4 and child bottoms 150
		// and 180 give 180 + 4 - 100 = 84.
		return bottom + padding - bounds.top;
	}

	private void clampScroll() {
		// With content 84 and a height of 60, max is 24 and offsetY is kept within -24..0; content
		// that fits allows no scrolling.
		int max = Math.max(0, contentHeight() - bounds.getHeight());
		offsetY = Math.max(-max, Math.min(0, offsetY));
	}

	public void scrollBack() {
		// Moves by two lines of this group's font; back raises offsetY toward 0.
		offsetY += Strings.lineHeight(font) * 2;
		clampScroll();
	}

	public void scrollForward() {
		offsetY -= Strings.lineHeight(font) * 2;
		clampScroll();
	}

	/** Scrolls so that the item, one of the descendants, lies inside this group. */
	public void scrollTo(MenuItem item) {
		if (item == null) {
			return;
		}
		int top = bounds.top + padding;
		int bottom = bounds.bottom - padding;
		// Compares the scrolled position with the padded area and moves only as far as needed:
		// area 0..100 with padding 5 and an item at 120..140 gives offsetY = 95 - 140 = -45.
		if (item.bounds.top + offsetY < top) {
			offsetY = top - item.bounds.top;
		} else if (item.bounds.bottom + offsetY > bottom) {
			offsetY = bottom - item.bounds.bottom;
		}
		clampScroll();
	}

	public int getOffsetX() { return offsetX; }
	public int getOffsetY() { return offsetY; }

	////////////////////////////////////////////////////////////
	// conditions and layout

	/**
	 * Evaluates the conditions of this item and its children. True when one of them changed, so
	 * the tree must be laid out again.
	 */
	public boolean update(MenuScreen screen) {
		// Condition 1 is true without calling the screen.
		boolean now = condition == 1 || screen.evaluateCondition(condition);
		boolean changed = now != enabled;
		enabled = now;
		for (int i = 0; i < children.size(); i++) {
			// |= rather than || so every child is updated even once a change is found, including
			// children of a disabled item.
			changed |= getChild(i).update(screen);
		}
		return changed;
	}

	/** The text shown, or null. */
	protected String getShownText() {
		int id = textId >= 0 ? textId : labelId;
		return id >= 0 ? Strings.get(id) : null;
	}

	private int image() {
		return imageId >= 0 ? imageId : iconId;
	}

	private int measureWidth() {
		// A fixed width is returned as it is, with no padding added.
		if (width > 0) {
			return width;
		}
		int w = 0;
		if (children.size() > 0) {
			for (int i = 0; i < children.size(); i++) {
				MenuItem child = getChild(i);
				if (child.enabled) {
					int cw = child.measureWidth();
					// Horizontal layouts add widths with spacing between them; others take the
					// widest. Children 30 and 40 with spacing 2 and padding 3 give 30 + 2 + 40 + 6
					// = 78.
					w = layout == LAYOUT_HORIZONTAL ? w + cw + (w > 0 ? spacing : 0) : Math.max(w, cw);
				}
			}
		} else {
			String text = getShownText();
			if (text != null) {
				w = Strings.getFont(font).stringWidth(text);
			}
			if (image() >= 0 && ResourceManager.isPresent(image())) {
				w = Math.max(w, ResourceManager.getWidth(image()));
			}
		}
		return w + 2 * padding;
	}

	private int measureHeight(int w) {
		if (height > 0) {
			return height;
		}
		int h = 0;
		// A carousel is measured by its own text and image, not by its children.
		if (children.size() > 0 && layout != LAYOUT_CAROUSEL) {
			for (int i = 0; i < children.size(); i++) {
				MenuItem child = getChild(i);
				if (child.enabled) {
					int ch = child.measureHeight(w - 2 * padding);
					h = layout == LAYOUT_VERTICAL ? h + ch + (h > 0 ? spacing : 0) : Math.max(h, ch);
				}
			}
		} else {
			String text = getShownText();
			if (text != null) {
				// Only a textId can wrap; a label always takes one line. Lines are broken at the
				// width less padding.
				h = (flags & FLAG_WRAP) != 0 && textId >= 0
						? Strings.totalSize(Strings.loadArray(textId, font, w - 2 * padding), font)
						: Strings.lineHeight(font);
			}
			if (image() >= 0 && ResourceManager.isPresent(image())) {
				h = Math.max(h, ResourceManager.getHeight(image()));
			}
		}
		return h + 2 * padding;
	}

	/** Lays this item out inside rect, then its children by its layout. */
	public void layout(Rect rect, MenuScreen screen) {
		// Bounds are the given rect unchanged; children get rects inside the padding.
		bounds.copyFrom(rect);
		int left = rect.left + padding, top = rect.top + padding;
		int inner = rect.getWidth() - 2 * padding, innerH = rect.getHeight() - 2 * padding;
		int x = left, y = top, rowH = 0, fixed = 0, fills = 0;
		if (layout == LAYOUT_VERTICAL) {
			for (int i = 0; i < children.size(); i++) {
				MenuItem child = getChild(i);
				if (child.enabled) {
					// Pre-pass for the vertical layout: fixed sums the heights of non-fill
					// children plus one spacing per enabled child. Heights 40 and 30, one fill
					// child and spacing 5 give fixed = 85, so with innerH 200 the fill child gets
					// 115.
					if ((child.flags & FLAG_FILL) != 0) {
						fills++;
					} else {
						fixed += child.measureHeight(inner);
					}
					fixed += spacing;
				}
			}
		}
		// One Rect serves every child, which works because layout copies it into the child's
		// bounds.
		Rect r = new Rect();
		for (int i = 0; i < children.size(); i++) {
			MenuItem child = getChild(i);
			if (!child.enabled) {
				continue;
			}
			// A child with no fixed width takes the whole inner width.
			int w = child.width > 0 ? child.width : inner;
			switch (layout) {
				case LAYOUT_HORIZONTAL:
					w = child.measureWidth();
					// Children are not wrapped here and can run past the right edge; each takes
					// the full inner height.
					r.set(x, top, w, innerH);
					x += w + spacing;
					break;
				case LAYOUT_GRID:
					w = child.measureWidth();
					int h = child.measureHeight(w);
					// Wraps only when the row already holds an item, so a child wider than the row
					// still gets a row of its own.
					if (x > left && x + w > left + inner) {
						x = left;
						y += rowH + spacing;
						rowH = 0;
					}
					r.set(x, y, w, h);
					x += w + spacing;
					rowH = Math.max(rowH, h);
					break;
				case LAYOUT_ANCHORED:
					// Every anchored child is placed in the padded area by its own alignment, so
					// anchored children may overlap.
					r.set(0, 0, Math.min(child.measureWidth(), inner), child.measureHeight(inner));
					Rect area = new Rect();
					area.set(left, top, inner, innerH);
					area.alignRect(r, child.alignment);
					break;
				case LAYOUT_SWITCH:
				case LAYOUT_CAROUSEL:
					// Every child gets the whole content area; paint decides which one is shown.
					r.set(left, top, inner, innerH);
					break;
				default:
					// Also used for any unlisted layout. Fill children share what fixed leaves,
					// rounded down; Math.max(1, fills) avoids a division by zero.
					int ch = (child.flags & FLAG_FILL) != 0 ? Math.max(0, (innerH - fixed) / Math.max(1, fills))
							: child.measureHeight(w);
					// Centred horizontally; y keeps growing past the bottom, which a scrolling
					// group handles by clamping and clipping.
					r.set(left + (inner - w) / 2, y, w, ch);
					y += ch + spacing;
			}
			child.layout(r, screen);
		}
		if ((flags & FLAG_GROUP) != 0) {
			// After the children are laid out, because contentHeight reads their new bounds; an
			// offset left over from larger content is pulled back in range.
			clampScroll();
		}
	}

	public Rect getBounds() { return bounds; }

	/** The bounds less the padding. */
	public Rect getContentRect() {
		// A new Rect on each call, so callers may change it.
		Rect r = new Rect();
		r.copyFrom(bounds);
		r.expand(-padding, -padding, -padding, -padding);
		return r;
	}

	/**
	 * Offsets from the item's own corner, not screen positions.
	 */
	public int getInnerX() { return padding; }
	public int getInnerY() { return padding; }
	public int getLayout() { return layout; }
	public int getType() { return type; }

	////////////////////////////////////////////////////////////
	// painting

	public void paint(Canvas2 g) {
		paint(g, 0, 0);
	}

	private void paint(Canvas2 g, int dx, int dy) {
		// A disabled item hides its whole subtree.
		if (!enabled) {
			return;
		}
		int x = bounds.left + dx, y = bounds.top + dy, w = bounds.getWidth(), h = bounds.getHeight();
		// The focus colour replaces the fill only on a selectable item; a colour of 0 draws no
		// fill.
		int fill = currentFocus == this && (flags & FLAG_SELECTABLE) != 0 ? focusColor : color;
		if (fill != 0) {
			g.setColor(fill);
			g.fillRect(x, y, w, h);
		}
		if (bgImage > 0) {
			g.drawImage(bgImage, x, y, 20);
		}
		// Content is drawn before the children, so children paint over it.
		paintContent(g, x + padding, y + padding, w - 2 * padding, h - 2 * padding);
		if (layout == LAYOUT_CAROUSEL) {
			// A carousel draws only its own content; its children are not painted here.
			return;
		}
		boolean group = (flags & FLAG_GROUP) != 0;
		if (group) {
			g.pushClip();
			// Children of a group are clipped to the padded area; the clip is pushed and popped so
			// siblings are not affected.
			g.setClip(x + padding, y + padding, w - 2 * padding, h - 2 * padding);
		}
		for (int i = 0; i < children.size(); i++) {
			if (layout != LAYOUT_SWITCH || i == active) {
				// Offsets accumulate through dx and dy, so nested groups scroll together.
				getChild(i).paint(g, dx + (group ? offsetX : 0), dy + (group ? offsetY : 0));
			}
		}
		if (group) {
			g.popClip();
		}
	}

	/** Draws the image and the text inside the given content area. */
	protected void paintContent(Canvas2 g, int x, int y, int w, int h) {
		int img = image();
		if (img >= 0 && ResourceManager.isPresent(img)) {
			// The image is centred in the content area.
			g.drawImage(img, x + w / 2, y + h / 2, 3);
		}
		String text = getShownText();
		if (text == null) {
			return;
		}
		// The paint flags are restored afterward so this item's font does not carry over to later
		// items.
		int saved = g.getPaintFlags();
		g.setPaintFlags(font);
		if ((flags & FLAG_WRAP) != 0 && textId >= 0) {
			short[] lines = Strings.loadArray(textId, font, w);
			g.drawLines(textId, lines, x + w / 2, y, 17);
		} else {
			// align wins over anchor, and 3 is used when both are 0.
			int a = align != 0 ? align : anchor != 0 ? anchor : 3;
			// Bits 4 and 8 place x at the left or right edge and bits 16 and 32 place y at the top
			// or bottom; any other value centres. For a = 20, tx = x and ty = y.
			int tx = (a & 4) != 0 ? x : (a & 8) != 0 ? x + w : x + w / 2;
			int ty = (a & 16) != 0 ? y : (a & 32) != 0 ? y + h : y + h / 2;
			g.drawText(text, tx, ty, a);
		}
		g.setPaintFlags(saved);
	}

	////////////////////////////////////////////////////////////
	// properties

	public int getAlignment() { return alignment; }
	public void setAlignment(int a) { alignment = a; }
	public void setAnchor(int a) { anchor = a; }
	public int getClickAction() { return clickAction; }
	public void setClickAction(int a) { clickAction = a; }
	public int getEnterAction() { return enterAction; }
	public void setEnterAction(int a) { enterAction = a; }
	public int getExitAction() { return exitAction; }
	public void setExitAction(int a) { exitAction = a; }
	public void setCondition(int c) { condition = c; }

	/** The command the item carries (run by command 62 on the focused item). */
	public void setStyle(int s) { commandId = s; }
	public int getCommandId() { return commandId; }

	public void setColor(int c) { color = c; }
	public int getFontStyle() { return font; }
	public void setIcon(int id) { iconId = id; }
	public void setImage(int id) { imageId = id; }
	public void setLabel(int id) { labelId = id; }
	public void setText(int id) { textId = id; }
	public int getTextId() { return textId; }
	public boolean isEnabled() { return enabled; }
	public boolean isSelectable() { return (flags & FLAG_SELECTABLE) != 0; }

	public void setFocusable(boolean f) {
		// Both bits are set or cleared together, so an unfocusable item stops matching either
		// mask.
		flags = f ? flags | FLAG_SELECTABLE | FLAG_FOCUSABLE : flags & ~(FLAG_SELECTABLE | FLAG_FOCUSABLE);
	}

	/**
	 * -1 means the item has no select index.
	 */
	public boolean hasSelectIndex() { return selectIndex >= 0; }
	public int getSelectIndex() { return selectIndex; }
	public void setSelectIndex(int i) { selectIndex = i; }

	/** The number an entry carries: an avatar's image, a lobby's index, a language. */
	public int getIntValue() { return intValue; }
	public void setIntValue(int v) { intValue = v; }
}
