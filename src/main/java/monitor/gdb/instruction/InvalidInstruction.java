/*
 * Placeholder for words that cannot be decoded: it displays a single invalid-opcode field of "?"
 * and matches no instruction type.
 */
package monitor.gdb.instruction;

public final class InvalidInstruction extends Instruction {
  public InvalidInstruction(long address) {
    // The int literal 0xFFFFFFFF is -1 and widens to -1L, so getWordAsString shows "?" for this
    // constructor. A non-negative word passed to the other constructor still prints as hex.
    super(address, 0xFFFFFFFF);
  }

  public InvalidInstruction(long address, long word) {
    super(address, word);
  }

  @Override
  public boolean isType(Type type) {
    return false;
  }

  public String getWordAsString() {
    return this.getWord() < 0 ? "?" : super.getWordAsString();
  }

  public String getOpCodeAsString() {
    return "?";
  }

  public DisplayInfo getDisplayInfo() {
    return new DisplayInfo(FIELD_TYPES, FIELD_VALUES);
  }

  private static final DisplayInfo.FieldTypes[] FIELD_TYPES = { DisplayInfo.FieldTypes.INVALID_OP_CODE };
  private static final String[] FIELD_VALUES = { "?" };
}
