package monitor.ui.view.disassembly;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;

import monitor.Globals;
import monitor.gdb.GDB;
import monitor.gdb.event.SessionListener;
import monitor.misc.RenderLineList;

import org.jdesktop.layout.GroupLayout;

/**
 * This view displays disassembly/source lines. It listens for mouse events
 * to show tool tips and handle clicks on hoverable parts of lines.
 */
@SuppressWarnings("serial")
class CodeView extends JPanel implements SessionListener, ComponentListener,
		MouseMotionListener, MouseListener {

	private RenderLineList<LineRenderer> lineList;
	/**
	 * When this is null, paint draws no lines.
	 */
	private RenderLineList.Node<LineRenderer> topLineNode;

	/**
	 * The number of lines that fit in the view, including a partially
	 * visible last line.
	 */
	private int linesToShow;

	/**
	 * The number of lines fully displayed in the view. This is set up by 
	 * listening to size change events.
	 */
	private int completeLinesToShow;

	/**
	 * These are measured once in the constructor from a monospaced font. A later font change is
	 * not reflected.
	 */
	private int charWidth, charHeight, charAscent;

	/**
	 * Passed unchanged to every LineRenderer on each paint.
	 */
	private HashMap<String, Object> renderParameters;

	/**
	 * The offset we are horizontally scrolled by. Used as a simple means of
	 * supporting horizontal scrolling of too-long lines.
	 */
	private int horzOffset;
	
	/**
	 * Hoverables of each displayed line, keyed by line index from the top.
	 */
	private HashMap<Integer, Vector<Hoverable>> lineHoverables;
	
	private static final Cursor HAND_CURSOR = 
		new Cursor(Cursor.HAND_CURSOR);
	
	private DisassemblyView disassemblyView;
	
	/**
	 * Render parameter name for showing instruction words.
	 */
	static final String PARAM_SHOW_INSTRUCTION_WORDS = "ShowInstructionWords";
	
	/**
	 * Constructor.
	 */
	public CodeView() {
		initComponents();

		lineList = new RenderLineList<LineRenderer>();
		renderParameters = new HashMap<String, Object>();
		lineHoverables = new HashMap<Integer, Vector<Hoverable>>();

		horzOffset = 0;

		// This depends on initComponents having already set the font.
		FontMetrics fm = getFontMetrics(getFont());
		charWidth = fm.charWidth(' ');
		charHeight = fm.getHeight();
		charAscent = fm.getMaxAscent();

		addComponentListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);

		// Add session listener
		Globals.gGdb.addSessionListener(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public void onGDBSessionStart(GDB gdb) {
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean onGDBSessionEnd(GDB gdb) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public void onGDBSessionClear() {
		// Drops the spans recorded by the last paint so they no longer react to the mouse.
		lineHoverables.clear();
	}

	/**
	 * @return The number of lines that fit in the view.
	 */
	public int getLinesToShow() {
		return linesToShow;
	}
	
	/**
	 * @return The number of fully visible lines.
	 */
	public int getCompleteLinesToShow(){
		return completeLinesToShow;
	}
	
	/**
	 * @return The list of lines to render.
	 */
	public RenderLineList<LineRenderer> getLineList() { 
		return lineList;
	}

	/**
	 * @return The node of the line shown at the top.
	 */
	public RenderLineList.Node<LineRenderer> getTopLineNode(){
		return topLineNode;
	}
	
	/**
	 * @param topLineNode The node of the line to show at the top.
	 */
	public void setTopLineNode(RenderLineList.Node<LineRenderer> topLineNode){
		this.topLineNode = topLineNode;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void componentHidden(ComponentEvent e) {
	}

	/**
	 * {@inheritDoc}
	 */
	public void componentMoved(ComponentEvent e) {
	}

	/**
	 * {@inheritDoc}
	 */
	public void componentResized(ComponentEvent e) {
		calculateLinesToShow();
	}

	/**
	 * {@inheritDoc}
	 */
	public void componentShown(ComponentEvent e) {
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void mouseDragged(MouseEvent e) {
	}

	/**
	 * {@inheritDoc}
	 */
	public void mouseMoved(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		// Maps the pixel y to the paint line index, e.g. y 40 with charHeight 15 gives row 2.
		// Lines are painted at line * charHeight from the top.
		int row = y / charHeight;
		
		Vector<Hoverable> hoverables = lineHoverables.get(row);
		boolean found = false;
		
		if (hoverables != null) {
			Iterator<Hoverable> iter = hoverables.iterator();
			while (iter.hasNext() && !found) {
				Hoverable hoverable = iter.next();
				// IN falls through to the empty default. The first span containing x wins.
				switch (hoverable.testInSpan(x)) {
				case IN:
					setToolTipText(hoverable.getToolTipText());
					if(hoverable instanceof Clickable) {
						setCursor(HAND_CURSOR);
					} else {
						setCursor(null);
					}
					found = true;
				default:
				}
			}
		}
		if (!found) {
			// Outside every span, the cursor and tooltip are reset.
			setCursor(null);
			setToolTipText(null);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void mouseClicked(MouseEvent e) {
		// Only the left button triggers Clickables.
		if (e.getButton() == MouseEvent.BUTTON1) {
			int x = e.getX();
			int y = e.getY();
			int row = y / charHeight;
			
			Vector<Hoverable> hoverables = lineHoverables.get(row);
			boolean found = false;
			
			if (hoverables != null) {
				Iterator<Hoverable> iter = hoverables.iterator();
				while (iter.hasNext() && !found) {
					Hoverable hoverable = iter.next();
					// Non-clickable hoverables are skipped, and only the first Clickable
					// containing x is invoked.
					if(hoverable instanceof Clickable) {
						switch (hoverable.testInSpan(x)) {
						case IN:
							((Clickable)hoverable).clicked();				
							found = true;
						default:
						}
					}
				}
			}
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		// The parent must be a DisassemblyView, or this cast fails. paint relies on this field, so
		// it must not run before addNotify.
		disassemblyView = (DisassemblyView) getParent();
	}

	/**
	 * Paints the visible lines, the highlight of the current instruction and
	 * the column separator lines.
	 */
	@Override
	public void paint(Graphics g) {
		/*
		 * Get ready to render, first setting the font. Rendering assumes a
		 * fixed-width monospaced font.
		 */
		g.setFont(getFont());

		/* Paint the background */		
		Dimension size = getSize();
		g.setColor(getBackground());
		g.fillRect(0, 0, size.width, size.height);
		g.setColor(getForeground());

		/* Set up the horizontal offset. */
		g.translate(horzOffset, 0);
		
		int maxWidth = 0;
		int transX = horzOffset;
		int transY = 0;

		/* 
		 * Render each of the lines we're supposed to show. curNode is advanced
		 * each time round the while. If we run out of lines we stop.
		 */
		RenderLineList.Node<LineRenderer> curNode = topLineNode;
		// gLines is a copy, so the per-line translations below do not shift the column lines drawn
		// later with g.
		Graphics gLines = g.create();
		int line = 0;
		
		// Stops at the end of the list or after linesToShow lines, which counts a partially
		// visible last line.
		while (curNode != null && line < linesToShow) {			
			LineRenderer lineRenderer = curNode.getLineRenderer();
			
			if(lineRenderer instanceof InstructionLineRenderer) {
				if(((InstructionLineRenderer)lineRenderer).getAddress() ==
						disassemblyView.getCurrentInstructionAddress()) {
					gLines.setColor(DisassemblyView.CURRENT_INSTRUCTION_HIGHLIGHT_COLOR);
					// Starting at -horzOffset cancels the scroll translation, so the highlight
					// spans the full visible width.
					gLines.fillRect(-horzOffset, 0, size.width, charHeight);
				}
			}
			
			// Each line index reuses its Vector. It is cleared first so the renderer's spans
			// replace those from the previous paint.
			Vector<Hoverable> hoverables = lineHoverables.get(line);
			if(hoverables != null)
				hoverables.clear();
			else if (hoverables == null) {
				hoverables = new Vector<Hoverable>();
				lineHoverables.put(line, hoverables);
			}
			
			int width = lineRenderer.render(gLines, 
					transX, transY,
					charWidth, charHeight, charAscent,
					renderParameters, hoverables);
			
			if(width > maxWidth)
				maxWidth = width;

			// transY tracks the same total shift as gLines, so after n lines both are at n *
			// charHeight.
			gLines.translate(0, charHeight);
			transY += charHeight;
			
			curNode = curNode.getNext();
			line++;
		}
		// Rows past the last line drawn drop the spans of an earlier, longer paint.
		for (int stale = line; lineHoverables.containsKey(stale); stale++)
			lineHoverables.get(stale).clear();
		gLines.dispose();

		/* 
		 * Draw vertical lines at the columns after the address and word,
		 * slightly to the right of the column text.
		 */			
		int colX =  (8 * charWidth) + (3 * charWidth / 2);
		g.setColor(DisassemblyView.INSTRUCTION_ADDRESS_COL_LINE_COLOR);
		g.drawLine(colX, 0,	colX, size.height);
		
		/*
		 * The word column line is only drawn if instruction words are shown.
		 */
		Boolean showInstructionWord = (Boolean)renderParameters.get(PARAM_SHOW_INSTRUCTION_WORDS);
		// An unset parameter counts as false, and the null check guards the unboxing.
		if(showInstructionWord != null && showInstructionWord) {
			// With charWidth 7 this gives 133 + 10 = 143.
			colX = (19 * charWidth) + (3 * charWidth / 2);
			g.setColor(DisassemblyView.INSTRUCTION_WORD_COL_LINE_COLOR);
			g.drawLine(colX, 0, colX, size.height);
		}

		/* 
		 * Pass the maximum width of the rendered lines back to the view so
		 * that the horizontal scrollbar can be sized.
		 */
		disassemblyView.setMaxCodeViewWidth(maxWidth);
	}
	
	/**
	 * Get current rendering parameters.
	 * 
	 * @return The rendering parameters.
	 */
	public HashMap<String, Object> getRenderParameters(){
		return renderParameters;
	}

	/**
	 * Set a new rendering parameter if one doesn't exist with the given name,
	 * or update an existing parameter.
	 * 
	 * @param name Name of the parameter to use.
	 * @param value Value for the parameter.
	 */
	public void setRenderParameter(String name, Object value){
		renderParameters.put(name, value);
	}

	/**
	 * Get a rendering parameter.
	 * 
	 * @param name Name of the parameter.
	 * 
	 * @return The parameter value, or null if not set.
	 */
	public Object getRenderParameter(String name) {
		return renderParameters.get(name);
	}

	/**
	 * @param horzOffset The horizontal scroll offset.
	 */
	public void setHorizontalOffset(int horzOffset){
		this.horzOffset = horzOffset;
	}
	 
	 /**
	  * Recalculates the number of lines that fit in the view.
	  */
	 private void calculateLinesToShow() {
		 // The partial last line is rounded up, e.g. height 100 with charHeight 15 gives 7 lines
		 // to show but 6 complete lines.
		 linesToShow = (int)Math.ceil((float)getSize().height / charHeight);
		 completeLinesToShow = getSize().height / charHeight;
	 }
	 
		private void initComponents() {
		 setBackground( new Color( 255, 255, 255 ) );
			// This font must be set before the constructor measures the character metrics.
			setFont( new Font( "Monospaced", Font.PLAIN, 12 ) );

			GroupLayout layout = new GroupLayout(this);
			setLayout(layout);
			layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
					.add(0, 545, Short.MAX_VALUE)
			);
			layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
					.add(0, 421, Short.MAX_VALUE)
			);
		}

}
