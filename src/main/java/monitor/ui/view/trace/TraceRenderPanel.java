package monitor.ui.view.trace;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import monitor.Globals;
import monitor.gdb.instruction.Instruction;
import monitor.gdb.trace.MarkerBlock;
import monitor.misc.NodeLinkedList;
import monitor.misc.NodeLinkedList.Node;
import monitor.misc.Tree;
import monitor.ui.view.disassembly.InstructionLineRenderer;
import monitor.ui.view.disassembly.LabelLineRenderer;
import monitor.ui.view.trace.SequenceRenderInfo.NodeRenderInfo;

public class TraceRenderPanel extends JPanel implements Scrollable
{
	/*
	 * Views
	 */
	/** The sequence rendering and layout information */
	private SequenceRenderInfo seqRenderInfo;
	
	/*
	 * Derived from the font and font size.
	 */
	/** Width of each character in pixels. */
	private final int charWidth;

	/** Height of each character in pixels. */
	private final int charHeight;

	/** The maximum ascent of all characters. */
	private final int charAscent;
	
	/** The width of the left bar */
	private final int leftBarWidth;

	/*
	 * For the right sidebar. 
	 */
	/** The clip rectangle from the last render */
	private Rectangle rightSidebarLastClipRect;
	
	/** The column width of each depth in the right sidebar. */
	private int[] rightSidebarDepthWidth;
	
	/** The total width of the right sidebar. */
	private int rightSidebarWidth;
	
	/*
	 * Other state
	 */
	/** The overall rendered width during the last paint operation. */
	private int lastPaintFullWidth;
	
	/** The viewport of the scroll pane this panel is enclosed in. */
	private JViewport viewport;
	
	/** The scroll pane in which we are viewing the trace. */
	private JScrollPane scrollPane;

	/** Controls whether we show "an update is in progress" or not. */
	private boolean updateInProgress;
	
