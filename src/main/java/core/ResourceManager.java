/*
 * Loads game resources from pack files on the classpath into per-id slots and serves them as
 * images or numeric tables, and caches small persistent integer arrays in RMS record stores.
 * Startup either steps through /res.bin one record per loadNextStep call or reads pack g0 through
 * loadBasePack. Each record header sets a slot's type and size, and may mark the resource as
 * external (read later from its own file) or as packed (read later with its pack). Every getter
 * first calls ensureLoaded, which can swap whole subpacks in and out. The RMS side keeps loaded
 * and dirty bitmasks per slot, and flushRms writes only changed slots.
 */
package core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import app.log.Log;

/**
 * Loads and caches game resources and RMS data.
 */
public final class ResourceManager {
	/**
	 * Resource types (low 5 bits of the type header):
	 * 1: image
	 * 2: byte[]
	 * 3: short[]
	 * 4: int[]
	 * 8: unsigned byte[]
	 * 10: accepted for any requested type
	 * 12: subpack index
	 * 13: unsigned short[]
	 */
	private static final byte	TYPE_IMAGE			= 0x01;
	private static final byte	TYPE_BYTES			= 0x02;
	private static final byte	TYPE_SHORTS			= 0x03;
	private static final byte	TYPE_INTS			= 0x04;
	private static final byte TYPE_TABLE		= 0x08;
	
	private static final byte TYPE_SUBPACK		= 0x0c;
	private static final byte TYPE_USHORTS		= 0x0d;
	private static final byte TYPE_UNLOADABLE	= 0x0a;

	/**
	 * Header bit for an external resource whose body is read on demand from /r<id>.bin. It sits
	 * above the 5-bit type field, and resourceTypes is short[], so the bit survives when the
	 * header is stored.
	 */
	private static final int FLAG_UNLOADABLE	= 0x80;
	/**
	 * Header bit meaning the body is in the sentinel/back-reference format. readResource clears it
	 * before matching the type, so the type it stores never carries it.
	 */
	private static final byte FLAG_COMPRESSED	= 0x20;
	/**
	 * Header bit for a resource whose body is stored in another pack; the low 5 bits then hold
	 * that pack's id instead of a type.
	 */
	private static final byte FLAG_PACKED		= 0x40;

	/**
	 * RMS status codes.
	 */
	private static final int RMS_OK				= 0;
	private static final int RMS_NOT_FOUND		= 1;
	private static final int RMS_FULL			= 2;
	private static final int RMS_ERROR			= 3;

	
	/**
	 * Id of the subpack now resident, or -1 when none is. Only packs of type TYPE_SUBPACK change
	 * it.
	 */
	private static int currentSubpack = -1;
		
	/**
	 * Per-id dimensions. A pack-index entry stores width 1 and height = id count. An array with
	 * the top bit of its width set stores a 31-bit element count split across both values (see
	 * computeSize).
	 */
	private static short[] widths;

	private static short[] heights;
	
	/**
	 * Per-id header: the low 5 bits are the type (or the pack id when FLAG_PACKED is set), plus
	 * the flag bits.
	 */
	private static short[] resourceTypes;

	/**
	 * Per-id loaded object: an Image, a primitive array, or a short[] list of member ids for a
	 * pack entry; null when not loaded.
	 */
	private static Object[] resourceObjects;

	private static int resourceCount;
	
	/**
	 * First short of /res.bin. loadNextStep also uses it as the total number of records to read.
	 */
	private static int packVersion;
	
	/**
	 * Number of resources loaded so far.
	 */
	private static int loadedCount;
	
	/**
	 * Variables related to load.
	 */
	private static DataInputStream loadStream;
	
	/**
	 * Loading state: chunk index, records in chunk, records read from chunk; and the last RMS status.
	 */
	private static int chunkIndex, chunkRecordCount, chunkRecordsRead, rmsStatus;

	/**
	 * RMS store names and their cached contents.
	 */
	private static String[] rmsNames;
	
	private static byte[][] rmsBytes;
	
	/**
	 * Bit n stands for RMS slot n. Java masks int shift distances to 5 bits, so slot ids 32 and
	 * above share bits with id-32.
	 */
	private static int rmsLoadedMask, rmsDirtyMask;
	
	/**
	 * Checked only by writeRms; reads and deletes still run while set.
	 */
	private static boolean disabled;
		
	/**
	 * Caches the last accessed resource values.
	 */
	private static int lastValueId = -1;

	/**
	 * Type of the array cached for lastValueId, used by getValueAt to pick which of the three
	 * last*Values arrays to index.
	 */
	private static int lastValueType;
	
	/**
	 * Row width of the cached resource.
	 */
	private static int lastValueRowWidth;
	
	// int: type 4
	private static int[] lastIntValues;
	
	// short: type 3 and 13
	private static short[] lastShortValues;
	
	// byte: type 2 and 8
	private static byte[] lastByteValues;
	
	/**
	 * Stored origin coordinates.
	 */
	private static int originX;
	private static int originY;
	
	/**
	 * One-element holder reused by all three decompressors to return varint values without
	 * allocating; it holds only the latest value read.
	 */
	private static int[] varintScratch = new int[1];

	/**
	 * Shorts of the resource chosen by loadTable, read as 7-short records by getTableX and
	 * getTableY; null until loadTable runs.
	 */
	private static short[] tableData;
	private static int tableId = -1;
	
	/**
	 * @return	the value read from the resource package header.
	 */
	public static int getPackVersion() {
		return packVersion;
	}
	
	public static int getLoadedCount() {
		return loadedCount;
	}
	
	public static boolean isLoadReady() {
		// Ready once loadedCount reaches 185, the same record count that loadNextStep expects as
		// the pack version.
		return loadedCount > 0 && loadedCount >= 185;
	}
	
	/**
	 * checkType only logs a mismatch, so a wrong id surfaces as a ClassCastException on the cast,
	 * or as null when decoding failed.
	 */
	public static final Image getImage(int id) {
		ensureLoaded(id);
		checkType(id, TYPE_IMAGE);
		return (Image) get(id);
	}
	
