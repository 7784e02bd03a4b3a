package monitor.ui.docking;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingManager;
import org.flexdock.docking.DockingStub;
import org.flexdock.docking.event.DockingEvent;
import org.flexdock.docking.event.DockingListener;
import org.flexdock.util.DockingUtility;
import org.jdesktop.layout.GroupLayout;

/**
 * A dockable window with a custom provided internal JPanel content.
 * Supports custom titles, drag handlers, and a close button.
 *
 */
public abstract class DockableWindow extends JPanel implements DockingStub, DockingListener, FocusListener {
    protected JPanel pnlContent;

    private TitleBar titleBar;
    private JCheckBoxMenuItem wndMenuItem;

    /**
     * Creates a new DockableWindow wrapped around the specified pnlContent panel
     * @param title pnlContent's title
     * @param pnlContent A JPanel containing the actual debugger UI window content
     */
    public DockableWindow(String title, JPanel pnlContent) {
        super();

        // The field must be set before the layout below, which adds pnlContent to this panel.
        this.pnlContent = pnlContent;

        // This must run before setLayout(layout). It sets a null layout, which would otherwise
        // replace the GroupLayout.
        initComponents();

        titleBar = new TitleBar(title);
        titleBar.getMinimizeButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				minimizeActionPerformed(e);
			}
        });
        titleBar.getCloseButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeActionPerformed(e);
			}
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);

        // Both children stretch horizontally. The title bar stays at its preferred height and the
        // content takes the remaining height.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                .add(titleBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, pnlContent, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(titleBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(pnlContent, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // If the JPanel containing the pnlContent gets focus, we forward it to
        // pnlContent
        addFocusListener(this);
    }

	public void focusGained(FocusEvent e) {
		// Focus on the outer panel is passed to the content panel so keyboard input reaches the
		// actual window.
		pnlContent.requestFocusInWindow();
	}

	public void focusLost(FocusEvent e) {
	}

    /**
     * Returns the widget or component that can initiate a drag to move the window
     */
	public Component getDragSource() {
		// The title bar serves as the drag handle both for docking moves and for moving the
		// containing frame.
		return titleBar;
	}

	/**
	 * Returns the widget or component that can initiate a drag to move the
	 * containing JFrame window
	 */
    public Component getFrameDragSource() {
        return titleBar;
    }

    public String getTitle() {
        return titleBar.getTitle();
    }

    public void setTitle(String title) {
        titleBar.setTitle(title);
    }

    public JPanel getContentPanel() {
        return pnlContent;
    }

    /**
     * initDocking should be called once upon creation of the DockableWindow instance
     * It binds a JCheckBoxMenuItem to the window so the window can be
     * shown/hidden from the menu.
     *
     * @param menuItem The JCheckBoxMenuItem that shows and hides the DockableWindow
     */
    public void initDocking(JCheckBoxMenuItem menuItem) {
        wndMenuItem = menuItem;
        // Each call adds another listener, so calling this more than once would run display or
        // close repeatedly per click.
        wndMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				wndMenuItemActionPerformed(e);
			}
        });

        Dockable dockableThis = DockingManager.getDockable(this);

        // The menu item is checked when the window is docked or minimized, and unchecked
        // otherwise.
        if (DockingManager.isDocked(dockableThis) || DockingUtility.isMinimized(dockableThis)) {
            wndMenuItem.setSelected(true);
        }
        else {
            wndMenuItem.setSelected(false);
        }

        titleBar.setMinimized(DockingUtility.isMinimized(dockableThis));

        // This registration lets dock and undock events keep the minimize button in sync.
        dockableThis.addDockingListener(this);
    }

    public void close() {
        Dockable dockableThis = DockingManager.getDockable(this);

        DockingManager.close(dockableThis);

        // wndMenuItem stays null until initDocking runs, so close and display work before it.
        // setSelected fires no ActionEvent, so this does not re-enter wndMenuItemActionPerformed.
        if (wndMenuItem != null) {
            wndMenuItem.setSelected(false);
        }
    }

    public void display() {
        Dockable dockableThis = DockingManager.getDockable(this);

        DockingManager.display(dockableThis);

        if (wndMenuItem != null) {
            wndMenuItem.setSelected(true);
        }
    }

    public void toggleMinimize() {
        Dockable dockableThis = DockingManager.getDockable(this);
        // The title bar icon is updated together with the docking state so the two never disagree.
        if (DockingUtility.isMinimized(dockableThis)) {
            DockingManager.setMinimized(dockableThis, false);
            titleBar.setMinimized(false);
        }
        else {
            DockingManager.setMinimized(dockableThis, true);
            titleBar.setMinimized(true);
        }
    }

	public void dockingCanceled(DockingEvent e) {
	}

	public void dockingComplete(DockingEvent e) {
        titleBar.setMinimizeVisible(true);
	}

	public void dragStarted(DockingEvent e) {
	}

	public void dropStarted(DockingEvent e) {
	}

	public void undockingComplete(DockingEvent e) {
	    // The floating check is deferred with invokeLater so it runs after the current undock
	    // event has been handled. The Thread is never started; invokeLater only calls its run,
	    // which delegates to the Runnable.
	    SwingUtilities.invokeLater(new Thread(new PostUndockingThread(this)));
	}

	private static class PostUndockingThread implements Runnable {
	    private DockableWindow wnd;

	    public PostUndockingThread(DockableWindow wnd) {
	        this.wnd = wnd;
	    }

		public void run() {
	        if (DockingUtility.isFloating(DockingManager.getDockable(wnd))) {
	            // Floating windows hide the minimize button. dockingComplete shows it again when
	            // the window is docked.
	            wnd.titleBar.setMinimizeVisible(false);
	        }
	        else {
	            wnd.titleBar.setMinimizeVisible(true);
	        }
		}
	}

    public void undockingStarted(DockingEvent e) {
    }

    private void wndMenuItemActionPerformed(ActionEvent e) {
        Dockable dockableThis = DockingManager.getDockable(this);

        // The checkbox state drives the window: checked displays it, unchecked closes it.
        if (wndMenuItem.isSelected()) {
            DockingManager.display(dockableThis);
        }
        else {
            DockingManager.close(dockableThis);
        }
    }

    private void minimizeActionPerformed(ActionEvent evt) {
        toggleMinimize();
    }

    private void closeActionPerformed(ActionEvent evt) {
        close();
    }

    private void initComponents() {
        setLayout(null);
        setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
    }
}
