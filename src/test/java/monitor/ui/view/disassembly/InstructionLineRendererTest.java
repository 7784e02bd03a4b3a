package monitor.ui.view.disassembly;

import static org.junit.Assert.assertEquals;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DebugGraphics;

import monitor.Globals;
import monitor.gdb.GDB;
import monitor.gdb.instruction.InstructionFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Instruction words decoded by the InstructionFactory and drawn as a disassembly line.
 */
public class InstructionLineRendererTest {

	@BeforeClass
	public static void setUpGdb() {
		// Address links look up symbols; a GDB without a session has none.
		Globals.gGdb = new GDB();
	}

	@AfterClass
	public static void tearDownGdb() {
		Globals.gGdb = null;
	}

	/**
	 * Renders the word as the disassembly view does (instruction words shown) on a grid of
	 * one-pixel characters and returns the text of the line.
	 */
	private static String line(long address, long word) {
		final char[] columns = new char[80];
		Arrays.fill(columns, ' ');
		Graphics g = new DebugGraphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics()) {
			public void drawString(String s, int x, int y) {
				s.getChars(0, s.length(), columns, x);
			}
		};
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("ShowInstructionWords", true);
		new InstructionLineRenderer(InstructionFactory.getSharedInstance().createInstruction(address, word), address)
				.render(g, 0, 0, 1, 1, 0, parameters, null);
		return new String(columns).stripTrailing();
	}

	@Test
	public void wordsDecodeToDisassemblyText() {
		// I-type ldw: B = r2, A = sp (r27), imm16 = -8, opcode 0x17
		assertEquals("00001000   D8BFFE17      ldw      r2, -8(sp)", line(0x1000, 0xD8BFFE17L));
		// R-type slli: A = r2, C = r2, opx 0x12, imm5 = 2, opcode 0x3A
		assertEquals("00001004   100490BA      slli     r2, r2, 0x2", line(0x1004, 0x100490BAL));
		// J-type call: the target keeps the upper four bits of the address
		assertEquals("C8000010   80000600      call     0x02000018 (C8000060)", line(0xC8000010L, 0x80000600L));
		// I-type orhi sp, zero, 0xC810: the unsigned imm16 is not sign-extended (the breakpoint
		// table shows it unmasked)
		assertEquals(0xC810L, InstructionFactory.getSharedInstance().createInstruction(0xC8000000L, 0x06F20434L)
				.getDisplayInfo().getFieldValues()[3]);
		// opcode 0x01 is not an instruction
		assertEquals("0000100C   00000001      ?", line(0x100C, 0x00000001L));
	}
}
