package monitor.gdb.trace;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import monitor.gdb.GDB;
import monitor.gdb.instruction.IType;
import monitor.gdb.instruction.Instruction;
import monitor.gdb.instruction.InstructionFactory;
import monitor.misc.NodeLinkedList;

import org.junit.Test;

/**
 * One batch of trace messages through Sequence, as Trace feeds its pure sequence, with the
 * instruction words given by a GDB whose disassembly needs no server.
 */
public class SequenceTest {

	/** The exception address of examples/system.ptf, and a loop that falls through into it. */
	static final long MAIN = 0xC8000000L, LOOP = 0xC8000118L, EXC = 0xC8000120L;
	/** addi r0, r0, 0 */
	static final long ADDI = IType.OP_ADDI;

	/** An I-type branch at address to target, registers r0. */
	private static long branch(int opCode, long address, long target) {
		return ((target - address - 4) & 0xFFFF) << IType.IMM_OFFSET | opCode;
	}

	/** The blocks of a trace list, each as describe(Block) gives it. */
	public static String describe(NodeLinkedList<Block> list) {
		List<String> blocks = new ArrayList<String>();
		for(NodeLinkedList.Node<Block> n = list.getHead(); n != null; n = n.getNext())
			blocks.add(describe(n.value));
		return String.join(" ", blocks);
	}

	/** "start:end" of an instruction block (end exclusive), "blockxN" of a repeat, else the type. */
	private static String describe(Block block) {
		if(block instanceof InstructionBlock)
			return Long.toHexString(((InstructionBlock)block).getStartAddress()) + ":"
					+ Long.toHexString(((InstructionBlock)block).getEndAddress());
		if(block instanceof RepeatBlock)
			return describe(((RepeatBlock)block).getBlock()) + "x" + ((RepeatBlock)block).getRepeatCount();
		return block.getType().toString();
	}

	/**
	 * Main code takes an exception at c8000008. A PC check finds the handler (c8000120: addi,
	 * br c8000118) at its first instruction; it branches to the loop (c8000118: addi,
	 * bne c8000118), which runs twice and falls through into the handler, which branches to the
	 * loop again, where the target stops. Handler, loop, loop, handler compresses to X R(Y) X.
	 */
	@Test
	public void exceptionHandlerAroundARepeatedLoop() throws Exception {
		GDB gdb = new GDB() {
			@Override
			public Instruction disassembleAddress(long address) {
				return InstructionFactory.getSharedInstance().createInstruction(address,
						address == LOOP + 4 ? branch(IType.OP_BNE, address, LOOP)
						: address == EXC + 4 ? branch(IType.OP_BR, address, LOOP) : ADDI);
			}
		};
		Sequence seq = new Sequence("pure");
		seq.setExceptionAddress(EXC);
		// Branch codes, lowest first: jump (br), taken (bne), not taken (bne), jump (br).
		int branches = 1 | 3 << 2 | 2 << 4 | 1 << 6;
		seq.processTraceMessages(gdb, new LinkedList<Message>(Arrays.asList(
				new Message(MAIN, Message.TYPE_SYNC),
				new Message(MAIN + 8, Message.TYPE_INTERRUPT),
				new Message(EXC, Message.TYPE_GAP),
				new Message(branches, Message.TYPE_BR))), LOOP + 4);

		assertEquals("c8000000:c8000008 c8000120:c8000128 c8000118:c8000120x2 c8000120:c8000128 "
				+ "c8000118:c800011c", describe(seq.getList()));
	}
}
