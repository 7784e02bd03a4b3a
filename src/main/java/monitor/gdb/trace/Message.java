package monitor.gdb.trace;

import monitor.Util;

/**
 * A message describes an event that occurred during a trace data region. It
 * consists of a data field and a message type.
 */
class Message {

	// -----------------------------------------------------------------------
	// Private data
	// -----------------------------------------------------------------------
	/**
	 * 64-bit data field.
	 */
	private final long data;

	/**
	 * Message type.
	 */
	private final byte type;

	/** No-operation message. */
	public static final byte TYPE_NOP = 0;

	/** Branch message. */
	public static final byte TYPE_BR = 1;

	/** Jump message. */
	public static final byte TYPE_JUMP = 9;

	/** Interrupt message. */
	public static final byte TYPE_INTERRUPT = 2;

	/** Synchronization point. */
	public static final byte TYPE_SYNC = 8;

	/** A gap in the trace. */
	public static final byte TYPE_GAP = 10;

	/** Debug message. */
	public static final byte TYPE_DEBUG = 11;

	/** Load Address. */
	public static final byte TYPE_LOAD_ADDR = 4;

	/** Load Address - missing. */
	public static final byte TYPE_LOAD_ADDR_MISSING = 12;

	/** Store Address. */
	public static final byte TYPE_STORE_ADDR = 5;

	/** Store Address - missing. */
	public static final byte TYPE_STORE_ADDR_MISSING = 13;

	/** Load Data. */
	public static final byte TYPE_LOAD_DATA = 6;

	/** Load Data - missing. */
	public static final byte TYPE_LOAD_DATA_MISSING = 14;

	/** Store Data. */
	public static final byte TYPE_STORE_DATA = 7;

	/** Store Data - missing. */
	public static final byte TYPE_STORE_DATA_MISSING = 15;

	// -----------------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------------

	/**
	 * Constructor. Stores the specified data field and type.
	 */
	Message(long data, byte type) {
		// Any byte is accepted, including codes with no constant such as 3. Each "missing" type is
		// its base type plus 8, e.g. TYPE_LOAD_ADDR 4 and TYPE_LOAD_ADDR_MISSING 12.
		this.data = data;
		this.type = type;
	}

	/**
	 * Returns true if the type of the message is a synchronization point.
	 * 
	 * @return true if the message is a synchronization point
	 */
	public boolean isSyncPoint() {
		// Only SYNC, JUMP and GAP count as sync points. All other types, including unknown codes,
		// return false.
		switch (type) {
		case Message.TYPE_SYNC:
		case Message.TYPE_JUMP:
		case Message.TYPE_GAP:
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// A type code not listed below leaves this null, and the result then starts with "null".
		String typeStr = null;
		switch (type) {
		case Message.TYPE_SYNC:
			typeStr = "sync";
			break;
		case Message.TYPE_BR:
			typeStr = "branch";
			break;
		case Message.TYPE_JUMP:
			typeStr = "jump";
			break;
		case Message.TYPE_LOAD_ADDR:
			typeStr = "load address";
			break;
		case Message.TYPE_LOAD_ADDR_MISSING:
			typeStr = "load address - missing";
			break;
		case Message.TYPE_DEBUG:
			typeStr = "debug";
			break;
		case Message.TYPE_NOP:
			typeStr = "nop";
			break;
		case Message.TYPE_STORE_ADDR:
			typeStr = "store address";
			break;
		case Message.TYPE_STORE_ADDR_MISSING:
			typeStr = "store address - missing";
			break;
		case Message.TYPE_LOAD_DATA:
			typeStr = "load data";
			break;
		case Message.TYPE_LOAD_DATA_MISSING:
			typeStr = "load data - missing";
			break;
		case Message.TYPE_STORE_DATA:
			typeStr = "store data";
			break;
		case Message.TYPE_STORE_DATA_MISSING:
			typeStr = "store data - missing";
			break;
		case Message.TYPE_GAP:
			typeStr = "gap";
			break;
		case Message.TYPE_INTERRUPT:
			typeStr = "interrupt";
			break;
		}
		return typeStr + " = " + Util.longToHex(data, 8);
	}

	/**
	 * Returns the data field.
	 * 
	 * @return data field
	 */
	long getData() {
		return data;
	}

	/**
	 * Returns the 8-bit type.
	 * 
	 * @return 8-bit type
	 */
	byte getType() {
		return type;
	}

}
