package core;

import core.pool.ObjectPool;
import java.util.Vector;

/**
 * This is a 2D rectangle class, with integer values.
 */
public class Rect {
	/**
	 * The (x, y) coordinates of the top left corner of the rectangle.
	 */
	public int left, top;

	/**
	 * The (x, y) coordinates of the bottom right corner of the rectangle.
	 */
	public int bottom, right;

	private static final Vector pool = new Vector();
	private static int poolIndex;
	
	/**
	 * Gets a Rectangle from the static pool.
	 * 
	 * @return an object of type Rectangle which is not initialized.
	 */
	public static final Rect obtain() {
		// Same stack rule as Point: every obtain needs one matching recycle, in reverse order. The
		// returned fields are not initialized.
		return (Rect)ObjectPool.obtain(pool, poolIndex++, "core.Rect");
	}

	/**
	 * Gets a Rectangle from the static pool and copies the information from the argument.
	 * 
	 * @param rect The rectangle to copy the information.
	 */
	public static final Rect obtainCopy(Rect rect) {
		Rect newRect = obtain();
		newRect.copyFrom(rect);
		return newRect;
	}

	/**
	 * Frees the Rectangle to the pool.
	 */
	public final static void recycle() {
		// Only decrements the index. It takes no rect, so releasing out of order hands the wrong
		// slot out next.
		poolIndex--;
	}

	/**
	 * Copies the values from the argument. This is a shallow copy.
	 * 
	 * @param rect The parameter which is the source of the new values.
	 */
	public final void copyFrom(Rect rect) { 
		left   = rect.left; 
		top    = rect.top; 
		right  = rect.right;
		bottom = rect.bottom; 
	}
	
	/**
	 * Aligns a given Rectangle to the current one, considering a supplied alignment
	 * parameter.
	 * Horizontal flags: 4 left, 1 center, 8 right.
	 * Vertical flags: 16 top, 2 center, 32 bottom.
	 * 
	 * @param rect The rectangle to align.
	 * @param alignment A flagged parameter to set the align.
	 */
	public final void alignRect(Rect rect, int alignment) {
		// Both x and y start at rect's own corner, so an axis with no flag set keeps its position.
		// When alignment is 0, rect is moved by (0,0). Within an axis, left beats center beats
		// right, and top beats center beats bottom.
		int x = rect.left;
		int y = rect.top;
		
		if (alignment != 0) {
			// align horizontally
			if ((alignment & 4) != 0) { //LEFT_ALIGN
				x = left;
			//////////////////////////////////////////////////
			} else if ((alignment & 1) != 0) { //HCENTER_ALIGN
				// Example: this spans 0..100 and rect is 30 wide, so x = 0 + (70 >> 1) = 35. If
				// rect is wider than this, the shift floors, so a difference of -5 gives -3.
				x = left + (((getWidth() - rect.getWidth()) >> 1));
			//////////////////////////////////////////////////
			} else if ((alignment & 8) != 0) { //RIGHT_ALIGN
				x = right - rect.getWidth();
			/////////////////////////////////
		}
	
		// align vertically
		if ((alignment & 0x10) != 0) { //TOP_ALIGN
			y = top;
		//////////////////////////////////////////////////
		} else if ((alignment & 2) != 0) { //VCENTER_ALIGN
			y = top + (((getHeight() - rect.getHeight()) >> 1));
		//////////////////////////////////////////////////
		} else if ((alignment & 0x20) != 0) { //BOTTOM_ALIGN
			// The final move shifts all four edges by the same amount, so rect keeps its width and
			// height.
			y = bottom - rect.getHeight();
		}
		
	}
		
		// do the move
		rect.move(x - rect.left,y - rect.top);
	}

	/**
	 * Aligns a given Point to the current rectangle, considering a supplied alignment
	 * parameter.
	 * Horizontal flags: 4 left, 1 center, 8 right.
	 * Vertical flags: 16 top, 2 center, 32 bottom.
	 * 
	 * @param pt The point to align.
	 * @param alignment A flagged parameter to set the align.
	 */
	public final void alignPoint(Point pt, int alignment) {
		// Unlike alignRect, the point goes onto the edge itself, so right alignment puts x at
		// right, not at right minus a width.
		int x = pt.x;
		int y = pt.y;
		
		if (alignment != 0) {
			// align horizontally
			if ((alignment & 4) != 0) { //LEFT_ALIGN
				x = left;
			//////////////////////////////////////////////////
			} else if ((alignment & 1) != 0) { //HCENTER_ALIGN
				// Example: left=10, right=31 gives 10 + (21 >> 1) = 20.
				x = left + (((right - left) >> 1));
			//////////////////////////////////////////////////
			} else if ((alignment & 8) != 0) { //RIGHT_ALIGN
				x = right;
			/////////////////////////////////
		}
	
		// align vertically
		if ((alignment & 0x10) != 0) { //TOP_ALIGN
			y = top;
		//////////////////////////////////////////////////
		} else if ((alignment & 2) != 0) { //VCENTER_ALIGN
			y = top + (((bottom - top) >> 1));
		//////////////////////////////////////////////////
		} else if ((alignment & 0x20) != 0) { //BOTTOM_ALIGN
			y = bottom;
		}
		
	}
		
		// do the move
		pt.set(x,y);
	}

	/**
	 * Moves the rectangle by the specified amount.
	 * 
	 * @param dx The shift in pixels for x.
	 * @param dy The shift in pixels for y.
	 */
	public final void move(int dx, int dy) {
		// All four edges shift together, so width and height never change.
		left+= dx; 
		right+= dx; 
		top+= dy; 
		bottom+= dy;
	}

	/**
	 * Moves by supplied point.
	 * @param pt The point which represent the shift.
	 */	
	public final void moveBy(Point pt) { move(pt.x, pt.y); }

