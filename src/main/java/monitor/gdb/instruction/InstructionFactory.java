package monitor.gdb.instruction;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import monitor.Logger;

/**
 * Shared singleton that maps the 6-bit opcode to a (long, long) constructor and calls it by
 * reflection.
 */
public final class InstructionFactory {
	public Instruction createInstruction(long address, long word) {
		int opCode = (int) ((word & Instruction.OP_CODE_MASK) >> Instruction.OP_CODE_OFFSET);

		// Opcodes not in the map become InvalidInstruction, which keeps the word.
		if (instrTypeMap.containsKey(opCode)) {
			try {
				Constructor constructor = instrTypeMap.get(opCode);
				return (Instruction) constructor.newInstance(address, word);
			} catch (Exception e) {
				// A failed construction is only logged, so this method can return null.
				Logger.error("ERROR: Could not instantiate instruction object. (" + e + ")");

			}
		} else
			return new InvalidInstruction(address, word);

		return null;
	}

	private InstructionFactory() {

	}

	public static InstructionFactory getSharedInstance() {
		return sharedInstance;
	}

	private final static InstructionFactory sharedInstance = new InstructionFactory();

	private final static HashMap<Integer, Constructor> instrTypeMap = new HashMap<Integer, Constructor>();
	static {
		Constructor IType1 = null;
		Constructor JType1 = null;
		Constructor RType1 = null;
		Constructor customInstruction = null;
		try {
			// CustomInstruction's constructor is package-private, so getDeclaredConstructor is
			// needed; getConstructor only finds public ones.
			IType1 = IType.class.getDeclaredConstructor(new Class[] { long.class, long.class });
			JType1 = JType.class.getDeclaredConstructor(new Class[] { long.class, long.class });
			RType1 = RType.class.getDeclaredConstructor(new Class[] { long.class, long.class });
			customInstruction = CustomInstruction.class.getDeclaredConstructor(new Class[] { long.class, long.class });
		} catch (NoSuchMethodException e) {
			// A missing constructor exits the JVM during class initialisation.
			System.err.println(e);
			System.exit(-1);
		}

		// map opcodes to instruction type constructors
		instrTypeMap.put(0x03, IType1);
		instrTypeMap.put(0x04, IType1);
		instrTypeMap.put(0x05, IType1);
		instrTypeMap.put(0x06, IType1);
		instrTypeMap.put(0x07, IType1);
		instrTypeMap.put(0x08, IType1);
		instrTypeMap.put(0x0B, IType1);
		instrTypeMap.put(0x0C, IType1);
		instrTypeMap.put(0x0D, IType1);
		instrTypeMap.put(0x0E, IType1);
		instrTypeMap.put(0x0F, IType1);
		instrTypeMap.put(0x10, IType1);
		instrTypeMap.put(0x14, IType1);
		instrTypeMap.put(0x15, IType1);
		instrTypeMap.put(0x16, IType1);
		instrTypeMap.put(0x17, IType1);
		instrTypeMap.put(0x18, IType1);
		instrTypeMap.put(0x1B, IType1);
		instrTypeMap.put(0x1C, IType1);
		instrTypeMap.put(0x1E, IType1);
		instrTypeMap.put(0x20, IType1);
		instrTypeMap.put(0x23, IType1);
		instrTypeMap.put(0x24, IType1);
		instrTypeMap.put(0x25, IType1);
		instrTypeMap.put(0x26, IType1);
		instrTypeMap.put(0x27, IType1);
		instrTypeMap.put(0x28, IType1);
		instrTypeMap.put(0x2B, IType1);
		instrTypeMap.put(0x2C, IType1);
		instrTypeMap.put(0x2D, IType1);
		instrTypeMap.put(0x2E, IType1);
		instrTypeMap.put(0x2F, IType1);
		instrTypeMap.put(0x30, IType1);
		instrTypeMap.put(0x33, IType1);
		instrTypeMap.put(0x34, IType1);
		instrTypeMap.put(0x35, IType1);
		instrTypeMap.put(0x36, IType1);
		instrTypeMap.put(0x37, IType1);
		instrTypeMap.put(0x3B, IType1);
		instrTypeMap.put(0x3C, IType1);

		instrTypeMap.put(0x00, JType1);

		instrTypeMap.put(0x3A, RType1);

		instrTypeMap.put(0x32, customInstruction);
	}
}