	/**
	 * Catches any Throwable, including OutOfMemoryError, and returns null. readResource then
	 * stores null and leaves width and height at zero.
	 */
	private static final Image decodeImage(byte[] datas, int id) {
		Image imgTemp = null;
		try {
			imgTemp = Image.createImage(datas, 0, datas.length);
		} catch (Throwable t) {
			Log.info("RM.java - createImage");
			Log.info(t.getMessage() + " at " + id);
		}
		return imgTemp;
	}
	
	public static final int getType(int id) {
		ensureLoaded(id);
		// ensureLoaded has already replaced a packed header with the real one read from its pack,
		// so the masked bits are a type rather than a pack id.
		return resourceTypes[id] & 0x1f;
	}
	
	public static final byte[] getBytes(int id) {
		ensureLoaded(id);
		checkType(id, TYPE_BYTES);
		return (byte[]) get(id);
	}
	
	public static final short[] getShorts(int id) {
		ensureLoaded(id);
		checkType(id, TYPE_SHORTS);
		return (short[]) get(id);
	}

	public static final int[] getInts(int id) {
		ensureLoaded(id);
		checkType(id, TYPE_INTS);
		return (int[]) get(id);
	}
	
	public static final boolean isPresent(int id) {
		// No ensureLoaded here, so a packed or external resource not yet read reports false. There
		// is no upper bound check, so ids past the table length throw.
		return id >= 0 && resourceObjects != null && resourceObjects[id] != null;
	}

	public static final boolean isExternal(int id) {
		return id >= 0 && resourceTypes != null && (resourceTypes[id] & FLAG_UNLOADABLE) != 0;
	}

	/**
	 * Returns the resource object, loading an external one on demand.
	 */
	private static Object get(int id) {
		ensureLoaded(id);
		Object object = resourceObjects[id];
		// Only external resources are read on demand; a resident slot that is null stays null and
		// is just logged.
		if (object == null && (resourceTypes[id] & FLAG_UNLOADABLE) != 0) {
			loadResource(resFileName(id), id);
			object = resourceObjects[id];
		}
		if (object == null) {
			Log.info("id: " + id + " is null");
		}
		return object;
	}
	
	/**
	 * There's no validation of new value to be set, i.e. inside valid range of each resources.
	 */
	public static final void setOrigin(int x, int y) {
		// Stores the pair; the comparison only skips rewriting equal values.
		if (x != originX || y != originY) {			
			originX = x;
			originY = y;
		}		
	}
	
	/**
	 * Makes sure the pack of a packed resource is loaded, unloading the previous subpack first.
	 */
	private static void ensureLoaded(int id) {
		// Nothing to do once the resource's own header has replaced the packed one; that header
		// has FLAG_PACKED clear.
		if ((resourceTypes[id] & FLAG_PACKED) != 0) {
			// A pack id lives in 5 bits, so packs can only be ids 0 to 31. resourceTypes[packId]
			// and resourceObjects[packId] must already hold the pack's type and id list, read from
			// its index record.
			int packId = resourceTypes[id] & 0x1f;
			short packType = resourceTypes[packId];
			
			// Only subpacks are exclusive; other packs are read without evicting anything.
			if (packType == TYPE_SUBPACK) {
				if (ResourceManager.currentSubpack >= 0) {
					// Unload resources of the previous subpack
					int oldPack = ResourceManager.currentSubpack;
					int size = heights[oldPack];
					short[] chunkIds = (short[]) resourceObjects[oldPack];
					for (int i = 0; i < size; i++) {
						int chunkId = chunkIds[i];
						
						// Each member of the old subpack gets back a packed header pointing at
						// oldPack, so a later access reloads it through this same method.
						resourceObjects[chunkId] = null;
						widths[chunkId] = 0;
						heights[chunkId] = 0;
						resourceTypes[chunkId] = (byte) (FLAG_PACKED | oldPack);
					}
					System.gc();
				}
				Log.info("swapping subpack " + ResourceManager.currentSubpack + " -> " + packId);
				ResourceManager.currentSubpack = packId;
			}
			// Re-reads every member of the pack, not just id.
			loadSubpack(packId);
		}
	}
	
	/**
	 * Reads a pack's index of resource ids.
	 */
	private static final void readPackIndex(DataInputStream in, int id) {
		try {
			// Layout: an unsigned 16-bit id count, then that many big-endian shorts. On
			// IOException the slot is left as it was and the error is only logged.
			short[] tempIds = new short[in.readUnsignedShort()];
			
			readShorts(in, tempIds);
			
			resourceObjects[id] = tempIds;
			widths[id] = 1;
			heights[id] = (short) (tempIds.length);
		} catch (IOException e) {
			Log.info("Error loading pack index: " + id + " - " + e.toString());
		}
	}
	
	/**
	 * Loads base pack g0.
	 */
	public static final void loadBasePack(int uselessParam) {
		// The parameter is not used; pack 0 is always read.
		loadSubpack(0);
	}
	
	/**
	 * Loads the resources of pack file /g&lt;id&gt;.bin.
	 */
	private static final void loadSubpack(int datapackId) {
		// openStream returns null when the file is missing.
		DataInputStream in = openStream("/g" + (datapackId) + ".bin");
		
		// With no tables yet, the pack file is expected to begin with its own index; this is how
		// g0 is read at startup.
		if (resourceTypes == null) {
			setupPreLoading();
			readPackIndex(in, datapackId);
		}
		
		int size = heights[datapackId];
		short[] tempIds = (short[]) resourceObjects[datapackId];
		
		try {
			for (int i = 0; i < size; i++) {
				int id = tempIds[i];
				// readResource only stores a header into a zero slot, so clearing it lets the
				// pack's header replace the packed one.
				resourceTypes[id] = 0;
				readResource(in, id, in.readUnsignedShort());
			}
		} catch (Exception e) {
			Log.log("Error loading pack: " + datapackId + "\n" + e.getMessage(), 0);
		} finally {
			closeInput(in);
		}
	}
	
	/** 
	 * File name of an external resource.
	 */
	private static final String resFileName(int id) {
		if (id < 0) {
			throw new IllegalArgumentException("getResfileName() with unfeatured value!");
		}
		return "/r" + id + ".bin";
	}

