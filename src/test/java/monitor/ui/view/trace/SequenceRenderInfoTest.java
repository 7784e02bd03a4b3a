package monitor.ui.view.trace;

import static monitor.gdb.trace.SequenceTest.*;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import monitor.Globals;
import monitor.gdb.GDB;
import monitor.gdb.instruction.IType;
import monitor.gdb.trace.Sequence;
import monitor.misc.NodeLinkedList;
import monitor.misc.Tree;

import org.junit.Test;

/**
 * The colors of the Trace window's blocks: white for a block run once, a palette color for one
 * seen in several places.
 */
public class SequenceRenderInfoTest {

	/** The palette index of each top-level node's color, -1 for white. */
	static List<Integer> topLevelColors(GDB gdb, Sequence seq) {
		Globals.gGdb = gdb;
		SequenceRenderInfo info = new SequenceRenderInfo(gdb, seq, 7, 15, 12);
		List<Integer> colors = new ArrayList<Integer>();
		for(NodeLinkedList.Node<Tree.Node<SequenceRenderInfo.NodeRenderInfo>> node =
				info.getRenderTree().getRootNode().getChildList().getHead(); node != null; node = node.getNext())
			colors.add(Arrays.asList(BlockColors.BLOCK_COLORS).indexOf(node.value.value.getBlockRenderInfo().getColor()));
		return colors;
	}

	/** c8000000: br c8000008, then c8000008: bne c8000008 taken once: the loop gets the first color. */
	@Test
	public void colorAfterABlockRunOnce() throws Exception {
		GDB gdb = memory(MAIN, branch(IType.OP_BR, MAIN, MAIN + 8), MAIN + 8, branch(IType.OP_BNE, MAIN + 8, MAIN + 8));

		assertEquals(Arrays.asList(-1, 0), topLevelColors(gdb, sequence(gdb, MAIN, MAIN + 12, J, T, N)));
	}

	/**
	 * A loop of 17 br to the next word and a bne back to c8000000 at c8000044 has more blocks than
	 * the palette has colors. Run twice, then c8000048: bne c8000048 twice, the loop's group takes
	 * the first color and the blocks it could not color stay white; the later block gets a color.
	 * With c8000048: br c8000000 instead, run once more and then up to c8000048, the group of the
	 * loop and that br, holding the white blocks and every color, stays white.
	 */
	@Test(timeout = 10000)
	public void colorsBeyondThePalette() throws Exception {
		long[] words = new long[38];
		int[] round = new int[18];
		for(int i = 0; i < 18; i++) {
			words[2 * i] = MAIN + 4 * i;
			words[2 * i + 1] = branch(i < 17 ? IType.OP_BR : IType.OP_BNE, MAIN + 4 * i, i < 17 ? MAIN + 4 * i + 4 : MAIN);
			round[i] = i < 17 ? J : T;
		}
		int[] last = round.clone();
		last[17] = N;

		words[36] = MAIN + 72;
		words[37] = branch(IType.OP_BNE, MAIN + 72, MAIN + 72);
		GDB gdb = memory(words);
		assertEquals(Arrays.asList(0, 0), topLevelColors(gdb, sequence(gdb, MAIN, MAIN + 76, codes(round, last, T, N))));

		words[37] = branch(IType.OP_BR, MAIN + 72, MAIN);
		gdb = memory(words);
		assertEquals(Arrays.asList(0, -1, 0), topLevelColors(gdb, sequence(gdb, MAIN, MAIN + 72, codes(round, last, J, last, J, last))));
	}

	/** The branch codes of the parts in order, each an array of codes or one code. */
	static int[] codes(Object... parts) {
		List<Integer> codes = new ArrayList<Integer>();
		for(Object part : parts) {
			if(part instanceof int[])
				for(int code : (int[])part) codes.add(code);
			else
				codes.add((Integer)part);
		}
		int[] array = new int[codes.size()];
		for(int i = 0; i < array.length; i++) array[i] = codes.get(i);
		return array;
	}
}
