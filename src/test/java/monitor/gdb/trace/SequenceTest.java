package monitor.gdb.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import monitor.Globals;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.gdb.ConnectionBusyException;
import monitor.gdb.GDB;
import monitor.gdb.GDBConnection;
import monitor.gdb.event.TraceListener;
import monitor.gdb.instruction.IType;
import monitor.gdb.instruction.Instruction;
import monitor.gdb.instruction.InstructionFactory;
import monitor.misc.NodeLinkedList;
import monitor.ui.WindowFactory;

import org.junit.Test;

/**
 * Batches of trace messages through Sequence, as Trace feeds its pure sequence, with the
 * instruction words given by a GDB whose disassembly needs no server; and Trace reading a
 * board's trace buffer through a connection that stands in for the server.
 */
public class SequenceTest {

	/** The exception address of examples/system.ptf, and a loop that falls through into it. */
	public static final long MAIN = 0xC8000000L, LOOP = 0xC8000118L, EXC = 0xC8000120L;
	/** addi r0, r0, 0 */
	static final long ADDI = IType.OP_ADDI;

	/** An I-type branch at address to target, registers r0. */
	public static long branch(int opCode, long address, long target) {
		return ((target - address - 4) & 0xFFFF) << IType.IMM_OFFSET | opCode;
	}

	/** The blocks of a trace list, each as describe(Block) gives it. */
	public static String describe(NodeLinkedList<Block> list) {
		List<String> blocks = new ArrayList<String>();
		for(NodeLinkedList.Node<Block> n = list.getHead(); n != null; n = n.getNext())
			blocks.add(describe(n.value));
		return String.join(" ", blocks);
	}

	/**
	 * "start:end" of an instruction block (end exclusive), "blockxN" of a repeat, "(block ...)" of
	 * a sequence, else the type.
	 */
	private static String describe(Block block) {
		if(block instanceof InstructionBlock)
			return Long.toHexString(((InstructionBlock)block).getStartAddress()) + ":"
					+ Long.toHexString(((InstructionBlock)block).getEndAddress());
		if(block instanceof RepeatBlock)
			return describe(((RepeatBlock)block).getBlock()) + "x" + ((RepeatBlock)block).getRepeatCount();
		if(block instanceof SequenceBlock) {
			List<String> blocks = new ArrayList<String>();
			for(Block b : ((SequenceBlock)block).getBlocks())
				blocks.add(describe(b));
			return "(" + String.join(" ", blocks) + ")";
		}
		return block.getType().toString();
	}

	/** A GDB whose memory holds the given pairs of address and word, and addi everywhere else. */
	public static GDB memory(final long... addressesAndWords) {
		return new GDB() {
			@Override
			public Instruction disassembleAddress(long address) {
				long word = ADDI;
				for(int i = 0; i < addressesAndWords.length; i += 2)
					if(addressesAndWords[i] == address) word = addressesAndWords[i + 1];
				return InstructionFactory.getSharedInstance().createInstruction(address, word);
			}

			@Override
			public Instruction[] disassembleRegion(long startAddress, long endAddress) {
				Instruction[] instrs = new Instruction[(int)(endAddress - startAddress) / 4];
				for(int i = 0; i < instrs.length; i++)
					instrs[i] = disassembleAddress(startAddress + 4 * i);
				return instrs;
			}
		};
	}

	/** The pure sequence of one run from start, with the given branch codes, stopped at stop. */
	public static Sequence sequence(GDB gdb, long start, long stop, int... codes) throws Exception {
		Sequence seq = new Sequence("pure");
		seq.processTraceMessages(gdb, run(start, codes), stop);
		return seq;
	}

