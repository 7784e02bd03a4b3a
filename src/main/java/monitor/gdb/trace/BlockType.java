package monitor.gdb.trace;

/**
 * The {@link BlockType} class specifies the type of a {@link Block}. The class
 * is an enumeration of all the block types.
 */
public enum BlockType {
  /**
   * Used for the Block type if the Block instance is actually an non-repeating
   * sequence of executed opcodes.
   */
  INSTRUCTION,

  /**
   * Used for the Block type if the Block instance is actually a group of other
   * blocks. It is basically a mutation of the normal {@link Block}.
   */
  INSTRUCTION_GROUP,

  /**
   * Used for the Block type if the Block instance actually corresponds to a
   * gap in the trace where it is was not available.
   */
  GAP,

  /**
   * Used for the Block type if a single step command issued by GDB caused
   * execution of the blocks around it.
   */
  SINGLE_STEP_COMMAND,

  /**
   * Used for the Block type if a continue command issued by GDB caused
   * execution of the blocks around it.
   */
  CONTINUE_COMMAND,

  /**
   * Used for the Block type if a breakpoint issued by GDB caused execution of
   * the blocks around it.
   */
  BREAKPOINT,

  /** Used for the Block type if GDB is halted by a user action. */
  USER_HALT
}