	/**
	 * Creates a new instance of {@code TraceRenderPanel}.
	 */
	public TraceRenderPanel() 
	{
		// The font must be set before the metrics below are read.
		initComponents();
		setSize(0,0);
		
		// Precompute some stuff about the font
		FontMetrics fm = getFontMetrics(getFont());
		// All text widths are computed as length times the width of a space. This holds only
		// because initComponents sets a monospaced font.
		this.charWidth = fm.charWidth(' ');
		this.charHeight = fm.getHeight();
		this.charAscent = fm.getMaxAscent();
		// Integer arithmetic: a charWidth of 7 gives a 10 px bar.
		this.leftBarWidth = charWidth * 3 / 2;
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		
		// Make links to a couple of parent components
		viewport = (JViewport) this.getParent();
		scrollPane = (JScrollPane) viewport.getParent();

		// Any viewport change (scrolling or resizing) alters which rows are visible, and the right
		// sidebar layout depends on those rows.
		viewport.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				sizeComponent();
			}
		});
	}
	
	@Override
	public Dimension getPreferredScrollableViewportSize()
	{
		// sizeComponent keeps the preferred size equal to the full trace size.
		return super.getPreferredSize();
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		switch (orientation)
		{
			case SwingConstants.HORIZONTAL:
				// Scroll by the visible width, rounded down to whole characters
				return (visibleRect.width / charWidth) * charWidth;
			case SwingConstants.VERTICAL:
				// Scroll by the visible height, rounded down to whole lines
				return (visibleRect.height / charHeight) * charHeight;
			default:
				return 0;
		}
	}

	@Override
	public boolean getScrollableTracksViewportHeight()
	{
		// We don't want to track the viewport height since we do scrolling and can get 
		// much larger than that.
		return false;
	}

	@Override
	public boolean getScrollableTracksViewportWidth()
	{
		// We don't want to track the viewport width since we do horizontal scrolling and can 
		// get much larger than that.
		return false;
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		// Always return the character height. This will scroll us by one line at a time.
		return charHeight;
	}

	/**
	 * Sets the sequence rendering and layout information that describes the information to 
	 * be rendered.
	 * @param seqRenderInfo the information
	 */
	public void setSequenceRenderingInfo(SequenceRenderInfo seqRenderInfo)
	{
		this.seqRenderInfo = seqRenderInfo;
		
		// Update and validate our size
		sizeComponent();		
	}
	
	/**
	 * Called to indicate we should show controls for indicating that an update is in progress.
	 * @param updateInProgress true if we are in the process of updating; false otherwise.
	 */
	public void setUpdateInProgress(boolean updateInProgress)
	{
		// This does not repaint; the banner appears on the next paint.
		this.updateInProgress = updateInProgress;	
	}
	
	@Override
	public void paint(Graphics g)
	{
		// Initialize our graphics context
		Graphics2D g2d = (Graphics2D) g;
		g2d.setFont(getFont());

		// Clear the background (note: do this first because it's the lowest Z-order graphic)
		Rectangle clipRect = getVisibleRect();
		g2d.setColor(getBackground());
		g2d.fillRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);

		if (seqRenderInfo != null)
		{
			// Grab some objects we'll be needing
			Tree<NodeRenderInfo> renderTree = seqRenderInfo.getRenderTree();
			
			// Instantiate renderers we'll be needing. To reduce garbage collection, we will
			// simply switch values around on these renderers for varying content.
			InstructionLineRenderer instrLineRenderer = new InstructionLineRenderer(null, 0L);
			LabelLineRenderer lblLineRenderer = new LabelLineRenderer(null);

			// Render all the nodes we can
			Node<Tree.Node<NodeRenderInfo>> nodeToRender = findFirstNodeToRender(renderTree, clipRect.y);
			if (nodeToRender != null)
			{
				boolean pastLowerBound;
				do
				{
					// Render this node
					pastLowerBound = !renderNode(g2d, nodeToRender.value, clipRect, instrLineRenderer, lblLineRenderer);
					
					// And grab the next one
					nodeToRender = nodeToRender.getNext();
				}
				// We keep rendering until we are past the lower bound
				while (nodeToRender != null && !pastLowerBound);
			}
		}
		
		// If we are doing an update, draw the update in progress text
		if (updateInProgress)
			drawUpdateInProgress(g2d, clipRect);
	}

	/**
	 * Draws the "update in progress" text.
	 * @param g2d the graphics context
	 * @param clipRect the clip rectangle
	 */
	private void drawUpdateInProgress(Graphics2D g2d, Rectangle clipRect)
	{
		final String text = "Update in progress...";
		
		int left = clipRect.x;
		int bottom = clipRect.y + clipRect.height;
		// The banner is one line tall at the bottom of the visible area.
		int top = bottom - charHeight;
		int right = left + clipRect.width;
		
		g2d.setColor(UPDATE_IN_PROGRESS_BACKGROUND_COLOR);
		g2d.fillRect(left, top, right - left, bottom - top);
		
		// Centred by character count. With a width of 400 and charWidth 7, the 21-character text
		// starts 126 px in.
		int textLeft = left + (right - left - (text.length() * charWidth)) / 2;
		
		g2d.setColor(UPDATE_IN_PROGRESS_FOREGROUND_COLOR);
		g2d.drawString(text, textLeft, top + charAscent);
	}
	
	/**
	 * Find the top-level node whose vertical range contains the given top Y clip coordinate.
	 * @param renderTree the rendering tree
	 * @param topY the top Y clipping coordinate 
	 * @return the first node or null if there is no such node
	 */
	private Node<Tree.Node<NodeRenderInfo>> findFirstNodeToRender(Tree<NodeRenderInfo> renderTree, int topY)
	{
		final Tree.Node<NodeRenderInfo> rootNode = renderTree.getRootNode();
		final NodeLinkedList<Tree.Node<NodeRenderInfo>> childList = rootNode.getChildList();
		
		// If there are children (i.e. there is a root node with any leaves...we should always
		// at least have a root node), find the node to start rendering from.
		if (childList != null)
		{
			// Search the root's children in order for the one whose range contains topY.
			Node<Tree.Node<NodeRenderInfo>> curChildNode = childList.getHead();
			// Each node's range starts at the previous node's bottom. Any space between nodes
			// therefore belongs to the next node, and the first node's range starts at 0. A topY
			// below every node gives null.
			int prevBottom = 0;
			while (curChildNode != null)
			{
				// Grab the render info for the child node
				final NodeRenderInfo nodeRenderInfo = curChildNode.value.value;
					
				// If pos is within the vertical range of this node, we return this as the node to
				// begin drawing with. The lower bounds of this interval is the previous node's 
				// bottom edge, thus we match up the first node's top edge with 0.
				if (topY >= prevBottom && topY < nodeRenderInfo.getTopY() + nodeRenderInfo.getRenderHeight())
					return curChildNode;
						
				// This node is the new "last node"
				prevBottom = nodeRenderInfo.getTopY() + nodeRenderInfo.getRenderHeight();
				
				// Set the current node to be the next child node
				curChildNode = curChildNode.getNext();
			}
		}
		
		return null;
	}

	/**
	 * Renders the given node and its children.
	 * @param g2d the graphics context
	 * @param node the node to render
	 * @param clipRect the clipping rectangle
	 * @param instrLineRenderer the instruction line renderer
	 * @param lblLineRenderer the label line renderer
	 * @return true if the entire node and all of its children (recursively) were drawn or false
	 * if we are out of clipping bounds and cannot draw.
	 */
	private boolean renderNode(Graphics2D g2d, Tree.Node<NodeRenderInfo> node, 
			Rectangle clipRect, InstructionLineRenderer instrLineRenderer, LabelLineRenderer lblLineRenderer)
	{
		final NodeRenderInfo nodeRenderInfo = node.value;
		
		// If the node is entirely beyond the lower clipping bounds...
		if (nodeRenderInfo.getTopY() >= clipRect.y + clipRect.height)
			return false; // Early out
		
		// Render the left and right sidebars for the node
		renderNodeLeftSidebar(g2d, node, clipRect);
		// Parents are drawn before their children. The parent's right-sidebar rectangle spans all
		// deeper columns, and the children then paint over that area.
		renderNodeRightSidebar(g2d, node, clipRect);
		
		// If the node has children, this is easy!
		if (!node.isLeaf())
		{
			// Render each child. If any node cannot be rendered due to being out of clip 
			// bounds, stop rendering entirely.
			boolean pastLowerBound;
			NodeLinkedList<Tree.Node<NodeRenderInfo>> childList = node.getChildList();
			Node<Tree.Node<NodeRenderInfo>> curChildNode = childList.getHead();
			// A non-leaf is assumed to have at least one child. The loop stops as soon as a child
			// reports it is past the clip.
			do
			{
				pastLowerBound = !renderNode(g2d, curChildNode.value, clipRect, instrLineRenderer, lblLineRenderer);
				curChildNode = curChildNode.getNext();
			}
			while (curChildNode != null && !pastLowerBound);
			
			// Draw lines to separate this node from its neighbours
			int left = clipRect.x + (nodeRenderInfo.getDepth() - 1) * leftBarWidth;
			int right = clipRect.x + clipRect.width - getRightSidebarWidth() - 1;
			int top = nodeRenderInfo.getTopY() - 1;
			int bottom = top + 1 + nodeRenderInfo.getRenderHeight();
			
			g2d.setColor(DIVIDING_LINE_COLOR);
			g2d.drawLine(left, top, right, top);
			g2d.drawLine(left, bottom, right, bottom);
			
			return !pastLowerBound;
		}
		// ...but if the node is a leaf, we must render the node's contents
		else
		{
			// Render the leaf
			renderLeafNode(g2d, nodeRenderInfo, instrLineRenderer, lblLineRenderer);
			
			// If this node is beyond the clipping bound, return false
			if (nodeRenderInfo.getTopY() + nodeRenderInfo.getRenderHeight() >= clipRect.y + clipRect.height)
				return false;
		}
		
		return true;
	}

	/**
	 * Render the left sidebar for the node.
	 * @param g2d the graphics context
	 * @param node the node to render
	 * @param clipRect the clipping rectangle
	 */
	private void renderNodeLeftSidebar(Graphics2D g2d, Tree.Node<NodeRenderInfo> node, Rectangle clipRect)
	{
		final NodeRenderInfo nodeRenderInfo = node.value;
		final BlockRenderInfo blockRenderInfo = nodeRenderInfo.getBlockRenderInfo();
		
		// Ignore marker nodes (e.g. the root node) as they are tree markers, not contents
		if (!(blockRenderInfo.getBlock() instanceof MarkerBlock))
		{
			// Render it (the bar for the depth of this node is it's leftBarWidth
			int left = clipRect.x + (nodeRenderInfo.getDepth() - 1) * leftBarWidth;
			int top = nodeRenderInfo.getTopY();
			int bottom = top + nodeRenderInfo.getRenderHeight();
			int sidebarWidth = getLeftSidebarWidth() + GAP_AFTER_LEFT_SIDEBAR;
			
			// Draw the colored sidebar
			g2d.setColor(blockRenderInfo.getColor());
			g2d.fillRect(left, top, leftBarWidth, nodeRenderInfo.getRenderHeight());
	
			// Draw dividing lines at the top and bottom as well
			g2d.setColor(DIVIDING_LINE_COLOR);
			g2d.drawLine(left, top - 1, left + sidebarWidth - 1, top - 1);
			g2d.drawLine(left, bottom, left + sidebarWidth - 1, bottom);
		}
	}

	/**
	 * Render the right sidebar for the node.
	 * @param g2d the graphics context
	 * @param node the node to render
	 * @param clipRect the clipping rectangle
	 */
	private void renderNodeRightSidebar(Graphics2D g2d, Tree.Node<NodeRenderInfo> node, Rectangle clipRect)
	{
		final NodeRenderInfo nodeRenderInfo = node.value;
		final BlockRenderInfo blockRenderInfo = nodeRenderInfo.getBlockRenderInfo();

		// Ignore marker nodes (e.g. the root node) as they are tree markers, not content
		if (!(blockRenderInfo.getBlock() instanceof MarkerBlock))
		{
			// Compute the offset to the text. To do so, we must know the coordinates of 
			// all deeper nodes; and the deepest node is the right-most. Thus, accumulating 
			// the widths of all deeper nodes will give the left drawing coordinate for this
			// node.
			int offset = 0;
			// Deeper nodes occupy the columns further right, so the column sum past this depth is
			// the text offset. For example, with widths {0, 30, 20, 40} a depth-1 node gets offset
			// 60 and a rectangle 90 wide. Children are painted after their parent and cover that
			// offset part.
			for (int i = nodeRenderInfo.getDepth() + 1; i < rightSidebarDepthWidth.length; i++)
				offset += rightSidebarDepthWidth[i];
			
			// The width of this depth is the maximum width of any node at the same depth. 
			// We also compute the visible portion of this node in the current clip view.
			int depthWidth = rightSidebarDepthWidth[nodeRenderInfo.getDepth()];
			int rectWidth = depthWidth + offset;
			
			// Clamp to the clip so the fill and the centred text use only the visible part of the
			// node.
			int top = Math.max(clipRect.y, nodeRenderInfo.getTopY());
			int bottom = Math.min(clipRect.y + clipRect.height, nodeRenderInfo.getTopY() + nodeRenderInfo.getRenderHeight());
			int visibleHeight = bottom - top;
			
			// Compute the left drawing coordinate for the right sidebar rectangle
			final int left = clipRect.x + clipRect.width - rightSidebarWidth;
					
			// Draw the rectangle
			g2d.setColor(nodeRenderInfo.getBlockRenderInfo().getColor());
			g2d.fillRect(left, top, rectWidth, visibleHeight);
			
			// Draw a dividing outline around the sidebar rectangle. Note that the top line goes 
			// one pixel above the rectangle.	
			g2d.setColor(DIVIDING_LINE_COLOR);
			g2d.drawRect(left, top - 1, rectWidth, visibleHeight + 1);
	
			// Draw the text
			g2d.setColor(Color.BLACK);
			int repeatCount = nodeRenderInfo.getRepeatCount();
			if (repeatCount == 1)
			{
				// Note it is not entirely correct to center within depthWidth since these widths
				// are simply the minimum space required for each depth.
				String text = nodeRenderInfo.getBlockRenderInfo().getId();
				int textLeft = left + offset + (depthWidth - (text.length() * charWidth)) / 2;
				
				// If there is enough visible length for one line, we center the text and call it a day...
				int textBaseline;
				if (visibleHeight >= charHeight)
					textBaseline = top + ((bottom - top) - charHeight) / 2 + charAscent; 
				// ..but if we can't draw a line in the visible rectangle so we might bump into the
				// top or bottom bounds. Adjust as necessary
				else if (clipRect.y <= nodeRenderInfo.getTopY())
					textBaseline = nodeRenderInfo.getTopY() + charAscent;
				else if (clipRect.y + clipRect.height >= nodeRenderInfo.getTopY() + nodeRenderInfo.getRenderHeight())
					textBaseline = nodeRenderInfo.getTopY() + nodeRenderInfo.getRenderHeight() - charHeight + charAscent;
				else
					textBaseline = top + ((bottom - top) - charHeight) / 2 + charAscent; 
				
				// Draw whatever text we ended up with
				g2d.drawString(text, textLeft, textBaseline);				
			}
			else
			{
				// For the id and repeat count, we handle the cases where the visible height can
				// accommodate each on the same line or separate lines.
				final String idText = nodeRenderInfo.getBlockRenderInfo().getId();
				// Rendered as "x" followed by the count, matching the width computed in
				// computeRightSidebarNodeWidth.
				final String repCountText = "x" + String.valueOf(nodeRenderInfo.getRepeatCount());
				int idTextBaseline, repCountTextBaseline;
				int idTextLeft, repCountTextLeft;
				
				// If we are showing both lines, it is easy to center each independently
				if (visibleHeight >= (charHeight * 2))
				{
					// Center the rectangle
					int textTop = top + ((bottom - top) - (charHeight * 2)) / 2;
					
					idTextBaseline = textTop + charAscent; 
					repCountTextBaseline = textTop + (charHeight) + charAscent;
					
					idTextLeft = left + offset + (depthWidth - (idText.length() * charWidth)) / 2;
					repCountTextLeft = left + offset + (depthWidth - (repCountText.length() * charWidth)) / 2;
				}
				// ..otherwise, render them side-by-side
				else
				{
					// On one line the id, one space and the count are centred together in the
					// column.
					idTextLeft = left + offset + 
							(depthWidth - ((idText.length() + repCountText.length() + 1) * charWidth)) / 2;
					repCountTextLeft = idTextLeft + ((idText.length() + 1) * charWidth);
					
					// If there is enough visible length for one line, we center the text and call it a day...
					if (visibleHeight >= charHeight)
						idTextBaseline = repCountTextBaseline = top + ((bottom - top) - charHeight) / 2 + charAscent; 
					// ..missing the top
					else if (clipRect.y <= nodeRenderInfo.getTopY())
						idTextBaseline = repCountTextBaseline = nodeRenderInfo.getTopY() + charAscent;
					// ..or the bottom?
					else if (clipRect.y + clipRect.height >= nodeRenderInfo.getTopY() + nodeRenderInfo.getRenderHeight())
						idTextBaseline = repCountTextBaseline = nodeRenderInfo.getTopY() + 
								nodeRenderInfo.getRenderHeight() - charHeight + charAscent;
					// ..nope. We can fit it.
					else
						idTextBaseline = repCountTextBaseline = top + ((bottom - top) - charHeight) / 2 + charAscent; 
				}
				
				// Render the results
				g2d.drawString(idText, idTextLeft, idTextBaseline);
				g2d.drawString(repCountText, repCountTextLeft, repCountTextBaseline);
			}		
		}
	}
	
	/**
	 * Render a leaf node.
	 * @param g2d the graphics context
	 * @param nodeRenderInfo the render info
	 * @param instrLineRenderer the instruction line renderer
	 * @param lblLineRenderer the label line renderer
	 */
	private void renderLeafNode(Graphics2D g2d, NodeRenderInfo nodeRenderInfo,
			InstructionLineRenderer instrLineRenderer, LabelLineRenderer lblLineRenderer)
	{
		final BlockRenderInfo blockRenderInfo = nodeRenderInfo.getBlockRenderInfo();
		final Rectangle orgClipRect = g2d.getClipBounds();
		final Rectangle visibleRect = getVisibleRect();
		
		// Handle content nodes based on their render type
		if (blockRenderInfo != null)
		{
			switch (blockRenderInfo.getBlock().getType())
			{
				case INSTRUCTION:
				{
					// To draw the instruction, we first render the two dividing lines around the
					// instruction
					final int leftSidebarWidth = getLeftSidebarWidth() + GAP_AFTER_LEFT_SIDEBAR;
					final int rightSidebarWidth = getRightSidebarWidth() + GAP_BEFORE_RIGHT_SIDEBAR;
					
					// Compute the clipping rectangle for the dividing lines and instructions
					final int clipWidth = Math.max(0, visibleRect.width - leftSidebarWidth - rightSidebarWidth);
					
					int left = visibleRect.x + leftSidebarWidth;
					int top = nodeRenderInfo.getTopY();
					int bottom = top + nodeRenderInfo.getRenderHeight();
					// The two extra pixels carry the dividing lines across both gaps beside the
					// content.
					int width = clipWidth + 2;
					
					// Draw dividing lines at the top and bottom as well, using the original 
					// clip bounds
					g2d.setColor(DIVIDING_LINE_COLOR);
					g2d.drawLine(left, top - 1, left + width - 1, top - 1);
					g2d.drawLine(left, bottom, left + width - 1, bottom);
					
					// Now compute the clipping rectangle for the instruction itself
					Rectangle maxClipRect = 
						new Rectangle(left, visibleRect.y, clipWidth, visibleRect.height);
					// Intersect with the original clip so drawing never goes outside the area
					// being repainted. Narrowing the clip keeps instruction text off both
					// sidebars.
					Rectangle clipRect = orgClipRect.intersection(maxClipRect);
					g2d.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
					
					// Translate our graphics context to help us render the instructions
					Graphics gInstr = g2d.create();
					// Unlike the dividing lines, the instructions are positioned without
					// visibleRect.x, so they scroll horizontally with the content.
					left = getLeftSidebarWidth() + GAP_AFTER_LEFT_SIDEBAR;
					gInstr.translate(left, top);			

					Instruction[] instrs = blockRenderInfo.getInstructions();
					Map<String, Object> renderParameters = Collections.emptyMap();
					
					// Render a symbol if there is one for the first address.
					final String symbol = Globals.gGdb.lookupSymbol(instrs[0].getAddress());
					if (symbol != null)
					{
						lblLineRenderer.setName(symbol);
						lblLineRenderer.render(gInstr, left, top, charWidth, charHeight, charAscent, 
								renderParameters, null);
						
						// The label takes one line, pushing every instruction down by charHeight.
						gInstr.translate(0, charHeight);
						top += charHeight;
					}
					
					// Render the instructions
					for (int i = 0; i < instrs.length; i++)
					{
						instrLineRenderer.setInstruction(instrs[i], instrs[i].getAddress());
						instrLineRenderer.render(gInstr, left, top, charWidth, charHeight, charAscent, 
								renderParameters, null);
						
						// Move on to the next line to render
						gInstr.translate(0, charHeight);
						top += charHeight;
					}
					
					// Release the translated copy and restore original clipping bounds
					gInstr.dispose();
					g2d.setClip(orgClipRect);
					
					break;
				}
				
				case SINGLE_STEP_COMMAND:
					drawVisibleRectNodeBar(g2d, nodeRenderInfo, visibleRect, 
							DEBUG_CMD_BACKGROUND_COLOR, DEBUG_CMD_FOREGROUND_COLOR, "SINGLE-STEP");
					break;
				
				case CONTINUE_COMMAND:
					drawVisibleRectNodeBar(g2d, nodeRenderInfo, visibleRect,
							DEBUG_CMD_BACKGROUND_COLOR, DEBUG_CMD_FOREGROUND_COLOR, "CONTINUE");
					break;

				case BREAKPOINT:
					drawVisibleRectNodeBar(g2d, nodeRenderInfo, visibleRect,
							HALT_BACKGROUND_COLOR, HALT_FOREGROUND_COLOR, "BREAKPOINT");
					break;
					
				case USER_HALT:
					drawVisibleRectNodeBar(g2d, nodeRenderInfo, visibleRect,
							HALT_BACKGROUND_COLOR, HALT_FOREGROUND_COLOR, "FORCED HALT");
					break;
					
				// The crosshatch spacing is the node's render height, so this needs a positive
				// height: with 0 the x coordinates never advance and neither loop ends. For a
				// height of 12, a line starts every 6 px, and each line slants 12 px over its 12
				// px drop.
				case GAP:
				{
					// Compute the bounding area for the gap
					int top = nodeRenderInfo.getTopY();
					int bottom = top + nodeRenderInfo.getRenderHeight();
					int increment = nodeRenderInfo.getRenderHeight();
					int halfIncrement = increment / 2;
					int right = visibleRect.x + visibleRect.width;
					
					// Render a crosshatch pattern in the gap
					g2d.setColor(GAP_COLOR);
					int forwardTopX = visibleRect.x;
					// Starting the bottom end one increment left of the top makes the lines slant,
					// and lets the first line cover the left edge of the visible area.
					int forwardBotX = forwardTopX - increment;
					while (forwardBotX < right)
					{
						g2d.drawLine(forwardTopX, top, forwardBotX, bottom);
						g2d.drawLine(forwardTopX + halfIncrement, top, forwardBotX + halfIncrement, bottom);
						forwardTopX += increment;
						forwardBotX += increment;
					}
					
					int backwardBotX = visibleRect.x;
					int backwardTopX = backwardBotX - increment;
					while (backwardTopX < right)
					{
						g2d.drawLine(backwardTopX, top, backwardBotX, bottom);
						g2d.drawLine(backwardTopX + halfIncrement, top, backwardBotX + halfIncrement, bottom);
						backwardTopX += increment;
						backwardBotX += increment;
					}
					
					drawVisibleRectDividingLines(g2d, nodeRenderInfo, visibleRect);
					break;
				}
			}
		}
	}

	/**
	 * Draws the dividing lines for the given node when it renders into the entire visible rectangle
	 * @param g2d the graphics context
	 * @param nodeRenderInfo the render info
	 * @param visibleRect the visible rectangle
	 */
	private void drawVisibleRectDividingLines(Graphics2D g2d, NodeRenderInfo nodeRenderInfo, Rectangle visibleRect)
	{
		final int top = nodeRenderInfo.getTopY() - 1;
		final int bottom = top + 1 + nodeRenderInfo.getRenderHeight();
		final int right = visibleRect.x + visibleRect.width - 1;
		
		g2d.setColor(DIVIDING_LINE_COLOR);
		g2d.drawLine(visibleRect.x, top, right, top);
		g2d.drawLine(visibleRect.x, bottom, right, bottom);
	}
	
	/**
	 * Draws a node bar that fits into the visible rectangle. This is generally used to draw 
	 * events.
	 * @param g2d the graphics context
	 * @param nodeRenderInfo the render info
	 * @param visibleRect the visible rectangle
	 * @param backColor the rectangle's background color
	 * @param foreColor the rectangle text color
	 * @param text the text to render, already formatted
	 */
	private void drawVisibleRectNodeBar(Graphics2D g2d, NodeRenderInfo nodeRenderInfo, 
			Rectangle visibleRect, Color backColor, Color foreColor, String text)
	{
		// Draw a colored rectangle the size of the render area
		g2d.setColor(backColor);
		g2d.fillRect(visibleRect.x, nodeRenderInfo.getTopY(), visibleRect.width, 
				nodeRenderInfo.getRenderHeight());
		
		// Draw the text in the middle
		g2d.setColor(foreColor);
		// Centred horizontally in the visible area. The baseline is one line down from the node
		// top, so only the first line is used.
		g2d.drawString(text, visibleRect.x + (visibleRect.width - (text.length() * charWidth)) / 2, 
				nodeRenderInfo.getTopY() + charAscent);
		
		// Draw dividing lines at the top and bottom as well
		drawVisibleRectDividingLines(g2d, nodeRenderInfo, visibleRect);
	}
	
	/**
	 * Compute the layout of the right sidebar on all the nodes we will be rendering.
	 * @param firstNodeToRender the first node to render
	 * @param clipRect the clip rectangle
	 */
	private void computeRightSidebarLayout(Node<Tree.Node<NodeRenderInfo>> firstNodeToRender, 
			Rectangle clipRect)
	{
		// Create and initialize the right sidebar column layout array, one column per depth.
		rightSidebarDepthWidth = new int[seqRenderInfo.getMaxDepth() + 1];
		
		// Only nodes from the first visible one down to the one crossing the clip bottom are
		// measured. Column widths therefore follow the rows currently on screen, which is why the
		// viewport listener re-runs the layout on every scroll.
		Node<Tree.Node<NodeRenderInfo>> node = firstNodeToRender;
		boolean pastLowerBound = false;
		do
		{
			pastLowerBound = !computeRightSidebarNodeWidth(node.value, clipRect, rightSidebarDepthWidth);
			node = node.getNext();
		}
		while (node != null && !pastLowerBound);
		
		// Total up the column widths
		rightSidebarWidth = 0;
		for (int i = 0; i < rightSidebarDepthWidth.length; i++)
			rightSidebarWidth += rightSidebarDepthWidth[i];
	}

	/**
	 * Computes the column width of a given node and if it is larger than the used width for 
	 * its depth, updates this depth's width. This is done recursively on all of the node's
	 * children.
	 * @param node the node for which to compute the column width
	 * @param clipRect the clipping rectangle
	 * @param depthWidth the current depth width
	 * @return true if the node ends within the clipping bounds; false if it reaches past the 
	 * lower bound.
	 */
	private boolean computeRightSidebarNodeWidth(Tree.Node<NodeRenderInfo> node, Rectangle clipRect,
			int[] depthWidth)
	{
		final NodeRenderInfo nodeRenderInfo = node.value;

		// Compute the column width requirement for this node. Note depending on the top and
		// bottom of the node we may be rendering on one line or two lines. If both lines 
		// cannot fit vertically, they render side by side. With that said, the width of
		// the one-line case is simple...
		int nodeWidth;
		if (nodeRenderInfo.getRepeatCount() == 1)
		{
			nodeWidth = (nodeRenderInfo.getBlockRenderInfo().getId().length()) * charWidth;
		}
		// ..but the two-liner case is harder as we will need to know the vertical
		// rectangle size
		else
		{
			int idStrWidth = (nodeRenderInfo.getBlockRenderInfo().getId().length()) * charWidth;
			// The extra character accounts for the "x" prefix drawn before the count.
			int repCountStrWidth = (String.valueOf(nodeRenderInfo.getRepeatCount()).length() + 1) * charWidth;
			
			int top = Math.max(clipRect.y, nodeRenderInfo.getTopY());
			int bottom = Math.min(clipRect.y + clipRect.height, nodeRenderInfo.getTopY() + 
					nodeRenderInfo.getRenderHeight());
			int nodeVisibleHeight = bottom - top;
			
			// If we are rendering on one line, we need to add up the length of the two strings
			// plus a space in between them; otherwise it is just the longest string.
			if (nodeVisibleHeight < (charHeight * 2))
				nodeWidth = idStrWidth + charWidth + repCountStrWidth;
			else
				nodeWidth = Math.max(idStrWidth, repCountStrWidth);
		}
		
		// One character of padding per column. For example, with charWidth 7 and a 3-character id,
		// a count of 1 needs 28 px. A count of 15 drawn on one line needs 21 + 7 + 21 + 7 = 56 px.
		nodeWidth += charWidth;
		if (nodeWidth > depthWidth[nodeRenderInfo.getDepth()])
			depthWidth[nodeRenderInfo.getDepth()] = nodeWidth;

		// Recurse to find other nodes (if any) to check
		final NodeLinkedList<Tree.Node<NodeRenderInfo>> childList = node.getChildList();
		// A null or empty child list means the node is a leaf, and the leaf's own bottom edge
		// decides the result.
		if (childList != null && childList.size() > 0)
		{
			Node<Tree.Node<NodeRenderInfo>> childNode = childList.getHead();
			boolean pastLowerBound = false;
			do
			{
				pastLowerBound = !computeRightSidebarNodeWidth(childNode.value, clipRect, depthWidth);
				childNode = childNode.getNext();
			}
			while (childNode != null && !pastLowerBound);
			
			return !pastLowerBound;
		}
		
		// A node ending exactly at the clip bottom counts as inside, so measuring continues to the
		// next node.
		return nodeRenderInfo.getTopY() + nodeRenderInfo.getRenderHeight() <= clipRect.y + clipRect.height;
	}

	/**
	 * Returns the width of the left sidebar. This includes the max depth times the bar width.
	 * @return the width
	 */
	private int getLeftSidebarWidth()
	{
		return seqRenderInfo.getMaxDepth() * leftBarWidth;
	}

	/**
	 * Returns the width of the right sidebar. This includes the sum right sidebar depth widths.
	 * @return the width
	 */
	private int getRightSidebarWidth()
	{
		return rightSidebarWidth;
	}
	
	/**
	 * Returns the complete width of the render trace. This uses the left and right sidebar 
	 * widths plus the width of the render tree.
	 * @return the width
	 */
	private int getFullWidth()
	{
		// The left sidebar, its gap, the tree content, the right gap and the right sidebar sit
		// side by side in that order.
		return getLeftSidebarWidth() + GAP_AFTER_LEFT_SIDEBAR + seqRenderInfo.getRenderTreeSize().width + 
				GAP_BEFORE_RIGHT_SIDEBAR + getRightSidebarWidth(); 
	}
	
	/**
	 * Sets the size of the trace render component to be either the size of our parent or our desired 
	 * size, whichever is more.
	 */
	private void sizeComponent()
	{
		final Dimension oldSize = getSize();
		final Dimension parentSize = getParent().getSize();
		
		if (seqRenderInfo != null)	
		{	
			final Dimension renderTreeSize = seqRenderInfo.getRenderTreeSize();

			// Compute the right side layout
			Rectangle clipRect = getVisibleRect();

			// Include the area under the horizontal scroll bar so the sidebar layout also 
			// accounts for the rows it covers.
			if (scrollPane.getHorizontalScrollBar().isVisible())
				clipRect.height += scrollPane.getHorizontalScrollBar().getHeight();
			
			Node<Tree.Node<NodeRenderInfo>> firstNodeToRender = 
					findFirstNodeToRender(seqRenderInfo.getRenderTree(), clipRect.y);
			// With nothing visible, the previous column widths are kept.
			if (firstNodeToRender != null)
				computeRightSidebarLayout(firstNodeToRender, clipRect);
			
			// Now know our full width
			setSize(Math.max(parentSize.width, getFullWidth()), 
					Math.max(parentSize.height, renderTreeSize.height));
		}
		else
		{
			setSize(parentSize);
		}
		
		// JViewport sizes its view from the preferred size, so both must match the size just set.
		setPreferredSize(getSize());
		
		// If we changed our size, we must validate to get the viewport horizontal scroll bar to 
		// show or hide as appropriate
		if (!getSize().equals(oldSize))
			revalidate();
	}
	
	/** The color used to separate adjoining nodes. */
	public static final Color DIVIDING_LINE_COLOR = new Color(225, 225, 225);

	/** The background color for debug command nodes (e.g. single-step, continue). */
	public static final Color DEBUG_CMD_BACKGROUND_COLOR = new Color(0x0040c0);

	/** The foreground color for debug command nodes (e.g. single-step, continue). */
	public static final Color DEBUG_CMD_FOREGROUND_COLOR = Color.WHITE; 
	
	/** The background color for halt nodes (breakpoints and user halts). */
	public static final Color HALT_BACKGROUND_COLOR = new Color(0xc00000);
	
	/** The foreground color for halt nodes (breakpoints and user halts). */
	public static final Color HALT_FOREGROUND_COLOR = Color.WHITE; 

	/** The background color for the "update in progress" bar. */
	public static final Color UPDATE_IN_PROGRESS_BACKGROUND_COLOR = new Color(0x404040);
	
	/** The foreground color for the "update in progress" bar. */
	public static final Color UPDATE_IN_PROGRESS_FOREGROUND_COLOR = Color.WHITE;
	
	/** The color of the pattern drawn in gap nodes. */
	public static final Color GAP_COLOR = new Color(225, 225, 225);
	
	/** The number of pixels of space to reserve between the left sidebar and the content. */
	public static final int GAP_AFTER_LEFT_SIDEBAR = 2;

	/** The number of pixels of space to reserve between the right sidebar and the content. */
	public static final int GAP_BEFORE_RIGHT_SIDEBAR = 2;
	
	/**
	 * 	Called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents()
	{
		// No layout manager: this panel has no children and sizes itself in sizeComponent.
		this.setLayout(null);
		this.setBackground(new Color(255, 255, 255));
		// Monospaced is required by the width arithmetic throughout the class.
		this.setFont(new Font("Monospaced", 0, 12));
	}
}
