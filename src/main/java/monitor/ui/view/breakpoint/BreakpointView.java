/*
 * Shows the debugger's breakpoints in one scrollable panel with the keyboard and mouse wired up
 * for scrolling. The constructor builds the scroll pane, then the content panel, and caches the
 * scroll bars. The content panel stacks five table panels: instruction breakpoints, write, read
 * and access watchpoints, and the run-until list, each with its own table model. A mouse press
 * takes focus so that keyPressed can move the viewport by the line and page increments the content
 * panel defines. The view registers as a GDB session listener, but its three session callbacks do
 * nothing.
 */
package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import monitor.Globals;
import monitor.gdb.GDB;
import monitor.gdb.breakpoint.Breakpoints;
import monitor.gdb.event.SessionListener;
import monitor.ui.components.ScrollPane;
import monitor.ui.components.Viewport;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class BreakpointView extends JPanel implements SessionListener, KeyListener, MouseListener {

	/**
	 * Cached in the constructor so keyPressed can ask them for unit and block increments without
	 * going back through the scroll pane.
	 */
	private JScrollBar horzScrollBar;
	private JScrollBar vertScrollBar;
	private ContentPanel pnlContent;
	JScrollPane scrollPane;
	
	public BreakpointView() {

		// initComponents must run first: it creates scrollPane, which the next lines use, and it
		// sets the Monospaced font that initContentPanel reads to size the scroll increments.
		this.initComponents();

		this.initContentPanel();
		this.scrollPane.setViewportView(pnlContent);
		// The content panel is made non-opaque, so the viewport background behind the tables is
		// what shows, and here it is matched to this panel's white.
		this.scrollPane.getViewport().setBackground(this.getBackground());

		this.horzScrollBar = this.scrollPane.getHorizontalScrollBar();
		this.vertScrollBar = this.scrollPane.getVerticalScrollBar();

		Globals.gGdb.addSessionListener(this);

		// Key scrolling only works while this panel holds focus; the mouse listeners on this panel
		// and on the content panel let a press over either one request that focus.
		this.addKeyListener(this);
		this.addMouseListener(this);
		this.pnlContent.addMouseListener(this);
	}

	public void onGDBSessionStart(GDB gdb) {

		// nothing to do...
	}

	public boolean onGDBSessionEnd(GDB gdb) {

		// nothing to do...
		return false;
	}

	public void onGDBSessionClear() {

		// nothing to do...
	}

	/**
	 * Each of the five panels is given its own model, keyed by breakpoint type or by the run-until
	 * list, so each table shows only its own set.
	 */
	private void initContentPanel() {

		// ContentPanel measures this font once at construction, so its scroll increments follow
		// the font set in initComponents and not any later font change.
		this.pnlContent = new ContentPanel(this.getFont());
		this.pnlContent.setOpaque(false);

		GroupLayout layout = new GroupLayout(pnlContent);
		this.pnlContent.setLayout(layout);

		// The instruction panel uses the subclass that adds a Goto address entry to the row popup
		// menu; the watchpoint panels use the plain base class.
		BreakpointSetPanel instrPanel = new InstructionBreakpointSetPanel();
		instrPanel.setDescription("Instruction breakpoints:");
		instrPanel.setTableModel(new BreakpointTableModel(Breakpoints.Type.INSTRUCTION));

		BreakpointSetPanel writePanel = new BreakpointSetPanel();
		writePanel.setDescription("Write watchpoints:");
		writePanel.setTableModel(new BreakpointTableModel(Breakpoints.Type.WRITE));

		BreakpointSetPanel readPanel = new BreakpointSetPanel();
		readPanel.setDescription("Read watchpoints:");
		readPanel.setTableModel(new BreakpointTableModel(Breakpoints.Type.READ));

		BreakpointSetPanel accessPanel = new BreakpointSetPanel();
		accessPanel.setDescription("Access watchpoints:");
		accessPanel.setTableModel(new BreakpointTableModel(Breakpoints.Type.ACCESS));

		RunUntilPanel runUntilPanel = new RunUntilPanel();
		runUntilPanel.setDescription("Run until:");
		runUntilPanel.setTableModel(new RunUntilTableModel());

		// Each panel sits in its own sequential group inside a parallel group, so all are
		// left-aligned at their preferred width and none is stretched to the viewport.
		layout.setHorizontalGroup(layout.createParallelGroup()
				.add(layout.createSequentialGroup()
						.add(instrPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.add(layout.createSequentialGroup()
						.add(writePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.add(layout.createSequentialGroup()
						.add(readPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.add(layout.createSequentialGroup()
						.add(accessPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.add(layout.createSequentialGroup()
						.add(runUntilPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)));
		// Vertically the panels are stacked in this order at their preferred heights, with the
		// layout style's related-component gap between neighbours.
		layout.setVerticalGroup(layout.createSequentialGroup()
				.add(instrPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(writePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(readPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(accessPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(runUntilPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE));
	}

	/**
	 * Moves the current view position by one block for the page keys and by one unit for the arrow
	 * keys, then asks the custom Viewport to scroll there. The viewport must be a
	 * monitor.ui.components.Viewport or the cast fails. When the scroll bars consult the view's
	 * Scrollable, as a standard JScrollPane's do, Page Down at y=0 with a 197-pixel-high view
	 * targets y=197.
	 */
	public void keyPressed(KeyEvent e) {

		Point viewPos = this.scrollPane.getViewport().getViewPosition();

		switch (e.getKeyCode()) {

			case KeyEvent.VK_PAGE_UP: {

				viewPos.y -= this.vertScrollBar.getBlockIncrement(-1);
				break;
			}

			case KeyEvent.VK_PAGE_DOWN: {

				viewPos.y += this.vertScrollBar.getBlockIncrement(1);
				break;
			}

			case KeyEvent.VK_LEFT: {

				viewPos.x -= this.horzScrollBar.getUnitIncrement(-1);
				break;
			}

			case KeyEvent.VK_UP: {

				viewPos.y -= this.vertScrollBar.getUnitIncrement(-1);
				break;
			}

			case KeyEvent.VK_RIGHT: {

				viewPos.x += this.horzScrollBar.getUnitIncrement(1);
				break;
			}

			case KeyEvent.VK_DOWN: {

				viewPos.y += this.vertScrollBar.getUnitIncrement(1);
				break;
			}

			// Other keys leave viewPos unchanged, and scrollTo is still called afterwards with the
			// current position.
			default: {

				break;
			}
		}

		((Viewport)this.scrollPane.getViewport()).scrollTo(viewPos.x, viewPos.y);
	}

	public void keyReleased(KeyEvent e) {

		// nothing to do...
	}

	public void keyTyped(KeyEvent e) {

		// nothing to do...
	}

	public void mouseClicked(MouseEvent e) {

		// nothing to do...
	}

	public void mouseEntered(MouseEvent e) {

		// nothing to do...
	}

	public void mouseExited(MouseEvent e) {

		// nothing to do...
	}

	/**
	 * Taking focus on any press lets the arrow and page keys handled in keyPressed reach this
	 * panel.
	 */
	public void mousePressed(MouseEvent e) {

		this.requestFocusInWindow();
	}

	public void mouseReleased(MouseEvent e) {

		// nothing to do...
	}

	/**
	 * The content panel keeps its preferred size because it tracks neither viewport dimension, so
	 * scroll bars appear once the tables outgrow the view. It scrolls by one character of its
	 * font, or by one whole visible page.
	 */
	private static class ContentPanel extends JPanel implements Scrollable  {

		private int charHeight;
		private int charWidth;

		public ContentPanel(Font font) {

			// The space width serves as the horizontal step, which in a monospaced font is the
			// width of every character.
			FontMetrics fm = this.getFontMetrics(font);
			this.charWidth = fm.charWidth(' ');
			this.charHeight = fm.getHeight();
		}

		public Dimension getPreferredScrollableViewportSize() {

			return this.getPreferredSize();
		}

		public int getScrollableBlockIncrement(Rectangle rect,
				int orientation, int direction) {

			switch (orientation) {

				case SwingConstants.HORIZONTAL: {

					// A block is the full visible width or height, so a page step moves exactly
					// one screenful.
					return rect.width;
				}

				case SwingConstants.VERTICAL: {

					return rect.height;
				}

				default: {

					// -1 is returned for any orientation other than the two SwingConstants values.
					return -1;
				}
			}
		}

		public boolean getScrollableTracksViewportHeight() {

			return false;
		}

		public boolean getScrollableTracksViewportWidth() {

			return false;
		}

		public int getScrollableUnitIncrement(Rectangle rect,
				int orientation, int direction) {

			switch (orientation) {

				case SwingConstants.HORIZONTAL: {

					return this.charWidth;
				}

				case SwingConstants.VERTICAL: {

					return this.charHeight;
				}

				default: {

					return -1;
				}
			}
		}
	}
	
	/**
	 * The scroll pane fills this panel with a preferred size of 440 by 197 and can grow without
	 * limit in both directions. The panel is white and uses a 12-point Monospaced font.
	 */
	private void initComponents() {
		this.scrollPane = new ScrollPane();
		
		this.setBackground(new Color(255, 255, 255));
		this.setFont(new Font("Monospaced", Font.PLAIN, 12));	

		this.scrollPane.setFont(new Font("Monospaced", Font.PLAIN, 12));
		
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
				.add(this.scrollPane, GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.LEADING)
				.add(this.scrollPane, GroupLayout.DEFAULT_SIZE, 197, Short.MAX_VALUE)
		);
	}
}