	/** 
	 * Nullifies the content of resource, allow it to be garbage collected.
	 */
	public static final void unload(int id) {
		// Only the object is dropped; type and dimensions stay. An external resource therefore
		// reloads on its next get, while a resident one stays null.
		if (id >= 0 && resourceObjects != null && resourceObjects[id] != null) {
			resourceObjects[id] = null;
			Log.info(id + " unloaded");
		}
	}
	
	public static final int getWidth(int id) {
		ensureLoaded(id);
		// A negative width means the top bit is set, so the slot holds a split element count
		// instead of dimensions.
		if (widths[id] < 0) {
			throw new IllegalArgumentException("getWidth() not possible for oversized resource: " + id);
		}
		return widths[id] & 0xffff;
	}
	
	public static final int getHeight(int id) {
		ensureLoaded(id);
		// Tests widths, not heights, because the oversized marker lives in the width.
		if (widths[id] < 0) {
			throw new IllegalArgumentException("getHeight() not possible for oversized resource: " + id);
		}
		return heights[id] & 0xffff;
	}
	
	public static final int getPackedSize(int id) {
		ensureLoaded(69);
		return computeSize(widths[69], heights[69]);
	}
	
	/**
	 * Allocates the resource tables.
	 */
	private static void setupPreLoading() {
		// Must run once only; every table is sized to 195 ids, and larger ids index out of bounds.
		if (resourceTypes != null) {
			throw new IllegalArgumentException("setupPreLoading() called after resources initialized!");
		}
		
		resourceCount = 195;			
		resourceTypes = new short[resourceCount];
		widths = new short[resourceCount];
		
		heights = new short[resourceCount];

		resourceObjects = new Object[resourceCount];

		loadedCount = 0;
	}
	
	/**
	 * Loads one resource per call and returns true while work remains, so it can be driven from a
	 * frame loop. The first call only opens /res.bin and reads the resource count. A failure is
	 * logged and the call still returns true; as the stream may stop inside a record, the next
	 * call opens /res.bin again and loading starts over from its first record.
	 */
	public static final boolean loadNextStep() {
		if (!ResourceManager.isLoadReady() && loadStream == null) {
			DataInputStream in = openStream("/res.bin");
			
			try {
				if (resourceTypes == null) {
					setupPreLoading();
				}
				// The first short is both version and record count; a mismatch is logged but
				// loading goes on.
				packVersion = in.readShort();
				if (packVersion != 185) {
					Log.log("Resource package does not match!", 0);
				}
				// The first chunk is /res.bin itself, holding packVersion records.
				chunkRecordCount = packVersion;
				loadStream = in;
			} catch (Exception e) {
				Log.info("loading ex at " + loadedCount);
				Log.logException(e);
			}
			
			return true;
		} else if (loadedCount < packVersion) {
			try {
				if (chunkRecordsRead < chunkRecordCount) {
					// Ids are given in record order, so record n in the stream becomes resource n.
					int id = loadedCount;
					int temp = loadStream.readUnsignedShort();
					readResource(loadStream, loadedCount, temp);
					// An external record is a header only; its body is read later from /r<id>.bin.
					if ((temp & FLAG_UNLOADABLE) != 0) {
						Log.info(id + " external");
					} else if (resourceObjects[id] == null) {
						Log.info(id + " == null");
					}
					loadedCount++;
					chunkRecordsRead++;
				} else {
					// When the current stream's records run out, the chunk counter advances and
					// the stream is closed.
					chunkIndex++;
					closeInput(loadStream);
					if (chunkIndex < 0)	{
						loadStream = openStream("/c" + chunkIndex + ".bin");
						chunkRecordCount = loadStream.readUnsignedShort();
						chunkRecordsRead = 0;
					}
				}
			} catch (OutOfMemoryError e) {
				Log.info("Out of memory error at " + loadedCount);
				closeInput(loadStream);
				loadStream = null;
				loadedCount = chunkIndex = chunkRecordsRead = 0;
			} catch (Exception e) {
				Log.info("RM.java - load()");
				Log.logException(e);
				Log.info("at " + loadedCount);
				closeInput(loadStream);
				loadStream = null;
				loadedCount = chunkIndex = chunkRecordsRead = 0;
			}
			
			return true;
		} else {
			// Runs on every call after completion; closeInput swallows errors on an already closed
			// stream.
			closeInput(loadStream);
			Log.info("rm loading done");
			System.gc();
			return false;
		}
	}

	/**
	 * An external file holds one record: a 16-bit header and then the body. Failures are logged
	 * and leave the slot as it was.
	 */
	private static final void loadResource(String name, final int id) {
		DataInputStream in = openStream(name);
		try {
			readResource(in, id, in.readUnsignedShort());
		} catch (Exception e) {
			Log.info("RM.java - load()");
			Log.logException(e);
			Log.info("at " + id);
		} finally {
			closeInput(in);
		}		
	}
	
	/**
	 * Reads /r<id>.bin into an empty slot whether or not the id is flagged external. The final get
	 * applies ensureLoaded and logs a null result; its value is discarded.
	 */
	public static final void preload(int id) {
		if (resourceTypes == null) {
			setupPreLoading();
		}
		if (resourceObjects[id] == null) {
			loadResource(resFileName(id), id);
		}
		get(id);
	}
	
