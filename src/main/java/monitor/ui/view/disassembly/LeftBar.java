package monitor.ui.view.disassembly;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import monitor.Globals;
import monitor.gdb.GDB;
import monitor.gdb.breakpoint.Breakpoint;
import monitor.gdb.breakpoint.Breakpoints.Type;
import monitor.gdb.event.BreakpointListener;
import monitor.gdb.event.SessionListener;
import monitor.gdb.instruction.Instruction;
import monitor.misc.RenderLineList;

import org.jdesktop.layout.GroupLayout;

/**
 * Gutter beside the disassembly that draws a breakpoint circle for each visible instruction line
 * and turns clicks into instruction breakpoint changes. Clicks and painting both count rows from y
 * = 0 in steps of lineHeight, starting at topLineNode.
 */
class LeftBar extends JPanel implements MouseListener, BreakpointListener, SessionListener {

    public LeftBar() {
        initComponents();
        addMouseListener(this);
        // Session events are registered for the panel's whole life, while breakpoint events are
        // only attached for the length of each session.
        Globals.gGdb.addSessionListener(this);
    }

    // Private computed data

    private int circleDiameter;
    /**
     * lineHeight, circleDiameter and vertOffset are only set in getPreferredSize, so it must run
     * before mouseClicked divides by lineHeight or paint uses them.
     */
    private int lineHeight;
    private int vertOffset;

    // Private persistent data

    private RenderLineList.Node<LineRenderer> topLineNode;

    private long mouseAtInstrAddress;

    // JComponent Methods