	/** The messages of a run from start: its sync point, then the branch codes, 16 a message. */
	static LinkedList<Message> run(long start, int... codes) {
		LinkedList<Message> msgs = new LinkedList<Message>();
		msgs.add(new Message(start, Message.TYPE_SYNC));
		for(int i = 0; i < codes.length; i += 16) {
			long data = 0;
			for(int j = i; j < codes.length && j < i + 16; j++)
				data |= (long)codes[j] << 2 * (j - i);
			msgs.add(new Message(data, Message.TYPE_BR));
		}
		return msgs;
	}

	/** Branch codes: br or call, conditional not taken, conditional taken. */
	public static final int J = 1, N = 2, T = 3;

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

	/**
	 * A loop (c8000000: bne c800000c; two addi; c800000c: br c8000000) whose branch is taken
	 * three times between each not taken one. The repeats that absorb their neighbours are the
	 * shared ones, so the two rounds of the pattern compress alike.
	 */
	@Test
	public void loopWithTwoPaths() throws Exception {
		GDB gdb = memory(MAIN, branch(IType.OP_BNE, MAIN, MAIN + 12), MAIN + 12, branch(IType.OP_BR, MAIN + 12, MAIN));
		Sequence seq = new Sequence("pure");
		seq.processTraceMessages(gdb, run(MAIN, T, J, N, J, T, J, T, J, T, J, N, J, T, J, T, J, T, J, N, J), MAIN);

		assertEquals("c8000000:c8000004 (((c800000c:c8000010 c8000000:c8000004) c8000004:c800000c) "
				+ "(c800000c:c8000010 c8000000:c8000004)x3)x2 ((c800000c:c8000010 c8000000:c8000004) "
				+ "c8000004:c800000c) c800000c:c8000010 c8000000:c8000000", describe(seq.getList()));
	}

	/**
	 * A loop (c8000000: bne c8000008; c8000004: bne c8000000; c8000008: br c8000000) run through
	 * c8000004 once in every few rounds. The shorter run c8000004, c8000000, c8000008 lies inside
	 * every copy of the longer one that starts at c8000000, so it forms no group of its own.
	 */
	@Test
	public void loopRunInsideALongerLoopRun() throws Exception {
		GDB gdb = memory(MAIN, branch(IType.OP_BNE, MAIN, MAIN + 8), MAIN + 4, branch(IType.OP_BNE, MAIN + 4, MAIN),
				MAIN + 8, branch(IType.OP_BR, MAIN + 8, MAIN));
		Sequence seq = new Sequence("pure");
		// Rounds through c8000004 (N T) or straight to c8000008 (T J): N T T T T N T T T N T N T, then T.
		seq.processTraceMessages(gdb, run(MAIN, N, T, T, J, T, J, T, J, T, J, N, T, T, J, T, J, T, J, N, T, T, J,
				N, T, T, J, T), MAIN + 8);

		assertEquals("((c8000000:c8000004 c8000004:c8000008 (c8000000:c8000004 c8000008:c800000c)) "
				+ "(c8000000:c8000004 c8000008:c800000c)x2) (c8000000:c8000004 c8000008:c800000c) "
				+ "((c8000000:c8000004 c8000004:c8000008 (c8000000:c8000004 c8000008:c800000c)) "
				+ "(c8000000:c8000004 c8000008:c800000c)x2) "
				+ "(c8000000:c8000004 c8000004:c8000008 (c8000000:c8000004 c8000008:c800000c))x2 "
				+ "c8000000:c8000004 c8000008:c8000008", describe(seq.getList()));
	}