	/**
	 * Reads one resource record with the given type header from the stream.
	 */
	private static final void readResource(DataInputStream in, int id, int type) throws IOException {
		// Every body is read, and then the header and dimensions are stored only into zero slots,
		// which preserves headers recorded earlier.
		int size = 0;
		int width = 0;
		int height = 0;
		long time = System.currentTimeMillis();

		if ((type & FLAG_PACKED) != 0) {
			// A packed record has no body in this stream; the header is kept only when nothing is
			// loaded yet.
			if (resourceObjects[id] == null) {
				resourceTypes[id] = (short) type;
			}
			Log.info(id + " is subpacked, skipped for now");
			return;
		}
		if ((type & FLAG_UNLOADABLE) == 0) {
			boolean compressed = (type & FLAG_COMPRESSED) != 0;
			// The stored type excludes the compressed bit, so getType and the comparisons below
			// see the bare type.
			type &= ~FLAG_COMPRESSED;

			if (type == TYPE_IMAGE) {
				// An image body is a 4-byte big-endian length and then the encoded image bytes,
				// which the platform decodes.
				byte[] datas = new byte[size = in.readInt()];
				if (compressed) {
					decompressBytes(in, datas);
				} else {
					readFully(in, datas);
				}
				Image img = null;
				if ((img = decodeImage(datas, id)) != null) {
					width = img.getWidth();
					height = img.getHeight();
				}
				resourceObjects[id] = img;
			} 
			// Separate ifs, but each compares against a distinct type, so at most one reads a
			// body.
			if (type == TYPE_BYTES || type == TYPE_TABLE) {
				byte[] bytes = new byte[size = readDimensions(in, id)];
				if (compressed) {
					decompressBytes(in, bytes);
				} else {
					readFully(in, bytes);
				}
				resourceObjects[id] = bytes;
			}

			if (type == TYPE_SHORTS || type == TYPE_USHORTS) {
				short[] shorts = new short[size = readDimensions(in, id)];
				if (compressed) {
					decompressShorts(in, shorts);
				} else {
					readShorts(in, shorts);
				}
				resourceObjects[id] = shorts;
			} 

			if (type == TYPE_INTS) {
				int[] ints = new int[size = readDimensions(in, id)];
				if (compressed) {
					decompressInts(in, ints);
				} else {
					readInts(in, ints);
				}
				resourceObjects[id] = ints;
			} 

			// Width and height are copied out because the writes at the end would otherwise store
			// zero over what readPackIndex set.
			if (type == TYPE_SUBPACK) {
				readPackIndex(in, id);
				width = widths[id];
				height = heights[id];
			}
			
			Log.info(id + " loaded (" + size + " bytes, in " 
					+ (System.currentTimeMillis() - time) + "ms)");
			
			// Each set bit in the constant marks a known type value; bit n is tested with 1 <<
			// type, and an unknown type is only logged.
			if ((0x951e & (1 << type)) == 0) {
				Log.info("Unregistered type: " + type + " at " + id);
			}
		}
			
		// Only zero slots are filled, so an external resource reloaded from its own file keeps the
		// header from /res.bin, including the external flag.
		if (resourceTypes[id] == 0) {
			resourceTypes[id] = (short) type;
		}
		if (widths[id] == 0) {
			widths[id] = (short) width;
		}
		if (heights[id] == 0) {
			heights[id] = (short) height;
		}
		// A reloaded resource is a new array, so getValueAt must not keep reading the old one.
		if (id == lastValueId) {
			lastValueId = -1;
		}
	}
	
	/**
	 * Reads width and height of an array resource and returns its element count.
	 */
	private static int readDimensions(DataInputStream in, int id) throws IOException {
		// Two signed big-endian shorts. They are always written, even when the slot already holds
		// dimensions.
		short width = in.readShort();
		short height = in.readShort();
		widths[id] = width;
		heights[id] = height;
		return computeSize(width, height);
	}
	
	/**
	 * Element count from the stored dimensions; a set top bit in width marks a
	 * 31-bit count split across both values.
	 */
	private static int computeSize(short width, short height) {
		// For example, width 0x8001 and height 0x0002 give (1 << 16) | 2 = 65538. Plain width 3
		// and height 4 give 12.
		if ((width & 0x8000) != 0) {
			return ((width & 0x7fff) << 0x10) | (height & 0xffff);
		}
		return (width & 0xffff) * (height & 0xffff);
	}
	
	/**
	 * Reads a signed big-endian 16-bit value.
	 */
	public static final int readShortBE(byte[] bytes, int offset) {
		// The first byte sign-extends, so the result is signed: bytes FF 01 give -256 | 1 = -255.
		return bytes[offset] << 0x8 | (bytes[offset + 1] & 0xff);
	}
	
	private static int readFully(DataInputStream in, byte[] datas) throws IOException {
		int startPos = 0, bytesRead;
		int neededSize = datas.length;
		// A single read may return fewer bytes than asked for. At end of stream the loop stops and
		// returns a short count, and the rest of the buffer keeps zeros.
		while ((bytesRead = in.read(datas, startPos, neededSize - startPos)) != -1) {
			startPos += bytesRead;
			if (startPos >= neededSize) {
				break;
			}
		}
		return startPos;
	}
	
	/**
	 * Reverses byte order, turning the little-endian ints of the compressed header into values:
	 * 0x11223344 becomes 0x44332211.
	 */
	private static int byteSwap(int word) {
		int result = 0x0;
		result |= (word >>> 0x8 * 3);
		result |= word >> 0x8 * 1 & 0xff00;
		result |= word << 0x8 * 1 & 0xff0000;
		result |= word << 0x8 * 3;
		return result;
	}
	
	/**
	 * Big-endian ints through DataInputStream, the same order intsToBytes writes.
	 */
	private static void readInts(DataInputStream in, int[] ints) throws IOException {
		int size = ints.length;
		for (int i = 0; i < size; i++) {
			ints[i] = in.readInt();
		}
	}
	
	private static void readShorts(DataInputStream in, short[] shorts) throws IOException {
		int size = shorts.length;
		for (int i = 0; i < size; i++) {
			shorts[i] = in.readShort();
		}
	}
	
	private static DataInputStream openStream(final String resName) {
		// The obtained object is used only for its class's getResourceAsStream; names start with
		// "/" so they resolve from the classpath root.
		InputStream in = Rect.obtain().getClass().getResourceAsStream(resName);
		Rect.recycle();
		if (in == null) {
			// Missing files are logged at level 3, and callers receive null.
			Log.log(resName + " not found!", 3);
		}
			
		if (in == null) {
			return null;
		}
		return new DataInputStream(in);
	}
		
