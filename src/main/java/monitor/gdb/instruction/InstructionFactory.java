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
		Constructor iType = null;
		Constructor jType = null;
		Constructor rType = null;
		Constructor customInstruction = null;
		try {
			// CustomInstruction's constructor is package-private, so getDeclaredConstructor is
			// needed; getConstructor only finds public ones.
			iType = IType.class.getDeclaredConstructor(new Class[] { long.class, long.class });
			jType = JType.class.getDeclaredConstructor(new Class[] { long.class, long.class });
			rType = RType.class.getDeclaredConstructor(new Class[] { long.class, long.class });
			customInstruction = CustomInstruction.class.getDeclaredConstructor(new Class[] { long.class, long.class });
		} catch (NoSuchMethodException e) {
			// A missing constructor exits the JVM during class initialisation.
			System.err.println(e);
			System.exit(-1);
		}

		// map opcodes to instruction type constructors
		instrTypeMap.put(0x03, iType);
		instrTypeMap.put(0x04, iType);
		instrTypeMap.put(0x05, iType);
		instrTypeMap.put(0x06, iType);
		instrTypeMap.put(0x07, iType);
		instrTypeMap.put(0x08, iType);
		instrTypeMap.put(0x0B, iType);
		instrTypeMap.put(0x0C, iType);
		instrTypeMap.put(0x0D, iType);
		instrTypeMap.put(0x0E, iType);
		instrTypeMap.put(0x0F, iType);
		instrTypeMap.put(0x10, iType);
		instrTypeMap.put(0x14, iType);
		instrTypeMap.put(0x15, iType);
		instrTypeMap.put(0x16, iType);
		instrTypeMap.put(0x17, iType);
		instrTypeMap.put(0x18, iType);
		instrTypeMap.put(0x1B, iType);
		instrTypeMap.put(0x1C, iType);
		instrTypeMap.put(0x1E, iType);
		instrTypeMap.put(0x20, iType);
		instrTypeMap.put(0x23, iType);
		instrTypeMap.put(0x24, iType);
		instrTypeMap.put(0x25, iType);
		instrTypeMap.put(0x26, iType);
		instrTypeMap.put(0x27, iType);
		instrTypeMap.put(0x28, iType);
		instrTypeMap.put(0x2B, iType);
		instrTypeMap.put(0x2C, iType);
		instrTypeMap.put(0x2D, iType);
		instrTypeMap.put(0x2E, iType);
		instrTypeMap.put(0x2F, iType);
		instrTypeMap.put(0x30, iType);
		instrTypeMap.put(0x33, iType);
		instrTypeMap.put(0x34, iType);
		instrTypeMap.put(0x35, iType);
		instrTypeMap.put(0x36, iType);
		instrTypeMap.put(0x37, iType);
		instrTypeMap.put(0x3B, iType);
		instrTypeMap.put(0x3C, iType);

		instrTypeMap.put(0x00, jType);

		instrTypeMap.put(0x3A, rType);

		instrTypeMap.put(0x32, customInstruction);
	}
}
