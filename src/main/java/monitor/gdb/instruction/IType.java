/*
 * Decodes one 32-bit I-type instruction word into its 16-bit immediate and two 5-bit register
 * numbers, classifies it as a branch, load or store, and turns it into a DisplayInfo for display.
 * Two static tables drive the display: opCodeDispInfoMap gives each opcode a mnemonic and an
 * ordered layout of Fields, and fieldTypesMap turns each Fields entry into the public FieldTypes
 * stored beside that layout. getDisplayInfo walks the layout in order and builds a value array
 * parallel to the field type array, so the two must keep the same length and order. The class
 * holds no instance state of its own; everything is read from the word and address given to the
 * superclass.
 */
package monitor.gdb.instruction;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import monitor.Logger;
import monitor.gdb.instruction.DisplayInfo.FieldTypes;
import monitor.misc.UniqueArrayCollection;

public class IType extends Instruction {
	
	// Shifts/Masks For Shifting/Masking Instruction Fields
	public static final int IMM_OFFSET = 6;
	/**
	 * The immediate occupies bits 6 to 21, sixteen bits, so masking and shifting by IMM_OFFSET
	 * leaves a value from 0 to 0xFFFF before getImmValue sign-extends it.
	 */
	public static final long IMM_MASK = 0x003FFFC0;
	public static final int REG_A_OFFSET = 27;
	/**
	 * Register A is bits 27 to 31. The L suffix makes this mask a positive long; written as an int
	 * literal it would be negative and would widen to a mask with all upper 32 bits set.
	 */
	public static final long REG_A_MASK = 0xF8000000L;
	public static final int REG_B_OFFSET = 22;
	/**
	 * Register B is bits 22 to 26, so like register A it ranges from 0 to 31.
	 */
	public static final long REG_B_MASK = 0x07C00000;
	
	// Instruction Opcode Values
	public static final int OP_LDBU = 0x03;
	/**
	 * Each opcode value here has one entry in opCodeDispInfoMap, which getOpCodeAsString and
	 * getDisplayInfo both depend on; the branch, load and store values also drive isType.
	 */
	public static final int OP_ADDI = 0x04;
	public static final int OP_STB = 0x05;
	public static final int OP_BR = 0x06;
	public static final int OP_LDB = 0x07;
	public static final int OP_CMPGEI = 0x08;
	public static final int OP_LDHU = 0x0B;
	public static final int OP_ANDI = 0x0C;
	public static final int OP_STH = 0x0D;
	public static final int OP_BGE = 0x0E;
	public static final int OP_LDH = 0x0F;
	public static final int OP_CMPLTI = 0x10;
	public static final int OP_ORI = 0x14;
	public static final int OP_STW = 0x15;
	public static final int OP_BLT = 0x16;
	public static final int OP_LDW = 0x17;
	public static final int OP_CMPNEI = 0x18;
	public static final int OP_FLUSHDA = 0x1B;
	public static final int OP_XORI = 0x1C;
	public static final int OP_BNE = 0x1E;
	public static final int OP_CMPEQI = 0x20;
	public static final int OP_LDBUIO = 0x23;
	public static final int OP_MULI = 0x24;
	public static final int OP_STBIO = 0x25;
	public static final int OP_BEQ = 0x26;
	public static final int OP_LDBIO = 0x27;
	public static final int OP_CMPGEUI = 0x28;
	public static final int OP_LDHUIO = 0x2B;
	public static final int OP_ANDHI = 0x2C;
	public static final int OP_STHIO = 0x2D;
	public static final int OP_BGEU = 0x2E;
	public static final int OP_LDHIO = 0x2F;
	public static final int OP_CMPLTUI = 0x30;
	public static final int OP_INITD = 0x33;
	public static final int OP_ORHI = 0x34;
	public static final int OP_STWIO = 0x35;
	public static final int OP_BLTU = 0x36;
	public static final int OP_LDWIO = 0x37;
	public static final int OP_FLUSHD = 0x3B;
	public static final int OP_XORHI = 0x3C;
	