	/**
	 * Attribute the specified values to the rect.
	 * @param x The attribute value for left.
	 * @param y The attribute value for top.
	 * @param width The width added to left to give right.
	 * @param height The height added to top to give bottom.
	 */
	public final void set(int x, int y, int width, int height) {
		// A width or height of 0 gives right == left or bottom == top, which isEmpty reports when
		// both hold.
		left = x; 
		top = y; 
		right = x + width; 
		bottom = y + height; 
	}
	
	/**Invalidate all the values of the rectangle.*/
	public final void invalidate() {
		// With all four edges equal, isEmpty is true, so a following union simply copies the other
		// rect.
		left = top = right = bottom = Integer.MIN_VALUE;
	}
	
	/**
	 * Expands the rectangle in all directions by supplied values.
	 * @param dLeft The value to decrease from left.
	 * @param dTop The value to decrease from top.
	 * @param dRight The value to increase from right.
	 * @param dBottom The value to increase from bottom.
	 */
	public final void expand(int dLeft, int dTop, int dRight, int dBottom) {
		// Negative arguments shrink the rect instead, and can leave it inverted.
		left-= dLeft; 
		top-= dTop; 
		right+= dRight; 
		
		bottom += dBottom;
	}

	/**
	 * Clips the rectangle to the specified one.
	 * @param minX The new left.
	 * @param minY The new top.
	 * @param width The rectangle's new width.
	 * @param height The rectangle's new height.	 
	 */
	public final void intersect (int minX, int minY, int width, int height) {
		// This only pulls edges inward. If the two areas do not overlap, left can end up past
		// right, which isEmpty then reports.
		int maxX = minX + width;
		int maxY = minY + height;
		if (left < minX)
			left = minX;
		if (top < minY)
			top = minY;
		if (right > maxX)
			right = maxX;
		if (bottom > maxY)
			bottom = maxY;
	}
	
	/**
	 * Checks whether the specified rectangle lies fully inside this one.
	 * @param clipRect The rectangle to test.
	 * @return true if it is contained.
	 */
	public final boolean contains(Rect clipRect) {
		// Edges are inclusive, so a rect contains an identical rect.
		if (clipRect.left < left)
			return false;
		else if (clipRect.right > right)
			return false;
		else if (clipRect.top < top)
			return false;
		else if (clipRect.bottom > bottom)
			return false;
		else
			return true;
	}
	
	/**
	 * Clips the rectangle to the specified one.
	 * @param r The rectangle to clip to.
	 */
	public final void clipTo (Rect r) {
		// Edges are only pulled inward. A disjoint r leaves this rect inverted.
		if (left < r.left)
			left = r.left;
		if (top < r.top)
			top = r.top;
		if (right > r.right)
			right = r.right;
		if (bottom > r.bottom)
			bottom = r.bottom;
	} 
	
	/**
	 * Checks whether the rectangle overlaps the specified one.
	 * @param minR The other rectangle.
	 * @return true if they overlap.
	 */
	public final boolean intersects (Rect minR) {
		// Touching edges do not count here: a rect whose right equals this left does not overlap.
		if (minR.right <= left) return false;
		if (minR.bottom <= top) return false;
		if (minR.left >= right) return false;
		if (minR.top >= bottom) return false;
		return true;
	}
			
		
	/**
	 * Makes the union of this rect and the specified/other rect.
	 * @param r The other rect to make union with.
	 */
	public final void union(Rect r) {
		// An empty or invalidated rect takes r wholesale. Otherwise each edge only grows outward.
		if (isEmpty()) {
			copyFrom(r);
		} else {
			if (left  > r.left)  left  = r.left;
			if (top   > r.top)   top   = r.top;
			if (right  < r.right)  right  = r.right;
			if (bottom < r.bottom) bottom = r.bottom;
		}
	}
	
	/**
	 * Moves this rectangle inside the specified one when it fits in there,
	 * otherwise clips it to the specified one.
	 * @param that The bounding rectangle.
	 */
	public final void keepWithin (Rect that) {
		if (getWidth() <= that.getWidth() && getHeight() <= that.getHeight()) {
			int dx = 0;
			int dy = 0;
			
			// try to place on left
			if (left < that.left) dx += that.left - left;
			if (top < that.top) dy += that.top - top;
			
			// try to place on right
			if (right > that.right) dx += that.right - right;
			if (bottom > that.bottom) dy += that.bottom - bottom;
			
			// do the move
			move(dx, dy);
		} else
			clipTo(that);
	}
	
	/**
	 * Gets the width of the rectangle.
	 * @return The width of the rectangle: right - left.	 
	 */
	public final int getWidth()         { return (right - left); }

	/**
	 * Gets the height of the rectangle.
	 * @return The height of the rectangle: bottom - top.
	 */
	public final int getHeight()        { return (bottom - top); }

	/**
	 * Gets the horizontal center of the rectangle.
	 */
	public final int getCenterX()       { return (left + (((right - left) / 2))); }
	
	/**
	 * Gets the vertical center of the rectangle.
	 */
	public final int getCenterY()       { return (top + (((bottom - top) / 2))); }
	
	/**
	 * Checks whether the rectangle is inverted or has no area in both directions.
	 */
	public final boolean isEmpty() { return (bottom < top || right < left || (bottom <= top && right <= left)); }

	public String toString() { 
		return new StringBuffer()
		.append("Rect").append('[')
		  .append(left).append(", ")
		  .append(top).append(", ")
		  .append(right).append(", ")
		  .append(bottom).append(']')
	  
		.append('(').append(getWidth())
		  .append(", ").append(getHeight())
		.append(')')
		.toString();
	}
}