	/**
	 * A loop (c8000000: br c800000c; c800000c: bne c8000008; c8000010: br c8000000) that runs
	 * three times straight through, then round c8000008 and c800000c seven times. Every group
	 * holds exactly the blocks it replaces.
	 */
	@Test
	public void loopWithOverlappingRepeats() throws Exception {
		GDB gdb = memory(MAIN, branch(IType.OP_BR, MAIN, MAIN + 12), MAIN + 12, branch(IType.OP_BNE, MAIN + 12, MAIN + 8),
				MAIN + 16, branch(IType.OP_BR, MAIN + 16, MAIN));
		Sequence seq = new Sequence("pure");
		seq.processTraceMessages(gdb, run(MAIN, J, N, J, J, N, J, J, N, J, J, T, T, T, T, T, T, N, J, J, T), MAIN + 12);

		assertEquals("(c8000000:c8000004 c800000c:c8000010) "
				+ "((c8000010:c8000014 c8000000:c8000004) c800000c:c8000010)x2 "
				+ "((c8000010:c8000014 c8000000:c8000004) (c800000c:c8000010 c8000008:c800000c)) "
				+ "(c800000c:c8000010 c8000008:c800000c)x5 c800000c:c8000010 "
				+ "((c8000010:c8000014 c8000000:c8000004) (c800000c:c8000010 c8000008:c800000c))", describe(seq.getList()));
	}

	/**
	 * Straight code run twice from c8000000 to c8000008, the second time after a gap, then on
	 * from there: the run that goes on finds its start block shared, starts a block of its own,
	 * and the shared block keeps both references.
	 */
	@Test
	public void runGoingOnFromASharedBlock() throws Exception {
		GDB gdb = memory();
		Sequence seq = new Sequence("pure");
		seq.processTraceMessages(gdb, run(MAIN), MAIN + 8);
		seq.processTraceMessages(gdb, run(MAIN), MAIN + 8);
		seq.processTraceMessages(gdb, run(MAIN + 8), MAIN + 12);

		assertEquals("c8000000:c8000008 GAP c8000000:c8000008 c8000008:c800000c", describe(seq.getList()));
		assertEquals(2, seq.getList().getHead().value.getRefCount());
	}

	/**
	 * Straight code from c8000000 run twice, the second time after a gap, then on to a br at
	 * c800000c back to c8000004, which splits the block at both places it stands. Each half counts
	 * a reference for each of them, and one for each of the two groups that then hold the halves;
	 * the second half also stands at the end.
	 */
	@Test
	public void branchIntoABlockSeenTwice() throws Exception {
		GDB gdb = memory(MAIN + 12, branch(IType.OP_BR, MAIN + 12, MAIN + 4));
		Sequence seq = new Sequence("pure");
		seq.processTraceMessages(gdb, run(MAIN), MAIN + 8);
		seq.processTraceMessages(gdb, run(MAIN), MAIN + 8);
		seq.processTraceMessages(gdb, run(MAIN + 8, J), MAIN + 8);

		assertEquals("(c8000000:c8000004 c8000004:c8000008) GAP (c8000000:c8000004 c8000004:c8000008) "
				+ "c8000008:c8000010 c8000004:c8000008", describe(seq.getList()));
		Block[] halves = ((SequenceBlock)seq.getList().getHead().value).getBlocks();
		assertEquals(4, halves[0].getRefCount());
		assertEquals(5, halves[1].getRefCount());
	}

	/**
	 * The trace buffer of a board as Trace reads it: one message a reply, the newest at offset 0,
	 * a message every 9 bytes, OK past the end. A reset empties it.
	 */
	static class Board extends GDBConnection {
		/** Oldest first. */
		volatile List<Message> buffer = new ArrayList<Message>();
		/** An offset whose first read finds the connection busy, or -1. */
		volatile int busyAt = -1;
		/** When set, a read at offset 0 waits up to a second for a reset, which counts it down. */
		volatile CountDownLatch resetDuringRead;
		/** Whether every command goes unanswered. */
		volatile boolean silent;

