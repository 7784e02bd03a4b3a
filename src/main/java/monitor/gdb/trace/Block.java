package monitor.gdb.trace;

/**
 * Base of all trace blocks. A block carries a numeric id (-1 until one is assigned) and a count
 * of the references held to it by trace sequences and block groups.
 */
public abstract class Block {

	private int id = -1;
	private int refCount;

	public int getId() {
		return id;
	}

	void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the {@link BlockType} of the block.
	 */
	public abstract BlockType getType();

	public int getRefCount() {
		return refCount;
	}

	/**
	 * Increments the reference count.
	 */
	void incrRefCount() {
		refCount++;
	}

	/**
	 * Decrements the reference count.
	 * 
	 * @return the new reference count
	 */
	int decrRefCount() {
		return --refCount;
	}

	/**
	 * Returns a short tag for debug output: the id.
	 */
	public String toShortString() {
		return String.valueOf(id);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "id=" + id + " refCount=" + refCount;
	}
}