	/**
	 * The word and address are only handed to the superclass; each getter below re-reads the bits
	 * from getWord on every call.
	 */
	public IType(long address, long word) {
		super(address, word);
	}

	/**
	 * Precondition: the opcode must be a key of opCodeDispInfoMap, because HashMap.get returns
	 * null for an unknown key and the chained getOpCodeString call would then throw
	 * NullPointerException. The same holds for getDisplayInfo.
	 */
	@Override
	public String getOpCodeAsString() {
		return opCodeDispInfoMap.get(getOpCode()).getOpCodeString();
	}
	
	/**
	 * Each case returns directly, so nothing falls through to the final return except opcodes
	 * outside these groups, such as the arithmetic, compare and cache ones, which match no type. A
	 * branch answers true for two types: br is FLOW_CONTROL and UNCONDITIONAL_BRANCH, while bne is
	 * FLOW_CONTROL and CONDITIONAL_BRANCH. The io loads and stores count as LOAD and STORE like
	 * their plain forms.
	 */
	@Override
	public boolean isType(Type type) {
		switch (getOpCode()) {
			case OP_BR:
				return type == Type.FLOW_CONTROL
						|| type == Type.UNCONDITIONAL_BRANCH;
			case OP_BEQ:
			case OP_BGE:
			case OP_BGEU:
			case OP_BLT:
			case OP_BLTU:
			case OP_BNE:
				return type == Type.FLOW_CONTROL
						|| type == Type.CONDITIONAL_BRANCH;
			case OP_STB:
			case OP_STBIO:
			case OP_STH:
			case OP_STHIO:
			case OP_STW:
			case OP_STWIO:
				return type == Type.STORE;
				
			case OP_LDB:
			case OP_LDBIO:
			case OP_LDBU:
			case OP_LDBUIO:
			case OP_LDH:
			case OP_LDHIO:
			case OP_LDHU:
			case OP_LDHUIO:
			case OP_LDW:
			case OP_LDWIO:
				return type == Type.LOAD;
		}
		return false;
	}