		@Override
		public String sendCommand(String command) throws ConnectionBusyException {
			if(silent) return null;
			CountDownLatch latch = resetDuringRead;
			if(command.endsWith("::o")) {
				buffer = new ArrayList<Message>();
				if(latch != null) latch.countDown();
			}
			if(!command.startsWith("qPart:trace:read::")) return "OK";
			int offset = Integer.parseInt(command.substring(18, command.indexOf(',')), 16);
			if(offset == busyAt) {
				busyAt = -1;
				throw new ConnectionBusyException();
			}
			if(offset == 0 && latch != null) {
				try {
					latch.await(1, TimeUnit.SECONDS);
				} catch(InterruptedException e) {
				}
			}
			List<Message> msgs = buffer;
			int i = msgs.size() - 1 - offset / 9;
			return i < 0 ? "OK" : String.format("%08X%02X", Long.reverseBytes(msgs.get(i).getData()) >>> 32,
					msgs.get(i).getType());
		}
	}

	/**
	 * A launched trace on the board for code with br c800000c at c8000004 and br c8000000 at
	 * c8000010, stopped at c8000010; done gets a permit for each finished update.
	 */
	static Trace trace(Board board, final Semaphore done) throws Exception {
		Nios2 nios2 = new Nios2();
		SystemConfig config = new SystemConfig();
		config.setSystemPTF(new PTFFile("examples/system.ptf"));
		nios2.setSystemConfig(config);
		Globals.gArch = nios2;
		// The trace logs its warnings to the message windows.
		Globals.gWindowFactory = WindowFactory.getSharedInstance();
		final GDB memory = memory(MAIN + 4, branch(IType.OP_BR, MAIN + 4, MAIN + 12), MAIN + 16,
				branch(IType.OP_BR, MAIN + 16, MAIN));
		GDB gdb = new GDB() {
			@Override
			public Instruction disassembleAddress(long address) throws ConnectionBusyException {
				return memory.disassembleAddress(address);
			}

			@Override
			public long getRegisterValue(int regId) {
				return MAIN + 16;
			}
		};
		Trace trace = new Trace(gdb, board);
		trace.launch();
		trace.addTraceListener(new TraceListener() {
			public void onTraceUpdateStart(Trace trace) {}
			public void onTraceUpdateComplete(Trace newTrace) {
				done.release();
			}
		});
		return trace;
	}

	/** The run c8000000 to the br at c8000004, then c800000c up to the stop, in the buffer. */
	static final String RUN = "c8000000:c8000008 c800000c:c8000010";

	/** A read that finds the connection busy starts again and queues each message once. */
	@Test
	public void traceReadRetriedOnABusyConnection() throws Exception {
		Board board = new Board();
		Semaphore done = new Semaphore(0);
		Trace trace = trace(board, done);
		board.buffer = run(MAIN, J);
		board.busyAt = 9;
		trace.onSingleStepEnd(null, null);

		assertTrue(done.tryAcquire(10, TimeUnit.SECONDS));
		assertEquals(RUN, describe(trace.getSequence(Trace.SequenceType.PURE).getList()));
	}

	/** The next step starts while the update still reads: the buffer is reset after the read. */
	@Test
	public void traceReadBeforeTheNextStepResetsTheBuffer() throws Exception {
		Board board = new Board();
		Semaphore done = new Semaphore(0);
		Trace trace = trace(board, done);
		board.buffer = run(MAIN, J);
		board.resetDuringRead = new CountDownLatch(1);
		trace.onSingleStepEnd(null, null);
		trace.onSingleStepStart(null);

		assertTrue(done.tryAcquire(10, TimeUnit.SECONDS));
		assertEquals(RUN, describe(trace.getSequence(Trace.SequenceType.PURE).getList()));
		assertEquals(0, board.buffer.size());
	}

	/** A server that gives no reply leaves the trace disabled. */
	@Test
	public void traceLaunchedWithoutReplies() throws Exception {
		Board board = new Board();
		board.silent = true;
		Semaphore done = new Semaphore(0);
		Trace trace = trace(board, done);
		trace.onSingleStepStart(null);
		trace.onSingleStepEnd(null, null);

		assertEquals(0, trace.getSequence(Trace.SequenceType.PURE).getList().size());
	}

}