	/**
	 * Returns the value at the given row and column of a table resource;
	 * the last accessed table is cached.
	 */
	public static final int getValueAt(final int id, final int rowId, final int colId) {
		// The cache is keyed only by id; readResource resets it when that id is read again.
		ensureLoaded(id);
		if (rowId < 0 || colId < 0) {
			throwBadIndex();
		}
		if ((resourceTypes[id] & FLAG_UNLOADABLE) != 0 && resourceObjects[id] == null) {
			Log.info("getValue() on external resource " + id + "!");
		}
		final int previousId = lastValueId;
		if (previousId != id) {
			final int type = getType(id);
			// Row width in elements. The flat index is rowId * width + colId, so width 5, row 2,
			// column 3 reads element 13. colId is not checked against the width.
			lastValueRowWidth = getWidth(id);
			lastValueId = id;
			lastValueType = type;
			switch (type) {
				case ResourceManager.TYPE_BYTES:
				case ResourceManager.TYPE_TABLE:
					lastByteValues = (byte[]) get(id);
					break;
				case ResourceManager.TYPE_SHORTS:
				case ResourceManager.TYPE_USHORTS:
					lastShortValues = (short[]) get(id);
					break;
				case ResourceManager.TYPE_INTS:
					lastIntValues = (int[]) get(id);
					break;
				default:
					throw new IllegalArgumentException("ResMgr.getValueAt internal: unknown type "
							+ type + " @ " + id);
			}
		}
		final int rowSize = lastValueRowWidth;
		
		switch (lastValueType) {
			case ResourceManager.TYPE_BYTES:
				return lastByteValues[rowId * rowSize + colId];

			case ResourceManager.TYPE_SHORTS:
				return lastShortValues[rowId * rowSize + colId];

			case ResourceManager.TYPE_INTS:
				return lastIntValues[rowId * rowSize + colId];
												
			case ResourceManager.TYPE_TABLE:
				// TYPE_TABLE and TYPE_USHORTS share arrays with their signed types but are read
				// back unsigned by masking.
				return lastByteValues[rowId * rowSize + colId] & 0xff;
				
			case ResourceManager.TYPE_USHORTS:
				return lastShortValues[rowId * rowSize + colId] & 0xffff;

			default:
				throw new IllegalArgumentException("ResMgr.getValueAt internal: unknown type "
						+ previousId);
		}
	}

	/**
	 * Returns the value at the given flat index of an array resource.
	 */
	public static final int getValue(final int id, final int currIndex) {
		ensureLoaded(id);
		if (currIndex < 0) {
			throwBadIndex();
		}
		if ((resourceTypes[id] & FLAG_UNLOADABLE) != 0 && resourceObjects[id] == null) {
			Log.info("getValue() on external resource " + id + "!");
		}
		// The same switch as getValueAt, without the per-id cache.
		final int type = getType(id);
		final Object data = get(id);
		if (currIndex < 0) {
			throwBadIndex();
		}

		switch (type) {
			case ResourceManager.TYPE_BYTES:
				return ((byte[]) data)[currIndex];

			case ResourceManager.TYPE_SHORTS:
				return ((short[]) data)[currIndex];

			case ResourceManager.TYPE_INTS:
				return ((int[]) data)[currIndex];
												
			case ResourceManager.TYPE_TABLE:
				return ((byte[]) data)[currIndex] & 0xff;
				
			case ResourceManager.TYPE_USHORTS:
				return ((short[]) data)[currIndex] & 0xffff;

			default:
				throw new IllegalArgumentException("ResMgr.getValue internal: unknown type "
						+ type);
		}
	}
	
