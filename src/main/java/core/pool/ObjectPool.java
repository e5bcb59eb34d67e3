/*
 * Grows a Vector pool on demand so that every index up to the one requested holds an instance from
 * GameEngine.createInstance, then returns the object at that index. Asking again for the same
 * index returns the same object.
 */
package core.pool;

import app.log.Log;
import core.GameEngine;
import java.util.Vector;

/**
 * Grows pools of reusable objects. A pool is a Vector indexed by its owner's stack index (see
 * core.Rect and core.Point): slot i is created once and handed out again on every later obtain
 * at the same depth.
 */
public final class ObjectPool {

	private ObjectPool() {
	}

	/**
	 * Returns the pooled object at index, first filling the pool with new instances of className
	 * (public no-argument constructor) up to that index. A negative index (more releases than
	 * obtains) is logged and gets a fresh unpooled instance.
	 */
	public static Object obtain(Vector pool, int index, String className) {
		if (index < 0) {
			Log.info("ObjectPool: negative index " + index + " for " + className);
			return GameEngine.createInstance(className);
		}
		// Locking the Vector keeps the size check and the appends together, so two threads asking
		// for the same new index cannot both append and shift later slots.
		synchronized (pool) {
			while (pool.size() <= index) {
				pool.addElement(GameEngine.createInstance(className));
			}
			return pool.elementAt(index);
		}
	}
}
