/*
 * Builds Instruction objects from raw words by looking up the word's opcode in a static table of
 * constructors. The table is filled once at class load by reflection. It registers the IType
 * constructor for many opcodes, and one opcode each for JType, RType and CustomInstruction.
 * Callers go through the single shared instance.
 */
package monitor.gdb.instruction;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import monitor.Logger;

public final class InstructionFactory {
	public Instruction createInstruction(long address, long word) {
		int opCode = (int) ((word & Instruction.OP_CODE_MASK) >> Instruction.OP_CODE_OFFSET);

		// Opcodes absent from the table give an InvalidInstruction that still keeps the original
		// word.
		if (instrTypeMap.containsKey(opCode)) {
			try {
				Constructor constructor = instrTypeMap.get(opCode);
				// The long arguments are boxed to Long, and newInstance unboxes them to match the
				// (long, long) signature.
				return (Instruction) constructor.newInstance(address, word);
			} catch (Exception e) {
				Logger.error("ERROR: Could not instantiate instruction object. (" + e + ")");

			}
		} else
			return new InvalidInstruction(address, word);

		// This is reached only when construction threw, so the caller then receives null.
		return null;
	}

	/**
	 * The constructor is private, so the only instance is sharedInstance.
	 */
	private InstructionFactory() {

	}

	public static InstructionFactory getSharedInstance() {
		return sharedInstance;
	}

	private final static InstructionFactory sharedInstance = new InstructionFactory();

	/**
	 * Keys are opcode values; a later put with the same key would replace an earlier constructor.
	 */
	private final static HashMap<Integer, Constructor> instrTypeMap = new HashMap<Integer, Constructor>();
	static {
		Constructor iType = null;
		Constructor jType = null;
		Constructor rType = null;
		Constructor customInstruction = null;
		// If any (long, long) constructor is missing, the exception is printed and the JVM exits
		// with status -1 during class initialization.
		try {
			iType = IType.class.getDeclaredConstructor(new Class[] { long.class, long.class });
			jType = JType.class.getDeclaredConstructor(new Class[] { long.class, long.class });
			rType = RType.class.getDeclaredConstructor(new Class[] { long.class, long.class });
			customInstruction = CustomInstruction.class.getDeclaredConstructor(new Class[] { long.class, long.class });
		} catch (NoSuchMethodException e) {
			System.err.println(e);
			System.exit(-1);
		}

		// map opcodes to instruction type constructors
		instrTypeMap.put(IType.OP_LDBU, iType);
		instrTypeMap.put(IType.OP_ADDI, iType);
		instrTypeMap.put(IType.OP_STB, iType);
		instrTypeMap.put(IType.OP_BR, iType);
		instrTypeMap.put(IType.OP_LDB, iType);
		instrTypeMap.put(IType.OP_CMPGEI, iType);
		instrTypeMap.put(IType.OP_LDHU, iType);
		instrTypeMap.put(IType.OP_ANDI, iType);
		instrTypeMap.put(IType.OP_STH, iType);
		instrTypeMap.put(IType.OP_BGE, iType);
		instrTypeMap.put(IType.OP_LDH, iType);
		instrTypeMap.put(IType.OP_CMPLTI, iType);
		instrTypeMap.put(IType.OP_ORI, iType);
		instrTypeMap.put(IType.OP_STW, iType);
		instrTypeMap.put(IType.OP_BLT, iType);
		instrTypeMap.put(IType.OP_LDW, iType);
		instrTypeMap.put(IType.OP_CMPNEI, iType);
		instrTypeMap.put(IType.OP_FLUSHDA, iType);
		instrTypeMap.put(IType.OP_XORI, iType);
		instrTypeMap.put(IType.OP_BNE, iType);
		instrTypeMap.put(IType.OP_CMPEQI, iType);
		instrTypeMap.put(IType.OP_LDBUIO, iType);
		instrTypeMap.put(IType.OP_MULI, iType);
		instrTypeMap.put(IType.OP_STBIO, iType);
		instrTypeMap.put(IType.OP_BEQ, iType);
		instrTypeMap.put(IType.OP_LDBIO, iType);
		instrTypeMap.put(IType.OP_CMPGEUI, iType);
		instrTypeMap.put(IType.OP_LDHUIO, iType);
		instrTypeMap.put(IType.OP_ANDHI, iType);
		instrTypeMap.put(IType.OP_STHIO, iType);
		instrTypeMap.put(IType.OP_BGEU, iType);
		instrTypeMap.put(IType.OP_LDHIO, iType);
		instrTypeMap.put(IType.OP_CMPLTUI, iType);
		instrTypeMap.put(IType.OP_INITD, iType);
		instrTypeMap.put(IType.OP_ORHI, iType);
		instrTypeMap.put(IType.OP_STWIO, iType);
		instrTypeMap.put(IType.OP_BLTU, iType);
		instrTypeMap.put(IType.OP_LDWIO, iType);
		instrTypeMap.put(IType.OP_FLUSHD, iType);
		instrTypeMap.put(IType.OP_XORHI, iType);

		instrTypeMap.put(JType.OP_CALL, jType);

		instrTypeMap.put(0x3A, rType);

		instrTypeMap.put(0x32, customInstruction);
	}
}
