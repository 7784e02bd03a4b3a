package monitor.ui.view.disassembly;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.gdb.ConnectionBusyException;
import monitor.gdb.GDB;
import monitor.gdb.Registers;
import monitor.gdb.event.DebugEventListener;
import monitor.gdb.event.RegisterListener;
import monitor.gdb.event.SessionListener;
import monitor.gdb.instruction.Instruction;
import monitor.gdb.instruction.InvalidInstruction;
import monitor.misc.RenderLineList;
import monitor.ui.MonitorWindow;

import org.jdesktop.layout.GroupLayout;

/**
 * Shows disassembly as a linked list of source, label and instruction lines hanging off a top line
 * node. It fetches 4-byte instructions from GDB on demand and trims lines that scroll away. The
 * vertical scroll bar only ever carries a signed line delta, never a position.
 */
public
class DisassemblyView
		extends JPanel
		implements DebugEventListener, SessionListener, RegisterListener,
		AdjustmentListener, MouseWheelListener,
		MouseListener, KeyListener {

	private static final int MAX_QUERY_ATTEMPTS = 20;
	private static final long TIME_BETWEEN_QUERY_ATTEMPTS = 10L; // 10ms

	private long topVisibleInstructionAddress;
	private long currentInstructionAddress;

	private JScrollBar vertScrollBar;
	private JScrollBar horzScrollBar;
	private CodeView codeView;
	private LeftBar leftBar;

	private int charWidth;
	private int charHeight;
	private int lastVertScrollValue;
	private boolean showSourceCode;

	private GotoAddrOrSymDialog gotoAddrOrSymDlg;

	public DisassemblyView() {
		initComponents();
		initLayout();

		// we are a GDB event listener
		Globals.gGdb.addSessionListener(this);
		Globals.gGdb.addDebugEventListener(this);

		// add various listeners
		codeView.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				codeViewResized(e);
			}
		});
		codeView.addMouseWheelListener(this);
		leftBar.addMouseWheelListener(this);
		vertScrollBar.addMouseWheelListener(this);
		horzScrollBar.addAdjustmentListener(this);
		vertScrollBar.addAdjustmentListener(this);
		this.addMouseListener(this);
		codeView.addMouseListener(this);
		leftBar.addMouseListener(this);
		vertScrollBar.addMouseListener(this);
		horzScrollBar.addMouseListener(this);
		this.addKeyListener(this);

		// get per-character dimensions (monospace font)
		FontMetrics fm = getFontMetrics(getFont());
		// The font is read after initComponents sets the 12 pt monospaced font. One space then
		// gives the width of every column.
		charWidth = fm.charWidth(' ');
		charHeight = fm.getHeight();

		// One horizontal unit is one character width. The vertical bar set up below holds only a
		// signed line delta in -0x1000..0x1000 and is put back to 0 after each scroll.
		horzScrollBar.setUnitIncrement(charWidth);

		// set nominal max vertical scroll extents
		// cannot fully initialize it yet, since that requires a full layout
		vertScrollBar.setValues(0, 1, -0x1000, 0x1000);

		// disable the left bar until execution is started
		leftBar.setEnabled(false);

		// set up initial codeview render parameters
		codeView.setRenderParameter("ShowInstructionWords", true);
		showSourceCode = true;

		// set up any special actions, etc.
		mnuCodeView_GotoAddrOrSym.setAction(Globals.gUIManager.getGotoInstructionAction());
	}

	////////
	//
	// GDBEventListener
	//
	////////

	//
	// SessionListener
	//

	public void onGDBSessionStart(final GDB gdb) {
		final DisassemblyView view = this;
		// Runs on the Swing event thread. The register listener is added only after the list holds
		// lines around the program counter, register 0.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// clear existing data
				leftBar.setEnabled(true);
				RenderLineList<LineRenderer> lineList = codeView.getLineList();
				lineList.clear();
				// show code at current instruction
				currentInstructionAddress = gdb.getRegisterValue(Registers.PC);
				showInstructionAtTop(currentInstructionAddress, true);

				// add our register listener
				gdb.addRegisterListener(view);
			}
		}); // end of SwingUtilities.invokeLater(..)
	}

	public boolean onGDBSessionEnd(GDB gdb) {
		gdb.removeRegisterListener(this);

		leftBar.setEnabled(false);

		return false;
	}

	public void onGDBSessionClear() {
		// clear old cached lines
		codeView.getLineList().clear();
		// With no top node, scrolling and trimming return early until the list is rebuilt.
		codeView.setTopLineNode(null);
		updateDisplay();
	}

	//
	// RegisterListener
	//

	public void onRegisterValueChanged(Registers registers, int regId,
									   long oldValue, long newValue) {
		// register 0 is the program counter
		if (regId == Registers.PC) {
			// Only the highlight moves; the view does not scroll to follow it.
			currentInstructionAddress = newValue;
			codeView.repaint();
		}
	}

	//
	// AdjustmentListener
	//

	public void adjustmentValueChanged(AdjustmentEvent e) {
		Object src = e.getSource();

		if (src == horzScrollBar) {
			codeView.setHorizontalOffset(-e.getValue());
			updateDisplay();
		} else if (src == vertScrollBar) { // for vertical scrolling: we have to inc/decrement the top line node
			// an updated adjustment value >= 0 indicates a positive jump
			int newValue = e.getValue();
			// diff from previous jump
			scrollCodeViewByLines(newValue - lastVertScrollValue);
			// The value is relative: each event scrolls by its value minus lastVertScrollValue,
			// e.g. a drag to 3 then 5 scrolls 3 lines and then 2. lastVertScrollValue must be
			// zeroed before setValue(0), because setValue fires this listener again and a stale
			// value would scroll back by its negation. With both at 0 the nested call is a 0-line
			// no-op.
			if (!e.getValueIsAdjusting()) {
				// reset the scrollbar to 0 and get rid of any excess lines outside of our desired range
				lastVertScrollValue = 0;
				vertScrollBar.setValue(0);
				trimLineList();
			} else {
				lastVertScrollValue = newValue;
			}
		}
	}

	//
	// MouseWheelListener
	//

	public void mouseWheelMoved(MouseWheelEvent e) {
		Object src = e.getSource();

		if (src == codeView || src == leftBar || src == vertScrollBar) {
			// Wheel units become a line delta through adjustmentValueChanged, e.g. 3 units scroll
			// 3 lines down.
			vertScrollBar.setValue(e.getUnitsToScroll());
		}
	}

	//
	// MouseListener
	//

	public void mouseClicked(MouseEvent e) {
		if (e.getSource() == codeView &&
				e.getButton() == MouseEvent.BUTTON3) {
			// show context menu
			mnuCodeViewContext.show(codeView, e.getX(), e.getY());
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Focus is needed for the key listener to receive arrow and page keys.
	 */
	public void mousePressed(MouseEvent e) {
		// just grab focus
		requestFocusInWindow();
	}

	public void mouseReleased(MouseEvent e) {
	}

	//
	// KeyListener
	//

	public void keyPressed(KeyEvent e) {
		switch (e.getKeyCode()) {
			case KeyEvent.VK_UP:
				// Vertical keys set a signed delta rather than adding to the value, since that bar
				// rests at 0. The horizontal keys below move an absolute pixel offset.
				vertScrollBar.setValue(-vertScrollBar.getUnitIncrement());
				break;
			case KeyEvent.VK_DOWN:
				vertScrollBar.setValue(vertScrollBar.getUnitIncrement());
				break;
			case KeyEvent.VK_LEFT:
				horzScrollBar.setValue(horzScrollBar.getValue() - horzScrollBar.getUnitIncrement());
				break;
			case KeyEvent.VK_RIGHT:
				horzScrollBar.setValue(horzScrollBar.getValue() + horzScrollBar.getUnitIncrement());
				break;
			case KeyEvent.VK_PAGE_UP:
				vertScrollBar.setValue(-vertScrollBar.getBlockIncrement());
				break;
			case KeyEvent.VK_PAGE_DOWN:
				vertScrollBar.setValue(vertScrollBar.getBlockIncrement());
				break;
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	//
	// DebugEventListener
	//

	public void onSingleStepStart(GDB gdb) {
		// disable the left bar during execution
		leftBar.setEnabled(false);
	}

	public void onSingleStepEnd(GDB gdb, Registers registers) {
		currentInstructionAddress = registers.getValue(Registers.PC);
		// False means the address was already visible, so only the highlight needs repainting.
		if (!ensureInstructionIsVisible(currentInstructionAddress)) {
			// simple highlight change rendering is needed
			updateDisplay();
		}
		// enable the left bar when execution stops
		leftBar.setEnabled(true);
	}

	public void onContinueStart(GDB gdb) {
		// disable the left bar during execution
		leftBar.setEnabled(false);
		// prevent the currently executing instruction from being highlighted
		currentInstructionAddress = -1L;
		// -1 is outside the 0..2^32 address range, so no instruction line has this address while
		// running.
		updateDisplay();
	}

	public void onContinueEnd(GDB gdb, Registers registers,
							  boolean forcedHalt) {
		// enable the left bar when execution stops
		leftBar.setEnabled(true);
		currentInstructionAddress = registers.getValue(Registers.PC);
		ensureInstructionIsVisible(currentInstructionAddress);

		// if a source code line is currently at the top, find the associated instruction line and select that as the 
		// view top instead
		// note that this occurs independently from whether or not the program counter "ventures into" source 
		// code lines
		RenderLineList.Node<LineRenderer> topNode = codeView.getTopLineNode();
		// The list is rebuilt from the top instruction, so the lines are disassembled anew after
		// running.
		if (topNode.getLineRenderer() instanceof InstructionLineRenderer) {
			showInstructionAtTop(
					((InstructionLineRenderer) topNode.getLineRenderer()).getAddress(),
					false
			);
		} else {
			// keep track of how far down we had to go for a tracking instruction line
			int lineDiff = 0;
			// otherwise, it's a source code line and needs to be translated
			RenderLineList.Node<LineRenderer> curNode = topNode;
			// When source or label lines sit at the top, the rebuild anchors on the first
			// instruction below them. It then scrolls back up by the same count, keeping the same
			// rows at the top.
			while (!(curNode.getLineRenderer() instanceof InstructionLineRenderer)) {
				curNode = curNode.getNext();
				++lineDiff;
			}
			showInstructionAtTop(
					((InstructionLineRenderer) curNode.getLineRenderer()).getAddress(),
					false
			);
			// note that we're decrementing from the new top node by exactly the same amount that we incremented
			// to get the previous node
			scrollCodeViewByLines(-lineDiff);
		}

		// The rebuild replaced the window contents, so visibility is checked again. False means
		// only the highlight changed and a repaint is needed.
		if (!ensureInstructionIsVisible(currentInstructionAddress)) {
			// simple highlight change rendering is needed
			updateDisplay();
		}
	}

	////////
	//
	// Non-event listener methods
	//
	////////

	public void showGotoAddrOrSymDialog() {
		if (gotoAddrOrSymDlg == null) {
			// Created once and reused on later calls.
			gotoAddrOrSymDlg = new GotoAddrOrSymDialog(
					(MonitorWindow) Globals.gWindowFactory.getWindow(
							"monitor.ui.MonitorWindow"
					),
					false
			);
		}
		gotoAddrOrSymDlg.setVisible(true);
	}

	void setMaxCodeViewWidth(int maxWidth) {
		horzScrollBar.setMaximum(maxWidth);
		updateScrollBarExtents();
	}

	long getCurrentInstructionAddress() {
		return currentInstructionAddress;
	}

	public void showInstructionAtTop(long address, boolean showSourceAtTop) {
		// canned line list creation; show things starting at address {{address}} 
		// for {{linesToShow}} lines
		RenderLineList<LineRenderer> lineList = codeView.getLineList();

		lineList.clear();

		// Four bytes per instruction: one instruction is fetched per visible line (at least one),
		// capped at 2^32. E.g. address 0x1000 with 30 lines fetches 0x1000..0x1078. Source and
		// label lines take extra rows, so the list may not fill the view.
		addLines(lineList,
				address,
				Math.min(0x100000000L, // 2^32
						address + (Math.max(1, codeView.getLinesToShow()) << 2)),
				Where.HEAD);

		topVisibleInstructionAddress = address;

		// select a top line node
		// go until we get past any non-instruction lines, then stop
		if (!showSourceAtTop) {
			RenderLineList.Node<LineRenderer> curNode = lineList.getHead();
			while (!(curNode.getLineRenderer() instanceof InstructionLineRenderer)) {
				curNode = curNode.getNext();
			}
			codeView.setTopLineNode(curNode);
		} else {
			codeView.setTopLineNode(lineList.getHead());
		}

		// repaint
		updateDisplay();
	}

	void scrollCodeViewByLines(int lines) {
		// don't do anything for 0-line scrolls
		if (lines == 0) {
			return;
		}

		RenderLineList<LineRenderer> lineList = codeView.getLineList();
		RenderLineList.Node<LineRenderer> topLineNode = codeView.getTopLineNode();
		if (topLineNode == null) {
			// no lines to scroll
			return;
		}

		if (lines < 0) { // upward scrolling
			// take the absolute value of lines for convenience
			lines = -lines;

			// count the number of lines currently above top
			int linesAbove = lineList.countFromHead(topLineNode) - 1;
			// get the first instruction in the line list
			RenderLineList.Node<LineRenderer> curNode = lineList.getHead();
			while (!(curNode.getLineRenderer() instanceof InstructionLineRenderer)) {
				curNode = curNode.getNext();
			}
			// Missing lines above are fetched as whole instructions ending just before the current
			// first one, clamped at address 0. E.g. first instruction 0x100, 2 lines above top,
			// scrolling by 5 fetches 0xF4..0x100, three instructions. At address 0 nothing is
			// added and the loop below stops at the head, so the scroll can be shorter than asked.
			long topInstructionAddress =
					((InstructionLineRenderer) curNode.getLineRenderer()).getAddress();

			// need more lines at top?
			if (linesAbove < lines && topInstructionAddress > 0) {
				// start address should be earlier to accommodate the lines missing above

				// take the max in case we're trying to scroll up into negative addresses
				long startAddress =
						Math.max(0,
								topInstructionAddress -
										((lines - linesAbove) << 2));
				// endAddress is known: it is the current top instruction address
				addLines(lineList, startAddress, topInstructionAddress, Where.HEAD);
			}

			// now we know we have enough lines above top to scroll by {{lines}} lines without running out
			while (lines-- > 0 &&
					topLineNode.getPrev() != null
					) {
				// scroll the top node up
				topLineNode = topLineNode.getPrev();
				// and update the new top instruction address
				if (topLineNode.getLineRenderer() instanceof InstructionLineRenderer) {
					// On a source or label line the address stays that of the instruction below
					// it, since those lines always precede their instruction.
					topVisibleInstructionAddress =
							((InstructionLineRenderer) topLineNode.getLineRenderer()).getAddress();
				}
			}
		} else { // downward scrolling
			// count the number of lines currently past bottom
			int linesBelow = lineList.countFromTail(topLineNode) -
					codeView.getLinesToShow();
			// get the last instruction in the line list
			RenderLineList.Node<LineRenderer> curNode = lineList.getTail();
			while (!(curNode.getLineRenderer() instanceof InstructionLineRenderer)) {
				curNode = curNode.getPrev();
			}
			// linesBelow counts lines past the visible window. More instructions are fetched
			// starting after the last one, capped at 2^32. E.g. last instruction 0x2000, 1 line
			// below, scrolling by 4 fetches 0x2004..0x2010.
			long bottomInstructionAddress =
					((InstructionLineRenderer) curNode.getLineRenderer()).getAddress();

			// always check if we need more lines at bottom (unlike scrolling up, where we start at the top,
			// we aren't ever guaranteed to run out of instructions as we go down)
			if (linesBelow < lines && bottomInstructionAddress < 0x100000000L) { // 2^32
				// same idea here: endAddress should be later to accommodate the extra lines requested, except we have
				// to take linesBelow into account instead. also, startAddress should be the next instruction address
				long startAddress = bottomInstructionAddress + 4;
				// also max the endAddress if we're trying to scroll past 2^32
				long endAddress = Math.min(0x100000000L, // 2^32
						startAddress + ((lines - linesBelow) << 2));
				addLines(lineList,
						startAddress,
						endAddress,
						Where.TAIL);
			}

			// now we know we have enough lines to go down by {{lines}}
			while (lines-- > 0 &&
					topLineNode.getNext() != null
					) {
				// scroll the top node down
				topLineNode = topLineNode.getNext();
				if (topLineNode.getLineRenderer() instanceof InstructionLineRenderer) {
					topVisibleInstructionAddress =
							((InstructionLineRenderer) topLineNode.getLineRenderer()).getAddress();
				}
			}
			// if the new top line is not an instruction line, take the address of the
			// first instruction line below it as the top visible instruction address
			if (!(topLineNode.getLineRenderer() instanceof InstructionLineRenderer)) {
				// The downward loop records only the instructions it passes, so landing on a
				// source or label line would keep the address of an instruction above. The address
				// is taken from the instruction line below instead.
				RenderLineList.Node<LineRenderer> topInstrNode = topLineNode.getNext();
				while (!(topInstrNode.getLineRenderer() instanceof InstructionLineRenderer)) {
					topInstrNode = topInstrNode.getNext();
				}
				topVisibleInstructionAddress =
						((InstructionLineRenderer) topInstrNode.getLineRenderer()).getAddress();
			}
		}

		// set the new top line node
		codeView.setTopLineNode(topLineNode);
		// repaint things
		updateDisplay();
	}

	/**
	 * Returns true when it moved the view, which already repaints. Returns false when the address
	 * lies between the top and bottom visible instructions, and callers then repaint for the
	 * highlight. Only complete lines count as visible.
	 */
	private boolean ensureInstructionIsVisible(long address) {
		if (address < topVisibleInstructionAddress) {
			// instruction is above top visible instruction
			showInstructionAtTop(address, false);
			return true;
		}

		// instruction is not above top if we make it here

		// check if it needs to be brought into view to the bottom or not
		// iterate through the visible window
		long bottomInstructionAddress = topVisibleInstructionAddress;
		RenderLineList.Node<LineRenderer> curNode = codeView.getTopLineNode();
		for (int line = 0; curNode != null && line < codeView.getCompleteLinesToShow();
			 ++line, curNode = curNode.getNext()
				) {
			if (curNode.getLineRenderer() instanceof InstructionLineRenderer) {
				bottomInstructionAddress =
						((InstructionLineRenderer) curNode.getLineRenderer()).getAddress();
			}
		}

		// anything between top and bottom can be ignored
		if (address > bottomInstructionAddress) {
			// address is outside of the window

			// check if we can just scroll instead
			int lineCount = 1; // inc after address check so that we get a count of 1 after the first line move
			// {{curNode}} will be the first node after we get to the bottom of the window
			while (curNode != null) {
				// found it at curNode
				if (curNode != null &&
						curNode.getLineRenderer() instanceof InstructionLineRenderer &&
						((InstructionLineRenderer) curNode.getLineRenderer()).getAddress() == address
						) {
					// curNode started at the first line below the window, counted as 1. Scrolling
					// by lineCount therefore leaves the target as the last complete line, e.g. a
					// target two lines below the window scrolls by 2.
					scrollCodeViewByLines(lineCount);
					trimLineList();
					return true;
				}
				++lineCount;

				// move to the next line
				curNode = curNode.getNext();
			}

			// we couldn't find the instruction after the bottom of the view,
			// so rebuild the list and place the instruction at the bottom of the view
			showInstructionAtTop(address, false);
			// The target is rebuilt at the top, then scrolled back up by one less than the
			// complete line count so it ends at the bottom. E.g. 20 complete lines scrolls up 19.
			// Near address 0 fewer lines exist above, and the target stays higher.
			scrollCodeViewByLines(-(codeView.getCompleteLinesToShow() - 1));
			trimLineList();
			return true;
		}

		// it's visible
		return false;
	}

	/**
	 * Keeps value plus visible width within the maximum, e.g. max 800, width 500, value 400
	 * becomes 300.
	 */
	private void updateScrollBarExtents() {
		// set intelligent increments
		int horzVisibleWidth = codeView.getSize().width;
		int horzMax = horzScrollBar.getMaximum();
		int horzValue = horzScrollBar.getValue();

		// possibly trigger a viewport jump
		if (horzValue + horzVisibleWidth > horzMax) {
			// reset value to the new maximum if we tried to go out of range
			horzScrollBar.setValue(horzMax - horzVisibleWidth);
		}
		// The block increment is rounded down to whole characters, e.g. 500 px with 7 px
		// characters gives 497.
		horzScrollBar.setVisibleAmount(horzVisibleWidth);
		// ensure that block increment is character-aligned but at least 1 pixel
		horzScrollBar.setBlockIncrement(Math.max(1, (horzVisibleWidth / charWidth) * charWidth));

		// the vertical block increment is measured in lines, at least 1
		int vertVisibleWidth = codeView.getSize().height;
		// Page keys use this as a line delta, e.g. a 400 px view with 16 px lines gives 25.
		vertScrollBar.setBlockIncrement(Math.max(1, vertVisibleWidth / charHeight));
	}

	private void codeViewResized(ComponentEvent e) {
		// configure scroll bar extents
		updateScrollBarExtents();

		codeView.componentResized(e);

		// ensure correct amount of lines is present by adding enough lines at the end of the list 
		RenderLineList<LineRenderer> lineList = codeView.getLineList();
		// Read after the resize is forwarded to codeView. If the view now shows more lines than
		// remain from the top, instructions after the last one are appended.
		int linesToShow = codeView.getLinesToShow();
		int linesAvailable = lineList.countFromTail(codeView.getTopLineNode());
		if (linesAvailable < linesToShow) {
			// look for the last instruction
			RenderLineList.Node<LineRenderer> curNode = lineList.getTail();
			if (curNode != null) {
				while (!(curNode.getLineRenderer() instanceof InstructionLineRenderer)) {
					curNode = curNode.getPrev();
				}
				// add lines after the last instruction
				long bottomInstructionAddress =
						((InstructionLineRenderer) curNode.getLineRenderer()).getAddress();
				if (bottomInstructionAddress < 0xFFFFFFFFL) {
					long startAddress = bottomInstructionAddress + 4; // > byte address of bottom instruction
					long endAddress = Math.min(0xFFFFFFFFL,
							startAddress + ((linesToShow - linesAvailable) << 2));
					addLines(lineList, startAddress, endAddress, Where.TAIL);
				}
			}
		}
		updateDisplay();
	}

	private void updateDisplay() {
		codeView.repaint();
		leftBar.syncWithLineList(codeView.getTopLineNode());
	}

	////////
	//
	// Internal utility methods
	//
	////////

	private enum Where {
		HEAD,
		TAIL
	}

	private RenderLineList.Node<LineRenderer> addLines(
			RenderLineList<LineRenderer> lineList,
			long startAddress, long endAddress, Where where) {
		// disassemble new stuff
		Instruction[] instrs = null;

		// retry while the GDB connection is busy
		for (int i = 0; i < MAX_QUERY_ATTEMPTS; i++) {
			try {
				instrs = Globals.gGdb.disassembleRegion(startAddress, endAddress);
			} catch (ConnectionBusyException e) {
				try {
					// At most 20 attempts 10 ms apart, so a busy connection stalls the caller
					// about 200 ms before the fallback.
					Thread.sleep(TIME_BETWEEN_QUERY_ATTEMPTS); // 10ms
				} catch (InterruptedException ie) {
					// swallow it
				}
				continue;
			}
			break;
		}

		// if after repeated failed attempts we don't get any instructions
		if (instrs == null) {
			// The fallback keeps one line per 4-byte word, marked invalid, so instruction
			// addresses stay consecutive. E.g. 0x1000..0x1010 gives four entries.
			instrs = new Instruction[(int) ((endAddress - startAddress) / 4)];
			long addr = startAddress;
			for (int i = 0; i < instrs.length; i++, addr += 4) {
				instrs[i] = new InvalidInstruction(addr);
			}
		}

		// pick the right code lines to insert into the list
		switch (where) {
			case HEAD:
				return addLinesToHead(lineList, instrs, startAddress);
			case TAIL:
				return addLinesToTail(lineList, instrs, startAddress);
			default:
				return null;
		}
	}

	private RenderLineList.Node<LineRenderer> addLinesToHead(
			RenderLineList<LineRenderer> lineList,
			Instruction[] instrs,
			long startAddress) {
		// inserts the new lines, in address order, before the current head of the list

		// perform canned line list insertions
		RenderLineList.Node<LineRenderer> nodePrev = null;
		long instrAddress = startAddress;
		for (int instrIndex = 0; instrIndex < instrs.length;
			 instrIndex++, instrAddress += 4) {
			// add the instruction line
			LineRenderer instrLineRenderer = new InstructionLineRenderer(instrs[instrIndex],
					instrAddress);
			RenderLineList.Node<LineRenderer> newNode =
					new RenderLineList.Node<LineRenderer>(instrLineRenderer);
			// With nodePrev null the first new node goes before the old head. Each later one
			// follows the previous new instruction, so the block keeps address order. Extra lines
			// are inserted before each instruction node, so they land between it and the previous
			// instruction.
			lineList.addAfter(nodePrev, newNode);

			// add anything else above it
			addAdditionalInstructionLines(lineList, instrs[instrIndex], newNode);

			// the next instruction goes after this one
			nodePrev = newNode;
		} // end of for (int instrIndex = 0; instrIndex < instrs.length; instretc

		return lineList.getHead();
	}

	private RenderLineList.Node<LineRenderer> addLinesToTail(
			RenderLineList<LineRenderer> lineList,
			Instruction[] instrs,
			long startAddress) {
		// appends the new lines, in address order, to the end of the list

		// perform canned line list appends
		RenderLineList.Node<LineRenderer> firstAdded = null;
		long instrAddress = startAddress;
		for (int instrIndex = 0; instrIndex < instrs.length;
			 instrIndex++, instrAddress += 4) {
			// add it to instructions at the end
			LineRenderer instrLineRenderer = new InstructionLineRenderer(instrs[instrIndex],
					instrAddress);
			RenderLineList.Node<LineRenderer> newNode =
					new RenderLineList.Node<LineRenderer>(instrLineRenderer);
			lineList.addToTail(newNode);

			// add anything else above it
			addAdditionalInstructionLines(lineList, instrs[instrIndex], newNode);

			// remember the first instruction node added
			if (firstAdded == null) {
				firstAdded = newNode;
			}
		} // end of for (int instrIndex = 0; instrIndex < instrs.length; instretc

		// Returns the first new instruction node, or null when no instructions were added.
		return firstAdded;
	}

	/**
	 * The lines for one instruction end up as its source lines in order, then the label, then the
	 * instruction. Source lines are walked backwards and each is inserted before the last one
	 * added, e.g. [a, b] gives a, b, label, instruction. Nothing here goes after an instruction,
	 * so the loops that walk to the next or previous instruction line rely on one existing.
	 */
	private void addAdditionalInstructionLines(RenderLineList<LineRenderer> lineList,
											   Instruction instr,
											   RenderLineList.Node<LineRenderer> instrNode) {
		// add anything else above it
		RenderLineList.Node<LineRenderer> lastNodeAdded = instrNode;

		// add a label line if present
		String symbol = Globals.gGdb.lookupSymbol(instr.getAddress());
		if (symbol != null) {
			LabelLineRenderer lblLineRenderer =
					new LabelLineRenderer(symbol);
			// label appears above the instruction (which lastNodeAdded == instrNode is)
			RenderLineList.Node<LineRenderer> newNode =
					new RenderLineList.Node<LineRenderer>(lblLineRenderer);
			lineList.addBefore(lastNodeAdded, newNode);
			lastNodeAdded = newNode;
		}
		// Source lines are built into the list when lines are created, so changing showSourceCode
		// affects only lines built later.
		if (showSourceCode) {
			// add source code above that
			String[] sourceCode = Globals.gGdb.getSourceCodeLines(instr.getAddress());
			if (sourceCode != null) {
				for (int line = sourceCode.length - 1; line >= 0; --line) {
					// source code lines should appear above other lines
					SourceCodeLineRenderer codeLineRenderer =
							new SourceCodeLineRenderer(sourceCode[line]);
					RenderLineList.Node<LineRenderer> newNode =
							new RenderLineList.Node<LineRenderer>(codeLineRenderer);
					lineList.addBefore(lastNodeAdded, newNode);
					lastNodeAdded = newNode;
				}
			}
		} // end of if (showSourceCode) { ..
	}

	/**
	 * Drops lines outside the window, cutting only at instruction boundaries. Above the top, the
	 * nearest instruction line and everything before it are removed. The source and label lines
	 * that belong to the instruction at or below the top are kept. If no instruction lies above
	 * the top, nothing is removed there.
	 */
	private void trimLineList() {
		RenderLineList<LineRenderer> lineList = codeView.getLineList();
		RenderLineList.Node<LineRenderer> node = codeView.getTopLineNode();
		if (node == null) {
			return;
		}

		do {
			RenderLineList.Node<LineRenderer> nodePrev = node.getPrev();
			if (nodePrev != null &&
					nodePrev.getLineRenderer() instanceof InstructionLineRenderer) {
				break;
			}

			// otherwise check the previous one (null once the head is passed)
			node = nodePrev;
		}
		while (node != null);

		if (node != null) {
			// we can trim all nodes before node
			lineList.removeHeadNodes(node);
		}

		// do the same at the bottom of the code view
		int linesToShow = codeView.getLinesToShow();
		node = codeView.getTopLineNode();
		for (int line = 0; node != null && line < linesToShow;
			 ++line, node = node.getNext()
				) ;
		// Skips the visible lines, then moves on to the next instruction line. The tail cut is
		// anchored there rather than inside an instruction's source and label lines.
		while (node != null &&
				!(node.getLineRenderer() instanceof InstructionLineRenderer)
				) {
			node = node.getNext();
		}
		if (node != null) {
			lineList.removeTailNodes(node);
		}
	}

	/////////
	//
	// MonitorUI graphical layout
	//
	/////////

	/**
	 * Creates the scroll bars and views and lays them out in the panel
	 */
	private void initLayout() {
		// initialize components
		vertScrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, 0, 0, 0);
		horzScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 0, 0, 0);
		codeView = new CodeView();
		leftBar = new LeftBar();

		// set up a layout for the panel
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);

		// determine pixel width of columns / heights of rows
		//
		// OVERALL GRID DIMENSIONS: 
		//   2 rows x 3 columns
		//         _________________________________________
		//   row 0 | {{leftBar.getPreferredSize().width}}px |              | {{vertScrollBar.getPreferredSize().width}}px | 
		//         -----------------------------------------
		//   row 1 | {{horzScrollBar.getPreferredSize().height}}px  |              |
		//          ----------------------------------------
		//
		int leftColWidth = leftBar.getPreferredSize().width;
		int rightColWidth = vertScrollBar.getPreferredSize().width;
		int bottomRowHeight = horzScrollBar.getPreferredSize().height;

		// assemble groups -- note in snippets that follow, the correct GroupLayout order and positioning is not
		// exactly equivalent to the conceptual row/column grid -- it helps to correctly position
		// the elements
		GroupLayout.SequentialGroup horzTopSeqGroup = layout.createSequentialGroup();
		horzTopSeqGroup.add(leftBar,
				GroupLayout.PREFERRED_SIZE,
				GroupLayout.PREFERRED_SIZE,
				GroupLayout.PREFERRED_SIZE);
		// VERY IMPORTANT TO ALLOW CODEVIEW TO SHRINK!!! without it, components will do some fancy movement rather 
		// than shrinking
		horzTopSeqGroup.add(codeView,
				0,
				GroupLayout.PREFERRED_SIZE,
				Short.MAX_VALUE);
		horzTopSeqGroup.add(vertScrollBar,
				GroupLayout.PREFERRED_SIZE,
				GroupLayout.PREFERRED_SIZE,
				GroupLayout.PREFERRED_SIZE);
		GroupLayout.SequentialGroup horzBotSeqGroup = layout.createSequentialGroup();
		// Fixed gaps as wide as the left bar and the vertical bar keep the horizontal bar under
		// the code view only.
		horzBotSeqGroup.add(leftColWidth,
				leftColWidth,
				leftColWidth
		);
		horzBotSeqGroup.add(horzScrollBar,
				0,
				GroupLayout.PREFERRED_SIZE,
				Short.MAX_VALUE);
		horzBotSeqGroup.add(rightColWidth,
				rightColWidth,
				rightColWidth
		);
		layout.setHorizontalGroup(
				layout.createParallelGroup()
						.add(horzTopSeqGroup)
						.add(horzBotSeqGroup)
		);

		// same as the horizontal group, but with an inverted layout
		GroupLayout.SequentialGroup vertLeftSeqGroup = layout.createSequentialGroup();
		vertLeftSeqGroup.add(leftBar,
				0,
				GroupLayout.PREFERRED_SIZE,
				Short.MAX_VALUE);
		// A gap as tall as the horizontal bar makes the left bar end above that bar's row.
		vertLeftSeqGroup.add(bottomRowHeight,
				bottomRowHeight,
				bottomRowHeight
		);
		GroupLayout.SequentialGroup vertCenterSeqGroup = layout.createSequentialGroup();
		vertCenterSeqGroup.add(codeView,
				0,
				GroupLayout.PREFERRED_SIZE,
				Short.MAX_VALUE);
		vertCenterSeqGroup.add(horzScrollBar,
				GroupLayout.PREFERRED_SIZE,
				GroupLayout.PREFERRED_SIZE,
				GroupLayout.PREFERRED_SIZE);
		GroupLayout.SequentialGroup vertRightSeqGroup = layout.createSequentialGroup();
		vertRightSeqGroup.add(vertScrollBar,
				0,
				GroupLayout.PREFERRED_SIZE,
				Short.MAX_VALUE);
		// The same gap makes the vertical bar end above the horizontal bar's row.
		vertRightSeqGroup.add(bottomRowHeight,
				bottomRowHeight,
				bottomRowHeight
		);
		layout.setVerticalGroup(
				layout.createParallelGroup()
						.add(vertLeftSeqGroup)
						.add(vertCenterSeqGroup)
						.add(vertRightSeqGroup)
		);
	}

	///////////
	// 
	// Debugging methods
	//
	///////////

	private void _DBG_VERIFY_LINE_LIST() {

		// check that the instruction addresses in the line list are consecutive
		RenderLineList.Node<LineRenderer> curNode = codeView.getLineList().getHead();
		// look for the starting instruction
		while (!(curNode.getLineRenderer() instanceof InstructionLineRenderer)) {
			curNode = curNode.getNext();
		}
		// Debug check: instruction lines must be exactly 4 bytes apart in list order. Each gap is
		// logged.
		long instrAddress = ((InstructionLineRenderer) curNode.getLineRenderer()).getAddress();
		curNode = curNode.getNext();
		// move to the next node
		instrAddress += 4;
		while (curNode != null) {
			if (curNode.getLineRenderer() instanceof InstructionLineRenderer) {
				long instrAddress2 =
						((InstructionLineRenderer) curNode.getLineRenderer()).getAddress();
				if (instrAddress2 != instrAddress) {
					Logger.error(
							"DEBUG ERROR: missing instruction address @ " +
									Util.longToHex(instrAddress, 8) + "; found " +
									Util.longToHex(instrAddress2, 8) + " instead"
					);
				}
				instrAddress += 4;
			}
			curNode = curNode.getNext();
		}
	}

	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	///////////////////////////////////////////////////////////////////////////////
	//
	// Constants
	//
	///////////////////////////////////////////////////////////////////////////////

	static final Color CURRENT_INSTRUCTION_HIGHLIGHT_COLOR = new Color(255, 255, 172);
	static final Color INSTRUCTION_ADDRESS_COL_LINE_COLOR = new Color(225, 225, 255);
	static final Color INSTRUCTION_WORD_COL_LINE_COLOR = new Color(225, 225, 225);

	///////////////////////////////////////////////////////////////////////////////
	//
	// Component declarations
	//
	///////////////////////////////////////////////////////////////////////////////

	JPopupMenu mnuCodeViewContext;
	JMenuItem mnuCodeView_GotoAddrOrSym;
	JCheckBoxMenuItem mnuCodeView_ShowInstructionWords;
	JCheckBoxMenuItem mnuCodeView_ShowSourceCode;
	JSeparator sep1;

	///////////////////////////////////////////////////////////////////////////////
	//
	// Component initialization, events
	//
	///////////////////////////////////////////////////////////////////////////////

	private void initComponents() {//GEN-BEGIN:initComponents
		mnuCodeViewContext = new JPopupMenu();
		mnuCodeView_ShowInstructionWords = new JCheckBoxMenuItem();
		mnuCodeView_ShowSourceCode = new JCheckBoxMenuItem();
		sep1 = new JSeparator();
		mnuCodeView_GotoAddrOrSym = new JMenuItem();
		mnuCodeView_ShowInstructionWords.setMnemonic('i');
		mnuCodeView_ShowInstructionWords.setSelected(true);
		mnuCodeView_ShowInstructionWords.setText("Show instruction words");
		mnuCodeView_ShowInstructionWords.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				mnuCodeView_ShowInstructionWordsActionPerformed(evt);
			}
		});

		mnuCodeViewContext.add(mnuCodeView_ShowInstructionWords);

		mnuCodeView_ShowSourceCode.setMnemonic('c');
		mnuCodeView_ShowSourceCode.setSelected(true);
		mnuCodeView_ShowSourceCode.setText("Show source code");
		mnuCodeView_ShowSourceCode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				mnuCodeView_ShowSourceCodeActionPerformed(evt);
			}
		});

		mnuCodeViewContext.add(mnuCodeView_ShowSourceCode);

		mnuCodeViewContext.add(sep1);

		mnuCodeView_GotoAddrOrSym.setMnemonic('G');
		mnuCodeView_GotoAddrOrSym.setText("Goto address or symbol...");
		mnuCodeView_GotoAddrOrSym.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				mnuCodeView_GotoAddrOrSymActionPerformed(evt);
			}
		});

		mnuCodeViewContext.add(mnuCodeView_GotoAddrOrSym);

		//// end of initComponents

		setLayout(null);

		setBackground(new Color(255, 255, 255));
		setFont(new Font("Monospaced", 0, 12));
	}//GEN-END:initComponents

	private void mnuCodeView_ShowInstructionWordsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mnuCodeView_ShowInstructionWordsActionPerformed
		codeView.setRenderParameter("ShowInstructionWords",
				mnuCodeView_ShowInstructionWords.isSelected());
		// Instruction words are only a render option, so a repaint is enough and no rebuild is
		// needed.
		updateDisplay();
	}//GEN-LAST:event_mnuCodeView_ShowInstructionWordsActionPerformed

	private void mnuCodeView_ShowSourceCodeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mnuCodeView_ShowSourceCodeActionPerformed
		showSourceCode = mnuCodeView_ShowSourceCode.isSelected();

		// if a source code line is currently at the top, find the next instruction line
		RenderLineList.Node<LineRenderer> curNode = codeView.getTopLineNode();
		if (curNode == null) {
			return;
		}

		int linesDiff = 0;
		while (!(curNode.getLineRenderer() instanceof InstructionLineRenderer)) {
			curNode = curNode.getNext();
			++linesDiff;
		}
		// Because source lines are built into the list, the toggle rebuilds it from the
		// instruction at or below the top. It then scrolls back up by the number of lines that
		// were above that instruction.
		showInstructionAtTop(
				((InstructionLineRenderer) curNode.getLineRenderer()).getAddress(),
				false
		);
		scrollCodeViewByLines(-linesDiff);
	}//GEN-LAST:event_mnuCodeView_ShowSourceCodeActionPerformed

	private void mnuCodeView_GotoAddrOrSymActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mnuCodeView_GotoAddrOrSymActionPerformed
		showGotoAddrOrSymDialog();
	}//GEN-LAST:event_mnuCodeView_GotoAddrOrSymActionPerformed
	// </editor-fold>
}