    /**
     * @return the preferred size of the component.
     *
     * This will actually update the instance variables such as 'lineHeight' that depend on the font.
     */
    @Override
    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());

        lineHeight = fm.getHeight();
        // The circle fits the ascent but leaves at least one pixel above and below. For example,
        // height 15 and ascent 12 give diameter min(12, 13) = 12 and vertOffset (15 - 12) / 2 = 1.
        circleDiameter = Math.min(fm.getAscent(), lineHeight - 2);
        vertOffset = (lineHeight - circleDiameter) / 2;

        Dimension dimen = super.getPreferredSize();
        // One pixel on each side of the circle, which paint draws at x = 1. A 12 pixel circle
        // gives a 14 pixel wide bar.
        dimen.width = circleDiameter + 2;

        return dimen;
    }

    // MouseListener Methods

    public void mouseClicked(MouseEvent e) {
        if (!isEnabled()) {
            return;
        }

        // -1 means no instruction is under the click. The popup actions later act on whatever
        // address is left here.
        mouseAtInstrAddress = -1;

        // Figure out which line the mouse is pointing at, then retrieve the LineRenderer attached to that line.
        int y = e.getY();
        // Row index from the click height. For example, lineHeight 15 and y = 40 give row 2.
        int lineClicked = y / lineHeight;

        RenderLineList.Node<LineRenderer> curNode = topLineNode;
        // Walks down from the top visible line. If the list has fewer rows than the click, curNode
        // ends up null and the click is ignored.
        for (int line = 0; curNode != null && line < lineClicked; curNode = curNode.getNext(), line++) {
            /* NOTHING HERE */;
        }

        // Only instruction lines can hold breakpoints. Clicks on other renderers leave the address
        // at -1.
        if (curNode != null && curNode.getLineRenderer() instanceof InstructionLineRenderer) {
            InstructionLineRenderer lineRenderer = (InstructionLineRenderer)curNode.getLineRenderer();

            Instruction instr = lineRenderer.getInstruction();
            mouseAtInstrAddress = instr.getAddress();
        }

        // At this point, mouseAtInstrAddress is either -1 or pointing to the instruction under the mouse pointer.

        if (mouseAtInstrAddress != -1) {
            boolean changed = false;
            if (e.getButton() == MouseEvent.BUTTON1) {
                // LEFT CLICK

                // If this line has an enabled breakpoint, then remove it; a disabled one gets enabled
                // If this line doesn't have a breakpoint, then add one
                Breakpoint breakpoint = Globals.gGdb.getBreakpoint(Type.INSTRUCTION, mouseAtInstrAddress);
                if (breakpoint != null) {
                    if (breakpoint.isEnabled()) {
                        // Only counted as a change when the removal reports success.
                        if (Globals.gGdb.removeBreakpoint(Type.INSTRUCTION, mouseAtInstrAddress)) {
                            changed = true;
                        }
                    } else {
                        // A disabled breakpoint is enabled on left click rather than removed. A
                        // second left click then removes it.
                        Globals.gGdb.setBreakpointEnabled(breakpoint, true);
                        changed = true;
                    }
                } else {
                    // Only counted as a change when the add reports success.
                    if (Globals.gGdb.addBreakpoint(Type.INSTRUCTION, mouseAtInstrAddress)) {
                        changed = true;
                    }
                }
            } else if (e.getButton() == MouseEvent.BUTTON3) {
                // RIGHT CLICK

                Breakpoint breakpoint = Globals.gGdb.getBreakpoint(Type.INSTRUCTION, mouseAtInstrAddress);
                // The menu shows either Add alone, or Remove plus whichever of Enable or Disable
                // changes the current state.
                if (breakpoint == null) {
                    // If breakpoint doesn't exist, add Add breakpoint option
                    mnuBreakpoint_Add.setVisible(true);
                    mnuBreakpoint_Enable.setVisible(false);
                    mnuBreakpoint_Disable.setVisible(false);
                    mnuBreakpoint_Remove.setVisible(false);
                } else {
                    // If breakpoint exists, add Remove option, then add Enable or Disable depending
                    // on the breakpoint state.
                    mnuBreakpoint_Add.setVisible(false);
                    mnuBreakpoint_Remove.setVisible(true);
                    mnuBreakpoint_Enable.setVisible(!breakpoint.isEnabled());
                    mnuBreakpoint_Disable.setVisible(breakpoint.isEnabled());
                }
                // The menu items act later on mouseAtInstrAddress, so that field must not change
                // while the menu is open.
                mnuBreakpoint.show(this, e.getX(), e.getY());
            }

            if (changed) {
                repaint();
            }
        }
    }

    public void mouseEntered(MouseEvent e) {
        /* NOTHING HERE */;
    }

    public void mouseExited(MouseEvent e) {
        /* NOTHING HERE */;
    }

    public void mousePressed(MouseEvent e) {
        /* NOTHING HERE */;
    }

    public void mouseReleased(MouseEvent e) {
        /* NOTHING HERE */;
    }

    // SessionListener Methods

    public void onGDBSessionStart(GDB gdb) {
        // Redraws when the session's breakpoints change, including changes made from other views.
        gdb.addBreakpointListener(this);
    }

    public boolean onGDBSessionEnd(GDB gdb) {
        gdb.removeBreakpointListener(this);
        return false;
    }

    public void onGDBSessionClear() {
        /* NOTHING HERE */;
    }

    // BreakpointListener Methods

    public void onBreakpointAdded(Type type, Breakpoint breakpoint) {
        // Markers are only drawn for instruction breakpoints, so other breakpoint types need no
        // redraw.
        if (type == Type.INSTRUCTION) {
            repaint();
        }
    }

    public void onBreakpointRemoved(Type type, Breakpoint breakpoint) {
        if (type == Type.INSTRUCTION) {
            repaint();
        }
    }

    public void onBreakpointEnableChanged(Type type, Breakpoint breakpoint, boolean enabled) {
        if (type == Type.INSTRUCTION) {
            repaint();
        }
    }

    // Public Methods

    public void syncWithLineList(RenderLineList.Node<LineRenderer> topLineNode) {
        this.topLineNode = topLineNode;
        repaint();
    }

    /**
     * Paints the component
     *
     * @param g the graphics context with which to paint on
     */
    @Override
    public void paint(Graphics g) {
        Dimension size = getSize();

        g.setColor(getBackground());
        g.fillRect(0, 0, size.width, size.height);

        // Draw breakpoint markers for the visible lines in the RenderLineList

        if (topLineNode != null) {
            int topY = 0;   // Keeps track of how far down the component we've written to

            RenderLineList.Node<LineRenderer> curNode = topLineNode;
            // Stops at the bottom edge, so only the visible rows are looked up.
            while (curNode != null && topY < size.height) {
                // DON'T FORGET TO UPDATE THE LOOP INCREMENTORS!

                if (curNode.getLineRenderer() instanceof InstructionLineRenderer) {
                    InstructionLineRenderer lineRenderer = (InstructionLineRenderer)curNode.getLineRenderer();

                    Breakpoint breakpoint = Globals.gGdb.getBreakpoint(Type.INSTRUCTION, lineRenderer.getInstruction().getAddress());
                    if (breakpoint != null) {
                        if (breakpoint.isEnabled()) {
                            g.setColor(BREAKPOINT_CIRCLE_COLOR);
                            // Uses the same centring as vertOffset. A filled circle marks an
                            // enabled breakpoint and an outline marks a disabled one.
                            g.fillOval(1, topY + (lineHeight - circleDiameter) / 2, circleDiameter, circleDiameter);
                        } else {
                            g.setColor(BREAKPOINT_CIRCLE_COLOR);
                            g.drawOval(1, topY + (lineHeight - circleDiameter) / 2, circleDiameter, circleDiameter);
                        }
                    }
                }

                // Update loop incrementors
                curNode = curNode.getNext();
                topY += lineHeight;
            }
        }
    }

    // Constants

    private static final Color BREAKPOINT_CIRCLE_COLOR = new Color(0xc00000);

    // Menu

    /**
     * This menu will do different things depending on whether or not there is a breakpoint currently available.
     *
     * If there is a breakpoint, it will contain two menu items: "Enable (disable)" and "Remove"
     * If there is no breakpoint, it will contain one menu item: "Add"
     */
    JPopupMenu mnuBreakpoint;
    JMenuItem mnuBreakpoint_Add;
    JMenuItem mnuBreakpoint_Disable;
    JMenuItem mnuBreakpoint_Enable;
    JMenuItem mnuBreakpoint_Remove;

    private void initComponents() {
        mnuBreakpoint = new JPopupMenu();
        mnuBreakpoint_Add = new JMenuItem();
        mnuBreakpoint_Enable = new JMenuItem();
        mnuBreakpoint_Disable = new JMenuItem();
        mnuBreakpoint_Remove = new JMenuItem();

        mnuBreakpoint_Add.setMnemonic('A');
        mnuBreakpoint_Add.setText("Add breakpoint");
        mnuBreakpoint_Add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuBreakpoint_AddActionPerformed(evt);
            }
        });
        mnuBreakpoint.add(mnuBreakpoint_Add);

        mnuBreakpoint_Enable.setMnemonic('E');
        mnuBreakpoint_Enable.setText("Enable breakpoint");
        mnuBreakpoint_Enable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuBreakpoint_EnableActionPerformed(evt);
            }
        });
        mnuBreakpoint.add(mnuBreakpoint_Enable);

        mnuBreakpoint_Disable.setMnemonic('D');
        mnuBreakpoint_Disable.setText("Disable breakpoint");
        mnuBreakpoint_Disable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuBreakpoint_DisableActionPerformed(evt);
            }
        });
        mnuBreakpoint.add(mnuBreakpoint_Disable);

        mnuBreakpoint_Remove.setMnemonic('R');
        mnuBreakpoint_Remove.setText("Remove breakpoint");
        mnuBreakpoint_Remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuBreakpoint_RemoveActionPerformed(evt);
            }
        });
        mnuBreakpoint.add(mnuBreakpoint_Remove);

        setBackground(new Color(225, 225, 225));
        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        // This font sets lineHeight, so the markers only line up with the disassembly rows when it
        // gives the same line height.
        setFont(new Font("Monospaced", 0, 12));
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 26, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 298, Short.MAX_VALUE)
        );
    }

    private void mnuBreakpoint_DisableActionPerformed(ActionEvent evt) {
        // Uses the address saved by the right click that opened the menu.
        Globals.gGdb.setBreakpointEnabled(Globals.gGdb.getBreakpoint(Type.INSTRUCTION, mouseAtInstrAddress), false);
    }

    private void mnuBreakpoint_EnableActionPerformed(ActionEvent evt) {
        Globals.gGdb.setBreakpointEnabled(Globals.gGdb.getBreakpoint(Type.INSTRUCTION, mouseAtInstrAddress), true);
    }

    private void mnuBreakpoint_RemoveActionPerformed(ActionEvent evt) {
        Globals.gGdb.removeBreakpoint(Type.INSTRUCTION, mouseAtInstrAddress);
    }

    private void mnuBreakpoint_AddActionPerformed(ActionEvent evt) {
        Globals.gGdb.addBreakpoint(Type.INSTRUCTION, mouseAtInstrAddress);
    }

}