	/**
	 * Values are boxed as Integer or Long depending on the case, and MEM_SIZE entries get null
	 * because their size is folded into the address field just before them.
	 */
	@Override
	public DisplayInfo getDisplayInfo() {
		Instruction.InternalDisplayInfo<Fields> info = opCodeDispInfoMap.get(getOpCode());
		
		Fields[] fields = info.getFields();
		// Set when OFFSET is met so that a later ADDRESS_LINK computes a branch target; this
		// relies on OFFSET coming before ADDRESS_LINK in the layout, as it does in every branch
		// entry of the table.
		boolean hasOffset = false;
		
		// One slot per layout entry, so slot i pairs with field type i in the returned
		// DisplayInfo.
		Object[] fieldValues = new Object[fields.length];
		for (int i = 0; i < fieldValues.length; ++i) {
			switch (fields[i]) {
				case MEM_SIZE_BYTE:
				case MEM_SIZE_HALF_WORD:
				case MEM_SIZE_FULL_WORD:
					// Values for these are handled in REGISTER_A_WITH_OFFSET_AS_ADDRESS and REGISTER_B_WITH_OFFSET_AS_ADDRESS
					fieldValues[i] = null;
					break;
				case OP_CODE:
					fieldValues[i] = info.getOpCodeString();
					break;
				case UNSIGNED_IMM:
					// Masking keeps only the low 16 bits of the sign-extended immediate, so a raw
					// field of 0xFFFF shows as 65535 rather than -1.
					fieldValues[i] = (getImmValue() & 0xFFFFL);
					break;
				case SIGNED_IMM:
					// Widened to Long with its sign kept, so a raw field of 0xFFFF shows as -1.
					fieldValues[i] = (long) getImmValue();
					break;
				case REGISTER_A:
					fieldValues[i] = getRegisterA();
					break;
				case REGISTER_A_WITH_OFFSET:
					// Packs register A into bits 0 to 7 and the immediate into bits 16 to 31 of
					// one Integer. The shifted immediate is signed, so for register 3 and offset
					// -4 the result is 0xFFFC0003, whose high half still holds the 16-bit offset
					// pattern.
					fieldValues[i] = (getRegisterA() & 0xFF) | (getImmValue() << 16);
					break;
				case REGISTER_A_WITH_OFFSET_AS_ADDRESS: {
					// The size comes from the very next layout entry, so an address field must
					// never be last in its layout or fields[i+1] throws
					// ArrayIndexOutOfBoundsException; if the next entry is not a MEM_SIZE one,
					// memSize stays 0.
					int memSize = 0;
					
					// Get MEM SIZE field value (note that NON_FIELD is the enum type for MEM SIZE)
					switch (fields[i+1]) {
						case MEM_SIZE_BYTE: memSize = 1; break;
						case MEM_SIZE_HALF_WORD: memSize = 2; break;
						case MEM_SIZE_FULL_WORD: memSize = 4; break;
					}
					
					// Packs the register in bits 0 to 7, the size in bits 8 to 15 and the offset
					// in bits 16 to 31. For ldw with register 2 and offset 8 this gives 2 | 4<<8 |
					// 8<<16 = 0x00080402.
					fieldValues[i] = (getRegisterA() & 0xFF) | (memSize << 8) | (getImmValue() << 16);
					break;
				}
				case REGISTER_B:
					fieldValues[i] = getRegisterB();
					break;
				case REGISTER_B_WITH_OFFSET:
					// Same packing as REGISTER_A_WITH_OFFSET but with register B, and no size
					// byte.
					fieldValues[i] = (getRegisterB() & 0xFF) | (getImmValue() << 16);
					break;
				case REGISTER_B_WITH_OFFSET_AS_ADDRESS:  {
					// Mirrors the register A case; the same rule about the following MEM_SIZE
					// entry applies.
					int memSize = 0;
					
					// Get MEM SIZE field value (note that NON_FIELD is the enum type for MEM SIZE)
					switch (fields[i+1]) {
						case MEM_SIZE_BYTE: memSize = 1; break;
						case MEM_SIZE_HALF_WORD: memSize = 2; break;
						case MEM_SIZE_FULL_WORD: memSize = 4; break;
					}
					
					fieldValues[i] = (getRegisterB() & 0xFF) | (memSize << 8) | (getImmValue() << 16);
					break;
				}
				case OFFSET:
					// Kept as the signed immediate, boxed as Integer.
					fieldValues[i] = getImmValue();
					hasOffset = true;
					break;
				case ADDRESS_LINK:
					// With an offset the link is the instruction address plus BYTE_SIZE plus the
					// signed offset: for bne at address 0x100 with offset -8 the link is 0x100 +
					// BYTE_SIZE - 8.
					if (hasOffset) {
						// Note that the offset is always the value before the address link
						fieldValues[i] = getAddress() + BYTE_SIZE + getImmValue();
					}
					else {
						// Without an offset the immediate is used as an absolute value,
						// sign-extended and then cut to 32 bits, so -4 becomes 0xFFFFFFFC.
						fieldValues[i] = getImmValue() & 0xFFFFFFFFL;
					}
					break;
				default:
					Logger.error("ERROR: Invalid field.");
			}
		}
		
		// The field type array was built once when the class loaded, so no type mapping happens
		// per call.
		return new DisplayInfo(info.getFieldTypes(), fieldValues);
	}
	
	/**
	 * The cast to short sign-extends the 16-bit field, so 0x7FFF gives 32767 and 0xFFFC gives -4;
	 * callers that need the raw bits mask with 0xFFFF, as the UNSIGNED_IMM case does.
	 */
	public int getImmValue() {
		return (short) ((getWord() & IMM_MASK) >> IMM_OFFSET);
	}
	
	/**
	 * The result is always 0 to 31, since only five bits survive the mask and shift.
	 */
	public int getRegisterA() {
		return (int) ((getWord() & REG_A_MASK) >> REG_A_OFFSET);
	}
	
