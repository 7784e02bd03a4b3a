/*
 * Base class for decoded instructions: it holds an address and a raw word, extracts the opcode
 * from the word, and leaves text, display fields and type classification to subclasses. Static
 * helpers validate instruction addresses, logging and throwing IllegalArgumentException on bad
 * input. Other helpers map register indices to names and numeric ids.
 */
package monitor.gdb.instruction;

import monitor.Logger;
import monitor.Util;

public abstract class Instruction {
  Instruction(long address) {
    this.address = address;
  }

  Instruction(long address, long word) {
    this.address = address;
    this.word = word;
  }

  public long getAddress() {
    return this.address;
  }

  public long getWord() {
    return this.word;
  }

  public String getWordAsString() {
    return Util.longToHex(this.word, 8);
  }

  public int getOpCode() {
    // The opcode is the word's low six bits; for example, word 0x00000046 gives opcode 0x06.
    return (int) ((this.word & OP_CODE_MASK) >> OP_CODE_OFFSET);
  }

  public abstract String getOpCodeAsString();

  public abstract DisplayInfo getDisplayInfo();

  public abstract boolean isType(Type type);

  public static enum Type {
    UNCONDITIONAL_BRANCH, CONDITIONAL_BRANCH, INDIRECT_BRANCH, FLOW_CONTROL, STORE, LOAD,
  }

  public static void checkAddress(long address) {
    // With BYTE_SIZE 4 the realign mask is 3, so an address passes only when its low two bits are
    // zero: 0x1004 passes and 0x1006 throws.
    if ((address & Instruction.INSTRUCTION_ADDRESS_REALIGN_MASK) != 0) {
      String msg = "Address value '"
          + Util.longToHex(address, 8)
          + "' is not aligned on an instruction memory address.";
      Logger.error("ERROR: " + msg);
      throw new IllegalArgumentException(msg);
    }

  }

  public static void checkAddress(long startAddress, long endAddress) {
    checkAddress(startAddress);
    checkAddress(endAddress);
    // Equal start and end addresses are allowed and describe an empty range.
    if (endAddress < startAddress) {
      String msg = "End address '" + Util.longToHex(endAddress, 8)
          + "' is before the start address '"
          + Util.longToHex(startAddress, 8) + "'.";
      Logger.error("ERROR: " + msg);
      throw new IllegalArgumentException(msg);
    }
  }

  /**
   * Indices outside 0..31 throw ArrayIndexOutOfBoundsException, since no range check is done here.
   */
  public static String getRegisterName(int reg) {
    return REGISTER_NAME[reg];
  }

  public static int getRegisterId(int reg) {
    return REGISTER_ID[reg];
  }

  public static String getControlRegisterName(int reg) {
    return CONTROL_REGISTER_NAME[reg];
  }

  public static int getControlRegisterId(int reg) {
    return CONTROL_REGISTER_ID[reg];
  }

  private final static String[] REGISTER_NAME = { "zero", "r1", "r2", "r3",
      "r4", "r5", "r6", "r7", "r8", "r9", "r10", "r11", "r12", "r13", "r14",
      "r15", "r16", "r17", "r18", "r19", "r20", "r21", "r22", "r23", "et",
      "bt", "gp", "sp", "fp", "ea", "ba", "ra" };
  /**
   * Each general register id is its index plus one, and the control register ids continue after
   * them from 33.
   */
  private final static int[] REGISTER_ID = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
      11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
      29, 30, 31, 32 };
  private final static String[] CONTROL_REGISTER_NAME = { "status", "estatus",
      "bstatus", "ienable", "ipending", "cpuid" };
  private final static int[] CONTROL_REGISTER_ID = { 33, 34, 35, 36, 37, 38 };

  private long address;

  private long word;

  public final static int BYTE_SIZE = 0x4;

  public final static long OP_CODE_MASK = 63L;
  public final static int OP_CODE_OFFSET = 0;
  private final static long INSTRUCTION_ADDRESS_REALIGN_MASK = BYTE_SIZE - 1;

  /**
   * Holds an opcode string and typed field values for subclasses that build display output. The
   * two-argument constructor leaves the field types null until setFieldTypes is called.
   */
  protected static class InternalDisplayInfo<F> {
    InternalDisplayInfo(String opCodeString, F[] fields) {
      this.opCodeString = opCodeString;
      this.fields = fields;
    }

    InternalDisplayInfo(String opCodeString, F[] fields,
        DisplayInfo.FieldTypes[] fieldTypes) {
      this.opCodeString = opCodeString;
      this.fields = fields;
      this.fieldTypes = fieldTypes;
    }

    String getOpCodeString() {
      return this.opCodeString;
    }

    F[] getFields() {
      return this.fields;
    }

    DisplayInfo.FieldTypes[] getFieldTypes() {
      return this.fieldTypes;
    }

    void setFieldTypes(DisplayInfo.FieldTypes[] fieldTypes) {
      this.fieldTypes = fieldTypes;
    }


    private String opCodeString;
    private F[] fields;
    private DisplayInfo.FieldTypes[] fieldTypes;
  }
}
