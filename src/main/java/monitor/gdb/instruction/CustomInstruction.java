/*
 * Decodes a custom-opcode instruction word into an instruction number, three register indices, and
 * three flags that say whether each register operand is a general register, and turns them into
 * display fields. Each getter masks the stored word and then shifts right by the matching offset.
 * The flag getters only test the shifted value for non-zero.
 */
package monitor.gdb.instruction;

public class CustomInstruction extends Instruction {

  CustomInstruction(long address, long word) {
    super(address, word);
  }

  @Override
  public DisplayInfo getDisplayInfo() {
    Object[] fieldValues = new Object[] { "custom", getCustomInstructionNum(),
        getRegisterC(), getRegisterA(), getRegisterB() };
    // Field types line up index by index with the values above: opcode, number, then C, A, B. A
    // register whose flag is clear is shown as a custom register instead of a general one.
    DisplayInfo.FieldTypes[] fieldTypes = new DisplayInfo.FieldTypes[] {
        DisplayInfo.FieldTypes.OP_CODE,
        DisplayInfo.FieldTypes.CUSTOM_INSTRUCTION_NUM,
        getWriteRc() ? DisplayInfo.FieldTypes.REGISTER
            : DisplayInfo.FieldTypes.CUSTOM_REGISTER,
        getReadRa() ? DisplayInfo.FieldTypes.REGISTER
            : DisplayInfo.FieldTypes.CUSTOM_REGISTER,
        getReadRb() ? DisplayInfo.FieldTypes.REGISTER
            : DisplayInfo.FieldTypes.CUSTOM_REGISTER, };
    return new DisplayInfo(fieldTypes, fieldValues);
  }

  @Override
  public boolean isType(Type type) {
    // Custom instructions belong to no branch, load or store category, so every type query is
    // false.
    return false;
  }

  @Override
  public String getOpCodeAsString() {
    return "custom";
  }

  /**
   * For example, a masked value of 0x1C0 shifted right by 6 gives instruction number 7.
   */
  public int getCustomInstructionNum() {
    return (int) ((getWord() & CUSTOM_INSTRUCTION_NUM_MASK) >> CUSTOM_INSTRUCTION_NUM_OFFSET);
  }

  public boolean getWriteRc() {
    return (getWord() & WRITE_RC_MASK) >> WRITE_RC_OFFSET != 0;
  }

  public boolean getReadRb() {
    return (getWord() & READ_RB_MASK) >> READ_RB_OFFSET != 0;
  }

  public boolean getReadRa() {
    return (getWord() & READ_RA_MASK) >> READ_RA_OFFSET != 0;
  }

  public int getRegisterA() {
    return (int) ((getWord() & REG_A_MASK) >> REG_A_OFFSET);
  }

  public int getRegisterB() {
    return (int) ((getWord() & REG_B_MASK) >> REG_B_OFFSET);
  }

  public int getRegisterC() {
    return (int) ((getWord() & REG_C_MASK) >> REG_C_OFFSET);
  }

  /**
   * Each offset is written as 6 plus a field position, so every field starts above the opcode's
   * low six bits. The mask is applied before the shift, so a mask and its offset must be changed
   * together.
   */
  private final static int CUSTOM_INSTRUCTION_NUM_OFFSET = 6;
  private final static long CUSTOM_INSTRUCTION_NUM_MASK = 16320L;
  private final static int WRITE_RC_OFFSET = 6 + 8;
  private final static long WRITE_RC_MASK = 16384L;
  private final static int READ_RB_OFFSET = 6 + 9;
  private final static long READ_RB_MASK = 32768L;
  private final static int READ_RA_OFFSET = 6 + 10;
  private final static long READ_RA_MASK = 65536L;
  public final static int REG_A_OFFSET = 6 + 21;
  public final static long REG_A_MASK = 4160749568L;
  public final static int REG_B_OFFSET = 6 + 16;
  public final static long REG_B_MASK = 130023424L;
  public final static int REG_C_OFFSET = 6 + 11;
  public final static long REG_C_MASK = 4063232L;
}
