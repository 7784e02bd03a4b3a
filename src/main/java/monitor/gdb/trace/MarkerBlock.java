package monitor.gdb.trace;

/**
 * {@link MarkerBlock}s are {@link Block}s that do not contain any data and
 * simply mark an event in a trace.
 */
public class MarkerBlock extends Block {

	// -----------------------------------------------------------------------
	// Private data
	// -----------------------------------------------------------------------

	/**
	 * {@link BlockType} of the block.
	 */
	private BlockType type;

	/**
	 * Human-readable type string.
	 */
	private String typeStr;

	/**
	 * Negative numeric identifier for gap markers.
	 */
	public static final int GAP_MARKER_ID = -2;

	/**
	 * Negative numeric identifier for single step command markers.
	 */
	public static final int SINGLE_STEP_CMD_MARKER_ID = -3;

	/**
	 * Negative numeric identifier for continue command markers.
	 */
	public static final int CONTINUE_CMD_MARKER_ID = -4;

	/**
	 * Negative numeric identifier for breakpoint markers.
	 */
	public static final int BREAKPOINT_MARKER_ID = -5;

	/**
	 * Negative numeric identifier for user halt markers.
	 */
	public static final int USER_HALT_MARKER_ID = -6;

	/**
	 * Constructor.
	 * 
	 * @param type
	 *            {@link BlockType} of the block
	 * @param typeStr
	 *            Human-readable type string.
	 * @param id
	 *            Numeric identifier.
	 */
	private MarkerBlock(BlockType type, String typeStr, int id) {
		this.type = type;
		this.typeStr = typeStr;
		// The constructor is private, so only the five shared markers below exist. Each carries a
		// fixed negative id.
		setId(id);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see monitor.gdb.trace.Block#getType()
	 */
	public BlockType getType() {
		// The type is fixed per instance. Callers can compare markers by identity or by type.
		return type;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see monitor.gdb.trace.Block#toString()
	 */
	public String toString() {
		// Only the human-readable label is shown, not the id or base-class text.
		return typeStr;
	}

	/**
	 * A gap marker block that can be used anywhere in GUI components that work
	 * with {@link TraceRecord}s.
	 */
	public final static MarkerBlock GAP_MARKER =
			new MarkerBlock(BlockType.GAP, "gap", GAP_MARKER_ID);

	/**
	 * A single-step command marker block that can be used anywhere in GUI
	 * components that work with {@link TraceRecord}s.
	 */
	public final static MarkerBlock SINGLE_STEP_CMD_MARKER =
			new MarkerBlock(
					BlockType.SINGLE_STEP_COMMAND,
					"single-step command", SINGLE_STEP_CMD_MARKER_ID);

	/**
	 * A continue command marker block that can be used anywhere in GUI
	 * components that work with {@link TraceRecord}s.
	 */
	public final static MarkerBlock CONTINUE_CMD_MARKER =
			new MarkerBlock(BlockType.CONTINUE_COMMAND,
					"continue command", CONTINUE_CMD_MARKER_ID);

	/**
	 * A breakpoint marker block that can be used anywhere in GUI components
	 * that work with {@link TraceRecord}s.
	 */
	public final static MarkerBlock BREAKPOINT_MARKER =
			new MarkerBlock(
					BlockType.BREAKPOINT, "breakpoint", BREAKPOINT_MARKER_ID);

	/**
	 * A user halt marker block that can be used anywhere in GUI components
	 * that work with {@link TraceRecord}s.
	 */
	public final static MarkerBlock USER_HALT_MARKER =
			new MarkerBlock(BlockType.USER_HALT, "user halt", USER_HALT_MARKER_ID);

}