	public int getRegisterB() {
		return (int) ((getWord() & REG_B_MASK) >> REG_B_OFFSET);
	}
	
	/**
	 * Internal layout entries; each names what one display slot shows and selects how
	 * getDisplayInfo computes its value. The MEM_SIZE entries carry no value of their own and only
	 * tell the preceding AS_ADDRESS entry the access width.
	 */
	private enum Fields {
		OP_CODE,
		UNSIGNED_IMM, SIGNED_IMM,
		REGISTER_A, REGISTER_A_WITH_OFFSET, REGISTER_A_WITH_OFFSET_AS_ADDRESS,
		REGISTER_B, REGISTER_B_WITH_OFFSET, REGISTER_B_WITH_OFFSET_AS_ADDRESS,
		OFFSET, ADDRESS_LINK,
		MEM_SIZE_BYTE, MEM_SIZE_HALF_WORD, MEM_SIZE_FULL_WORD
	}
	
	// Maps fields to field types
	private static final HashMap<Fields, FieldTypes> fieldTypesMap;
	static {
		// Every Fields constant needs an entry here, or the derived field type array would hold
		// null in its slot. The three MEM_SIZE entries map to NON_FIELD, matching the null values
		// getDisplayInfo gives them.
		fieldTypesMap = new HashMap<Fields, FieldTypes>();
		
		fieldTypesMap.put(Fields.OP_CODE, FieldTypes.OP_CODE);
		fieldTypesMap.put(Fields.UNSIGNED_IMM, FieldTypes.IMMEDIATE);
		fieldTypesMap.put(Fields.SIGNED_IMM, FieldTypes.IMMEDIATE);
		fieldTypesMap.put(Fields.REGISTER_A, FieldTypes.REGISTER);
		fieldTypesMap.put(Fields.REGISTER_A_WITH_OFFSET, FieldTypes.REGISTER_WITH_OFFSET);
		fieldTypesMap.put(Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, FieldTypes.REGISTER_WITH_OFFSET_AS_ADDRESS);
		fieldTypesMap.put(Fields.REGISTER_B, FieldTypes.REGISTER);
		fieldTypesMap.put(Fields.REGISTER_B_WITH_OFFSET, FieldTypes.REGISTER_WITH_OFFSET);
		fieldTypesMap.put(Fields.REGISTER_B_WITH_OFFSET_AS_ADDRESS, FieldTypes.REGISTER_WITH_OFFSET_AS_ADDRESS);
		fieldTypesMap.put(Fields.OFFSET, FieldTypes.OFFSET);
		fieldTypesMap.put(Fields.ADDRESS_LINK, FieldTypes.ADDRESS_LINK);
		fieldTypesMap.put(Fields.MEM_SIZE_BYTE, FieldTypes.NON_FIELD);
		fieldTypesMap.put(Fields.MEM_SIZE_HALF_WORD, FieldTypes.NON_FIELD);
		fieldTypesMap.put(Fields.MEM_SIZE_FULL_WORD, FieldTypes.NON_FIELD);
	}
	