	public static final void setValue(int id, int rowId, int colId, int value) {
		if (rowId < 0 || colId < 0) {
			throwBadIndex();
		}
		// A negative product catches int overflow of rowId * width.
		int index = rowId * getWidth(id) + colId;
		if (index < 0) {
			throwBadIndex();
		}
		switch (getType(id)) {
			case ResourceManager.TYPE_BYTES:
				// Each type checks its own value range; TYPE_USHORTS accepts 0 to 65535, stores
				// 65535 as (short) -1, and getValueAt reads it back as 65535.
				if (value < -128 || value > 127) {
					throw new IllegalArgumentException("Value out of (short) range!");
				}
				// The write goes into the same array getValueAt may have cached, so the new value
				// is seen at once.
				getBytes(id)[index] = (byte) value;
				break;
				
			case ResourceManager.TYPE_TABLE:
				if (value < 0 || value > 255) {
					throw new IllegalArgumentException("Value out of (short) range!");
				}
				ensureLoaded(id);
				checkType(id, TYPE_TABLE);
				byte[] buffer = (byte[]) get(id);
				buffer[index] = (byte) value;
				break;
				
			case ResourceManager.TYPE_USHORTS:
				if (value < 0 || value > 65535) {
					throw new IllegalArgumentException("Value out of (short) range!");
				}
				ensureLoaded(id);
				checkType(id, TYPE_USHORTS);
				short[] temp = (short[]) get(id);
				temp[index] = (short) value;
				break;

			case ResourceManager.TYPE_SHORTS:
				if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
					throw new IllegalArgumentException("Value out of (short) range!");
				}
				getShorts(id)[index] = (short) value;
				break;

			case ResourceManager.TYPE_INTS:
				getInts(id)[index] = value;
				break;

			// Types with no numeric array, such as images, are ignored without error.
			default:
		}
	}
	
	private static final void throwBadIndex() {
		throw new IllegalArgumentException("Access id out of bounds. Most likely an unfeatured "
				+ "value was accessed!");
	}
	
	/**
	 * Returns the first row whose first column equals value, or -1.
	 */
	public static final int findValue(int id, int colStart, int value) {
		// Compares only column 0 of each row, stepping the flat index by the row width: with width
		// 4 it checks elements 0, 4, 8 and so on.
		int size = getHeight(id);			
		switch (getType(id)) {
			case ResourceManager.TYPE_SHORTS:
				short[] shorts = getShorts(id);
				int i = 0;
				int width = ResourceManager.getWidth(id);
				for (int row = 0; row < size; row++) {						
					if (value == shorts[i + 0]) {
						return row;
					}
					i += width;
				}
				break;

			case ResourceManager.TYPE_INTS:
				int[] ints = getInts(id);
				i = 0;
				width = ResourceManager.getWidth(id);
				for (int row = 0; row < size; row++) {						
					if (value == ints[i + 0]) {
						return row;
					}
					i += width;
				}
				break;

			default:
				// Other types go through getValueAt, which applies unsigned masking for TYPE_TABLE
				// and TYPE_USHORTS.
				for (int row = 0; row < size; row++) {						
					if (value == getValueAt(id, row, 0)) {
						return row;
					}
				}
		}
		return -1;
	}
	
	public static final int countValues(int id, int colIndex) {
		// Follows a linked list of rows: column 1 of row colIndex holds the first row, and column
		// 2 of each row holds the next. For example 3, then 5, then -1 counts 2. The chain must
		// reach a negative value or the loop does not end.
		int index = getValueAt(id, colIndex, 1);
		if (index < 0) {
			return 0;
		}
		int count = 1;
		while ((index = getValueAt(id, index, 2)) >= 0) {
			count++;
		}
		return count;
	}
	
	/**
	 * Logs when the resource is not of the expected type.
	 */
	private static void checkType(int id, int type) {
		// Only logs; a mismatch never throws here. Type 10 is accepted as any type.
		if (resourceObjects == null) {
			Log.info("access before load (" + id + ")");
			return;
		}
		// Logging continues into getType, which then throws ArrayIndexOutOfBoundsException for
		// this id.
		if (id >= resourceObjects.length) {
			Log.info("id out of range (" + id + ")");
		}
		if (getType(id) != type && getType(id) != TYPE_UNLOADABLE) {
			Log.info("type mismatch (" + id + ")");
		}
	}

	public static final DataInputStream toDataStream(byte[] datas) {
		return new DataInputStream(new ByteArrayInputStream(datas));
	}
	
	/**
	 * A null stream raises NullPointerException inside the try, where it is swallowed like any
	 * close failure.
	 */
	public static final void closeInput(InputStream in) {
		try {
			in.close();
		} catch (Exception e) {
		}
	}
	
	private static void closeOutput(OutputStream out) {
		try {
			out.close();
		} catch (Exception e) {
		}
	}
	
	public static final void setRmsNames(String[] enums) {
		rmsNames = enums;
		
		// Starts an empty cache sized to the names; the loaded and dirty masks are not reset.
		rmsBytes = new byte[enums.length][];
	}
	
	public static final void markRmsDirty(int id) {
		rmsDirtyMask |= (1 << id);		
	}

	/**
	 * Writes, reads back and deletes test stores of the given sizes.
	 */
	public static final boolean checkRmsStorage(int[] indexes) {
		boolean success = true;
		int size = indexes.length;
		String[] tempNames = new String[size];
		for (int i = 0; i < size; i++) {
			tempNames[i] = "check_" + String.valueOf(i);
		}
		
		for (int i = 0; i < size; i++) {
			int count;
			// Each test store holds bytes 0, 1, 2 and so on, wrapped to byte, so the read-back can
			// be checked element by element.
			byte[] bytes = new byte[count = indexes[i]];
			while (--count >= 0) {
				bytes[count] = (byte) count;
			}
			writeRms(tempNames[i], bytes);
			if (takeRmsStatus() != RMS_OK) {
				success = false;
			}
		}
		for (int i = 0; i < size; i++) {
			int count = indexes[i];
			byte[] bytes;
			if ((bytes = readRms(tempNames[i])) == null) {
				success = false;
			} else if (takeRmsStatus() != RMS_OK) {
				success = false;
			} else {
				while (--count >= 0) {
					if (bytes[count] != (byte) count) {
						success = false;
					}
				}
			}
			// Every test store is deleted, whether or not its read succeeded.
			deleteRms(tempNames[i]);
		}
		// Clears any status left by deleteRms or the last check, so callers see RMS_OK afterwards.
		takeRmsStatus();
		return success;
	}
	
	/**
	 * Read-and-clear: each status is reported once.
	 */
	public static final int takeRmsStatus() {
		int error = rmsStatus;
		rmsStatus = RMS_OK;
		return error;
	}

	public static final int[] getRmsInts(int rmsId) {
		int[] ints = null;
		// To avoid reloading the whole RMS content each time.
		if (((1 << rmsId) & rmsLoadedMask) == 0) {
			if (rmsNames == null) {
				throw new IllegalArgumentException("E> Your game class must override initRMS()");
			}
			rmsBytes[rmsId] = readRms(rmsNames[rmsId]);
			if (rmsStatus == RMS_OK) {
				rmsLoadedMask |= 1 << rmsId;
			}
		}
		
		byte[] bytes;
		if (((bytes = rmsBytes[rmsId]) != null) && (rmsStatus == RMS_OK)) {
			DataInputStream dis = toDataStream(bytes);
			// Four bytes per int, so 1 to 3 trailing bytes are dropped.
			ints = new int[bytes.length >> 2];
			try {
				readInts(dis, ints);
			} catch (Exception e) {
				Log.info("RM.java - getRMSInts()");
				Log.logException(e);
			} finally {
				closeInput(dis);
			}
		}
		return ints;
	}
	
	/**
	 * Stores ints for the given RMS slot, marking it dirty when the contents changed.
	 */
	public static final void setRmsInts(int rmsId, int[] datas) {
		// Dirty when presence, length or any byte differs; an identical array leaves the dirty bit
		// as it was.
		byte[] bytes = (datas == null ? null : intsToBytes(datas));
		boolean dirty = false;
		if (rmsBytes[rmsId] == null && bytes != null) {
			dirty = true;
		}
		if (rmsBytes[rmsId] != null && bytes == null) {
			dirty = true;
		}
		if (rmsBytes[rmsId] != null && bytes != null && rmsBytes[rmsId].length != bytes.length) {
			dirty = true;
		}
		if (!dirty && rmsBytes[rmsId] != null && bytes != null && rmsBytes[rmsId].length == bytes.length) {
			for (int i = 0, count = bytes.length; i < count; i++) {
				if (rmsBytes[rmsId][i] != bytes[i]) {
					dirty = true;
					break;
				}
			}
		}
		
		rmsBytes[rmsId] = bytes;
		if (dirty) {
			rmsDirtyMask |= 1 << rmsId;
		}
		// Marking the slot loaded stops getRmsInts from reading RMS over a value not yet flushed.
		rmsLoadedMask |= 1 << rmsId;
	}

	private static byte[] intsToBytes(int[] data) {
		int size = data.length;
		// Each int becomes 4 big-endian bytes: 258 becomes 00 00 01 02.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream(size << 2);
		DataOutputStream out = new DataOutputStream(byteOut);
		try {
			for (int i = 0; i < size; i++) {
				out.writeInt(data[i]);
			}
		} catch (Exception e) {
		} finally {
			closeOutput(out);
		}
		return byteOut.toByteArray();
	}
	
	public static final void flushRms(int index) {
		// Writes only slots that are both loaded and dirty.
		if (((rmsDirtyMask & rmsLoadedMask) & (1 << index)) == 0) {
			return;
		}

		writeRms(rmsNames[index], rmsBytes[index]);
		// A failed write keeps the dirty bit, so the next flush tries again.
		if (rmsStatus == RMS_OK) {
			// Reset the dirty state.
			rmsDirtyMask &= ~(1 << index);
		}
	}
	
	private static void writeRms(String name, byte[] bytes) {
		if (disabled) {
			return;
		}
		rmsStatus = RMS_OK;
		RecordStore rs = null;
		// Null bytes write nothing and leave the status at RMS_OK.
		if (bytes != null) {
			try {
				rs = RecordStore.openRecordStore(name, true);
				// Each store holds one record: it is added to an empty store, and otherwise the
				// first enumerated record is overwritten.
				if (rs.getNumRecords() == 0) {
					rs.addRecord(bytes, 0, bytes.length);
				} else {
					RecordEnumeration re = rs.enumerateRecords(null, null, false);
					int id = re.nextRecordId();
					re.destroy();
					rs.setRecord(id, bytes, 0, bytes.length);
				}
			} catch (RecordStoreFullException e) {
				rmsStatus = RMS_FULL;
				Log.info("RM.java - writeRMSBytes");
				Log.logException(e);	
			} catch (Exception e) {
				Log.info("RM.java - writeRMSBytes");
				Log.logException(e);
				rmsStatus = RMS_ERROR;
			} finally {				
				if (rs != null) {
					try {
						rs.closeRecordStore();
					} catch (Exception e) {
						Log.info("RM.java - writeRMSBytes");
						Log.logException(e);
					}
				}
			}
		}
	}

	private static byte[] readRms(final String name) {
		rmsStatus = RMS_OK;
		byte[] bytes = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			if (rs != null && rs.getNumRecords() != 0) {
				// Record id 1 is the id MIDP gives the first record added to a new store, which is
				// the one writeRms creates.
				bytes = rs.getRecord(1);
			} else {
				rmsStatus = RMS_NOT_FOUND;
			}
		} catch (RecordStoreNotFoundException e) {
			rmsStatus = RMS_NOT_FOUND;
		} catch (RecordStoreFullException e) {
			rmsStatus = RMS_FULL;
		} catch (Exception e) {
			Log.info("RM.java - getRMSBytes");
			Log.logException(e);
			rmsStatus = RMS_ERROR;
		} finally {		
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
					Log.info("RM.java - getRMSBytes");
					Log.logException(e);
				}
			}
		}
		return bytes;
	}

	private static final void deleteRms(final String name) {
		if (name != null) {
			try {
				// Errors, including a missing store, are swallowed, and rmsStatus is left
				// unchanged.
				RecordStore.deleteRecordStore(name);
			} catch (Exception e) {
			}
		}
	}
	
	public static final void clearRms(int index) {
		deleteRms(rmsNames[index]);

		rmsBytes[index] = null;
		// With both bits cleared, the next getRmsInts reads RMS again.
		rmsDirtyMask &= ~(1 << index);
		rmsLoadedMask &= ~(1 << index);
	}
		
	public static final void fill(int[] datas, int value) {
		int count = datas.length;
		while (--count >= 0) {
			datas[count] = value;
		}
	}

	public static final void fill(byte[] datas, byte value) {
		int count = datas.length;
		// always fills with -1; value is not used
		while (--count >= 0) {
			datas[count] = (byte) -1;
		}
	}

	/**
	 * Reads a varint whose first byte is already known; returns the number of extra bytes read.
	 */
	private static int readVarIntInto(int[] value, final int first, DataInputStream in) throws IOException {
		// first is the byte already read and may arrive sign-extended, but only its low 8 bits are
		// tested. Groups are 7 bits, most significant first, and a set high bit means more follow:
		// 0x81 then 0x05 gives (1 << 7) | 5 = 133 and returns 1.
		int remaining = first;
		value[0] = 0;
		int i = 0;
		value[0] |= remaining & 0x7f;
		while ((remaining & 0x80) != 0) {
			remaining = in.readUnsignedByte();
			value[0] = (value[0] << 7) | (remaining & 0x7f);
			i++;
		}
		return i;
	}

	/**
	 * Reads the next varint into value[0] and returns the number of bytes read.
	 */
	private static int readVarInt(int[] value, DataInputStream in)
			throws IOException {
		// Same encoding, reading every byte itself: 0x82 0x01 gives (2 << 7) | 1 = 257 and returns
		// 2.
		value[0] = 0;
		int remaining, i = 0;
		do {
			remaining = in.readUnsignedByte();
			value[0] = (value[0] << 7) | (remaining & 0x7f);
			i++;
		} while ((remaining & 0x80) != 0);
		return i;
	}

	private static byte[] decompressBytes(DataInputStream in, byte[] datas) throws IOException {	
		// The header is two little-endian ints: the decompressed size, which must equal the buffer
		// length, and the count of stream bytes that follow, which ends the loop.
		int dataStart = byteSwap(in.readInt());
		int dataEnd = byteSwap(in.readInt());
		if (datas.length != dataStart) {
			throw new IllegalArgumentException("Decompression buffer size failure!");
		}
		int bytesRead = 0, decompressedPointer = 0;
		// read sentinel
		byte sentinel = in.readByte();
		bytesRead++;
		// holder for integers
		int[] value = varintScratch;
		do {
			byte temp = in.readByte();
			bytesRead++;
			if (temp == sentinel) {
				byte count = in.readByte();
				bytesRead++;
				if (count == 0) {
					datas[decompressedPointer++] = sentinel;
				} else {
					bytesRead += readVarIntInto(value, count, in);
					int length = value[0];
					bytesRead += readVarInt(value, in);
					int offset = value[0];
					// Copying one byte at a time lets a copy overlap its own output: offset 1 and
					// length 4 repeat the last byte four times.
					for (int j = 0; j < length; j++) {
						datas[decompressedPointer] = datas[decompressedPointer - offset];
						decompressedPointer++;
					}
				}
			} else {
				datas[decompressedPointer++] = temp;
			}
		} while (bytesRead < dataEnd);
		return datas;
	}
	
	/**
	 * Decompresses into shorts, writing byte by byte.
	 */
	private static void decompressShorts(DataInputStream in, short[] shorts) throws IOException {
		// Same format as decompressBytes, but the pointer counts bytes, with byte 2k the high byte
		// of shorts[k] and byte 2k+1 its low byte.
		int dataStart = byteSwap(in.readInt());
		int dataEnd = byteSwap(in.readInt());
		if (shorts.length << 1 != dataStart) {
			throw new IllegalArgumentException("Decompression buffer size failure!");
		}
		int bytesRead = 0, decompressedPointer = 0;
		// read sentinel
		int sentinel = in.readByte();
		bytesRead++;
		// holder for integers
		int[] value = varintScratch;
		do {
			byte temp = in.readByte();
			bytesRead++;
			if (temp == sentinel) {
				byte count = in.readByte();
				bytesRead++;
				if (count == 0) {
					writeShortByte(shorts, decompressedPointer++, (byte) sentinel);
				} else {
					bytesRead += readVarIntInto(value, count, in);
					int length = value[0];
					bytesRead += readVarInt(value, in);
					int offset = value[0];
					for (int j = 0; j < length; j++) {
						int index = decompressedPointer - offset;
						// Reads a byte back from output already written: index 5 is the low byte
						// of shorts[2].
						byte val = ((index & 1) == 0 ? (byte) (shorts[index >> 1] >> 8) : (byte) shorts[index >> 1]);
						writeShortByte(shorts, decompressedPointer, val);
						decompressedPointer++;
					}
				}
			} else {
				writeShortByte(shorts, decompressedPointer++, temp);
			}
		} while (bytesRead < dataEnd);
	}
	
	/**
	 * Decompresses into ints, writing byte by byte.
	 */	
	private static void decompressInts(DataInputStream in, int[] ints) throws IOException {
		// Same format again, with byte 4k the most significant byte of ints[k] and 4k+3 the least.
		int dataStart = byteSwap(in.readInt());
		int dataEnd = byteSwap(in.readInt());
		if (ints.length << 2 != dataStart) {
			throw new IllegalArgumentException("Decompression buffer size failure!");
		}
		int bytesRead = 0, decompressedPointer = 0;
		// read sentinel
		int sentinel = in.readByte();
		bytesRead++;
		// holder for integers
		int[] value = varintScratch;
		do {
			int temp = (int) in.readByte();
			bytesRead++;
			if (temp == sentinel) {
				byte count = in.readByte();
				bytesRead++;
				if (count == 0) {
					writeIntByte(ints, decompressedPointer++, (byte) sentinel);
				} else {
					bytesRead += readVarIntInto(value, count, in);
					int length = value[0];
					bytesRead += readVarInt(value, in);
					int offset = value[0];
					for (int j = 0; j < length; j++) {
						int index = decompressedPointer - offset;
						byte val = 0;
						// index & 3 picks the byte from the most significant end, matching how
						// writeIntByte stores it.
						switch (index & 3) {
							case 0:
								val = (byte) (ints[index >> 2] >>> (8 * 3));
								break;
							case 1:
								val = (byte) (ints[index >> 2] >> (8 * 2));
								break;
							case 2:
								val = (byte) (ints[index >> 2] >> (8 * 1));
								break;
							case 3:
								val = (byte) (ints[index >> 2] >> (8 * 0));
								break;
						}
						
						writeIntByte(ints, decompressedPointer, val);
						decompressedPointer++;
					}
				}
			} else {
				writeIntByte(ints, decompressedPointer++, (byte) temp);
			}
		} while (bytesRead < dataEnd);
	}
	
	/**
	 * Replaces one byte of a short while keeping the other: shorts 0x0012, index 0, value 0xAB
	 * give 0xAB12.
	 */
	private static void writeShortByte(short[] datas, int index, byte value) {
		short shortValue = datas[index >> 1];
		short temp = (short) (value & 0xff);
		if ((index & 1) == 0) {
			temp <<= (8 * 1);
			temp |= (short) (shortValue & 0xff);
		} else {
			temp |= (short) (shortValue & 0xff00);
		}
		datas[index >> 1] = temp;
	}

	private static void writeIntByte(int[] datas, int index, byte value) {
		int intValue = datas[index >> 2];
		// index & 3 picks the byte position from the most significant end; case 0 keeps the low 24
		// bits and replaces the top byte.
		int temp = (int) (value & 0xff); // Data portion collection in unsigned interpretation only
		switch (index & 3) {
			case 0:
				temp <<= (8 * 3);
				temp |= (intValue & 0xffFFff);
				break;
			case 1:
				temp <<= (8 * 2);
				temp |= (intValue & ~0xff0000);
				break;
			case 2:
				temp <<= (8 * 1);
				temp |= (intValue & ~0xff00);
				break;
			case 3:
				temp |= (intValue & ~0xff);
				break;
		}
		datas[index >> 2] = temp;
	}
	
	public static final short[] getTable() {
		// Null until loadTable has run.
		return tableData;
	}
	
	/**
	 * The parameter is not used; resource 167 is always read as shorts.
	 */
	public static final void loadTable(int usel) {
		tableId = 167;
		
		if (tableId >= 0) {
			tableData = getShorts(tableId);
		}
	}
	
	public static final int lowHalf(final int value) {
		return value & 0xffff;
	}
	
	/**
	 * Keeps 15 bits and drops the top one: 0x80030005 gives high 3 and low 5.
	 */
	public static final int highHalf(final int value) {
		return (value >> 16) & 0x7fff;
	}
		
	public static final int getWidthOf(int value) {
		// Values below -1, with the top bit set, carry a table record index in their low 16 bits:
		// 0x80000002 reads tableData[4 + 2 * 7].
		if (value < -1) {
			return getTableX(value & 0xffff);
		}
		return getWidth(value);
	}
	
	public static final int getHeightOf(int value) {
		if (value < -1) {
			return getTableY(value & 0xffff);
		}
		return getHeight(value);
	}
	
	public static final int getTableX(int index) {
		// Records are 7 shorts long, with x at offset 4 and y at offset 5.
		return tableData[4 + index * 7];
	}
	
	public static final int getTableY(int index) {
		return tableData[5 + index * 7];
	}

	/**
	 * Turns off RMS writes.
	 */
	public static final void setDisabled(boolean val) {
		disabled = val;
	}
}
