/*
 * Asks for a hexadecimal address and scrolls the memory window to it. Pressing Go or releasing
 * Enter in the entry field runs the same handler, which parses the text with Util.hexToLong and
 * accepts only values from 0 to 0xffffffff. A bad entry shows an error box, logs the message and
 * returns focus to the field with its text selected. A good entry puts that address at the top of
 * the memory window's view, displays that window and hides the dialog. The dialog opens at the
 * memory window's screen position if that window is visible, and otherwise at the monitor
 * window's.
 */
package monitor.ui.view.memory;

import java.awt.Font;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.ui.MemoryWindow;

public class GotoAddrDialog extends JDialog implements KeyListener, ComponentListener {
    JButton btnGo;
    JLabel lbl1;
    JTextField txtEntry;

    public GotoAddrDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();

        // Placement is decided once, here, from the window instances the factory returns for these
        // class names.
        MemoryWindow wnd = (MemoryWindow) Globals.gWindowFactory.getWindow("monitor.ui.MemoryWindow");
        if (wnd.isVisible()) {
            setLocation(wnd.getLocationOnScreen());
        } else {
            setLocation(Globals.gWindowFactory.getWindow("monitor.ui.MonitorWindow").getLocationOnScreen());
        }

        addComponentListener(this);
        txtEntry.addKeyListener(this);
    }

    public void keyPressed(KeyEvent e) {
    }

    /**
     * Acts on key release; passing a null event is fine because the handler never reads it.
     */
    public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            btnGoActionPerformed(null);
        }
    }

    public void keyTyped(KeyEvent e) {
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentResized(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
        // Hiding leaves the old text in place, so selecting all of it on each show lets new typing
        // replace the last address.
        txtEntry.requestFocusInWindow();
        txtEntry.selectAll();
    }

    private void initComponents() {
        lbl1 = new javax.swing.JLabel();
        txtEntry = new javax.swing.JTextField();
        btnGo = new javax.swing.JButton();

        setTitle("Goto Memory Address");
        setResizable(false);

        lbl1.setText("Address (hex):");

        txtEntry.setFont(new Font("Monospaced", Font.PLAIN, 12));

        btnGo.setMnemonic('G');
        btnGo.setText("Go");
        btnGo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnGoActionPerformed(evt);
            }
        });

        // Lays out the label, a 141 pixel entry field and the button in one baseline-aligned row,
        // with the button pushed to the right edge.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(lbl1)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(txtEntry, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 141, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(btnGo)
                .addContainerGap())
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(lbl1)
                .add(txtEntry, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(btnGo))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );
        // Sizes the dialog to the layout's preferred size, which stays fixed because the dialog is
        // not resizable.
        pack();
    }

    private void btnGoActionPerformed(java.awt.event.ActionEvent evt) {
        // Attempt to parse number
        String text = txtEntry.getText();
        long addr = -1;
        try {
            addr = Util.hexToLong(text);
            // An inclusive 32-bit range: "ffffffff" passes, while "100000000" (4294967296) is
            // rejected, as is any negative result.
            if (addr < 0 || addr > 0xffffffffL) {
                // Out of 32-bit address space...
                JOptionPane.showMessageDialog(this,
                        "The address '" + text + "' is outside the valid address space range.",
                        "Goto Memory Address",
                        JOptionPane.ERROR_MESSAGE);

                Logger.error("ERROR: Goto memory address - The address '" + text
                        + "' is outside the valid address space range.");

                // Refocus on the text box so the user can fix it...
                SwingUtilities.invokeLater(new Runnable() {
                    // Runs as a later event so the focus request comes after the current event has
                    // finished; the dialog is focused first so the field can then take focus
                    // inside it.
                    public void run() {
                        requestFocus();
                        txtEntry.requestFocusInWindow();
                        txtEntry.selectAll();
                    }
                });

                return;
            }
        } catch (NumberFormatException e) {
            // Unparsable text takes the same path: message box, log entry and refocus, with the
            // dialog left open.
            JOptionPane.showMessageDialog(this,
                    "The entry '" + text + "' is not a valid hexadecimal address string.",
                    "Goto Memory Address",
                    JOptionPane.ERROR_MESSAGE);

            Logger.error("ERROR: Goto memory adddress - The entry '" + text
                    + "' is not a valid hexadecimal address string.");

            // Refocus on the text box so the user can fix it...
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    requestFocus();
                    txtEntry.requestFocusInWindow();
                    txtEntry.selectAll();
                }
            });

            return;
        }

        // The memory window is looked up again at this point, and its content panel is taken to be
        // a MemoryView.
        MemoryWindow wnd = (MemoryWindow) Globals.gWindowFactory.getWindow("monitor.ui.MemoryWindow");
        MemoryView view = (MemoryView) wnd.getContentPanel();
        view.showAddressAtTop(addr);
        wnd.display();

        // We're done...
        setVisible(false);
    }
}