	// Maps instruction types to formats and names
	private static final HashMap<Integer, InternalDisplayInfo<Fields>> opCodeDispInfoMap;
	static {
		// This block must stay after the fieldTypesMap block, because Java runs static
		// initializers in textual order and the loop at its end reads fieldTypesMap; placed
		// earlier, that map would still be null.
		opCodeDispInfoMap = new HashMap<Integer, InternalDisplayInfo<Fields>>();
		UniqueArrayCollection<Fields> fieldsArrays = new UniqueArrayCollection<Fields>(); 
		
		// Loads and stores share one layout shape: register B as the data register, then register
		// A with the offset as the address, then the access width. Arithmetic and compare entries
		// list register B, register A and an immediate, signed or unsigned per mnemonic.
		opCodeDispInfoMap.put(OP_LDBU, new InternalDisplayInfo<Fields>("ldbu", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, Fields.MEM_SIZE_BYTE})));
		opCodeDispInfoMap.put(OP_ADDI, new InternalDisplayInfo<Fields>("addi", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A, Fields.SIGNED_IMM})));
		opCodeDispInfoMap.put(OP_STB, new InternalDisplayInfo<Fields>("stb", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, Fields.MEM_SIZE_BYTE})));
		// br shows no registers; the conditional branches list register A and register B before
		// the offset and the link.
		opCodeDispInfoMap.put(OP_BR, new InternalDisplayInfo<Fields>("br", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.OFFSET, Fields.ADDRESS_LINK})));
		opCodeDispInfoMap.put(OP_LDB, new InternalDisplayInfo<Fields>("ldb", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, Fields.MEM_SIZE_BYTE})));
		opCodeDispInfoMap.put(OP_CMPGEI, new InternalDisplayInfo<Fields>("cmpgei", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A, Fields.SIGNED_IMM})));
		opCodeDispInfoMap.put(OP_LDHU, new InternalDisplayInfo<Fields>("ldhu", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, Fields.MEM_SIZE_HALF_WORD})));
		opCodeDispInfoMap.put(OP_ANDI, new InternalDisplayInfo<Fields>("andi", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A, Fields.UNSIGNED_IMM})));
		opCodeDispInfoMap.put(OP_STH, new InternalDisplayInfo<Fields>("sth", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, Fields.MEM_SIZE_HALF_WORD})));
		opCodeDispInfoMap.put(OP_BGE, new InternalDisplayInfo<Fields>("bge", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_A, Fields.REGISTER_B, Fields.OFFSET, Fields.ADDRESS_LINK})));
		opCodeDispInfoMap.put(OP_LDH, new InternalDisplayInfo<Fields>("ldh", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, Fields.MEM_SIZE_HALF_WORD})));
		opCodeDispInfoMap.put(OP_CMPLTI, new InternalDisplayInfo<Fields>("cmplti", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A, Fields.SIGNED_IMM})));
		opCodeDispInfoMap.put(OP_ORI, new InternalDisplayInfo<Fields>("ori", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A, Fields.UNSIGNED_IMM})));
		opCodeDispInfoMap.put(OP_STW, new InternalDisplayInfo<Fields>("stw", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, Fields.MEM_SIZE_FULL_WORD})));
		opCodeDispInfoMap.put(OP_BLT, new InternalDisplayInfo<Fields>("blt", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_A, Fields.REGISTER_B, Fields.OFFSET, Fields.ADDRESS_LINK})));
		opCodeDispInfoMap.put(OP_LDW, new InternalDisplayInfo<Fields>("ldw", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A_WITH_OFFSET_AS_ADDRESS, Fields.MEM_SIZE_FULL_WORD})));
		opCodeDispInfoMap.put(OP_CMPNEI, new InternalDisplayInfo<Fields>("cmpnei", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A, Fields.SIGNED_IMM})));
		// flushda, flushd and initd show only register A with its offset, and the io loads and
		// stores use that same packed field with no width entry after it.
		opCodeDispInfoMap.put(OP_FLUSHDA, new InternalDisplayInfo<Fields>("flushda", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_A_WITH_OFFSET})));
		opCodeDispInfoMap.put(OP_XORI, new InternalDisplayInfo<Fields>("xori", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A, Fields.UNSIGNED_IMM})));
		opCodeDispInfoMap.put(OP_BNE, new InternalDisplayInfo<Fields>("bne", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_A, Fields.REGISTER_B, Fields.OFFSET, Fields.ADDRESS_LINK})));
		opCodeDispInfoMap.put(OP_CMPEQI, new InternalDisplayInfo<Fields>("cmpeqi", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A, Fields.SIGNED_IMM})));
		opCodeDispInfoMap.put(OP_LDBUIO, new InternalDisplayInfo<Fields>("ldbuio", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A_WITH_OFFSET})));
		opCodeDispInfoMap.put(OP_MULI, new InternalDisplayInfo<Fields>("muli", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A, Fields.SIGNED_IMM})));
		opCodeDispInfoMap.put(OP_STBIO, new InternalDisplayInfo<Fields>("stbio", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A_WITH_OFFSET})));
		opCodeDispInfoMap.put(OP_BEQ, new InternalDisplayInfo<Fields>("beq", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_A, Fields.REGISTER_B, Fields.OFFSET, Fields.ADDRESS_LINK})));
		opCodeDispInfoMap.put(OP_LDBIO, new InternalDisplayInfo<Fields>("ldbio", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A_WITH_OFFSET})));
		opCodeDispInfoMap.put(OP_CMPGEUI, new InternalDisplayInfo<Fields>("cmpgeui", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A, Fields.UNSIGNED_IMM})));
		opCodeDispInfoMap.put(OP_LDHUIO, new InternalDisplayInfo<Fields>("ldhuio", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A_WITH_OFFSET})));
		opCodeDispInfoMap.put(OP_ANDHI, new InternalDisplayInfo<Fields>("andhi", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A, Fields.UNSIGNED_IMM})));
		opCodeDispInfoMap.put(OP_STHIO, new InternalDisplayInfo<Fields>("sthio", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A_WITH_OFFSET})));
		opCodeDispInfoMap.put(OP_BGEU, new InternalDisplayInfo<Fields>("bgeu", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_A, Fields.REGISTER_B, Fields.OFFSET, Fields.ADDRESS_LINK})));
		opCodeDispInfoMap.put(OP_LDHIO, new InternalDisplayInfo<Fields>("ldhio", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A_WITH_OFFSET})));
		opCodeDispInfoMap.put(OP_CMPLTUI, new InternalDisplayInfo<Fields>("cmpltui", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A, Fields.UNSIGNED_IMM})));
		opCodeDispInfoMap.put(OP_INITD, new InternalDisplayInfo<Fields>("initd", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_A_WITH_OFFSET})));
		opCodeDispInfoMap.put(OP_ORHI, new InternalDisplayInfo<Fields>("orhi", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A, Fields.UNSIGNED_IMM})));
		opCodeDispInfoMap.put(OP_STWIO, new InternalDisplayInfo<Fields>("stwio", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A_WITH_OFFSET})));
		opCodeDispInfoMap.put(OP_BLTU, new InternalDisplayInfo<Fields>("bltu", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_A, Fields.REGISTER_B, Fields.OFFSET, Fields.ADDRESS_LINK})));
		opCodeDispInfoMap.put(OP_LDWIO, new InternalDisplayInfo<Fields>("ldwio", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A_WITH_OFFSET})));
		opCodeDispInfoMap.put(OP_FLUSHD, new InternalDisplayInfo<Fields>("flushd", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_A_WITH_OFFSET})));
		opCodeDispInfoMap.put(OP_XORHI, new InternalDisplayInfo<Fields>("xorhi", fieldsArrays.getArray(new Fields[] {Fields.OP_CODE, Fields.REGISTER_B, Fields.REGISTER_A, Fields.UNSIGNED_IMM})));
		
		// Derives for each entry a FieldTypes array parallel to its Fields layout and stores it
		// with setFieldTypes; getDisplayInfo hands this array to DisplayInfo unchanged, so its
		// index i must describe value i.
		UniqueArrayCollection<DisplayInfo.FieldTypes> fieldTypesArrays = new UniqueArrayCollection<DisplayInfo.FieldTypes>();
		Collection<InternalDisplayInfo<Fields>> dispInfos = opCodeDispInfoMap.values();
		Iterator<InternalDisplayInfo<Fields>> iter = dispInfos.iterator();
		while (iter.hasNext()) {
			InternalDisplayInfo<Fields> dispInfo = iter.next();
			Fields[] fields = dispInfo.getFields();
			FieldTypes[] fieldTypes = new FieldTypes[fields.length];
			for (int fieldIndex = 0; fieldIndex < fields.length; ++fieldIndex) {
				fieldTypes[fieldIndex] = fieldTypesMap.get(fields[fieldIndex]);
			}
			dispInfo.setFieldTypes(fieldTypesArrays.getArray(fieldTypes));
		}
	}
}
