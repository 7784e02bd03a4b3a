/*
 * Builds the title strip of a docked window from a label, horizontal glue and two flat icon
 * buttons, coloured from the look and feel's active internal-frame title colours when those exist.
 * The buttons are handed out through getters for the caller to wire, and setMinimized swaps the
 * first one between minimize and restore glyphs painted by a private Icon enum.
 */
package monitor.ui.docking;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Title strip of a {@link DockableWindow}: the title on the left, minimize
 * and close buttons on the right. The whole strip is the window's drag
 * source.
 */
class TitleBar extends JPanel {

	TitleBar(String title) {
		Color bg = UIManager.getColor("InternalFrame.activeTitleBackground");
		Color fg = UIManager.getColor("InternalFrame.activeTitleForeground");
		// Either colour may be null under some looks and feels; then the component defaults are
		// kept.
		if (bg != null)
			setBackground(bg);

		lblTitle = new JLabel(title);
		if (fg != null)
			lblTitle.setForeground(fg);
		minimizeButton = createButton(Glyph.MINIMIZE, "Minimize", fg);
		closeButton = createButton(Glyph.CLOSE, "Close", fg);

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 1));
		add(lblTitle);
		// The glue takes all spare width, pushing both buttons to the right edge.
		add(Box.createHorizontalGlue());
		add(minimizeButton);
		add(closeButton);
	}

	AbstractButton getMinimizeButton() {
		return minimizeButton;
	}

	AbstractButton getCloseButton() {
		return closeButton;
	}

	String getTitle() {
		return lblTitle.getText();
	}

	void setTitle(String title) {
		lblTitle.setText(title);
	}

	/**
	 * Shows the minimize button as "restore" while the window is minimized.
	 */
	void setMinimized(boolean minimized) {
		minimizeButton.setIcon(minimized ? Glyph.RESTORE : Glyph.MINIMIZE);
		minimizeButton.setToolTipText(minimized ? "Restore" : "Minimize");
	}

	void setMinimizeVisible(boolean visible) {
		minimizeButton.setVisible(visible);
	}

	private static JButton createButton(Icon icon, String toolTip, Color fg) {
		JButton button = new JButton(icon);
		button.setToolTipText(toolTip);
		button.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		// Not focusable, so clicking a button leaves keyboard focus where it was.
		button.setFocusable(false);
		if (fg != null)
			button.setForeground(fg);
		return button;
	}

	/**
	 * Button glyphs, drawn in the button's foreground colour.
	 */
	private enum Glyph implements Icon {
		MINIMIZE, RESTORE, CLOSE;

		private static final int SIZE = 10;

		public int getIconWidth() {
			return SIZE;
		}

		public int getIconHeight() {
			return SIZE;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Drawing on a copy keeps the translation, stroke and hints off the caller's Graphics;
			// dispose releases the copy.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.translate(x, y);
			g2.setColor(c.isEnabled() ? c.getForeground() : Color.GRAY);
			// With SIZE 10: minimize fills x 1 to 8 on rows 7 and 8; restore outlines (1,1) to
			// (8,8) and fills rows 1 and 2 as its top bar; close draws diagonals (1,1)-(8,8) and
			// (1,8)-(8,1).
			switch (this) {
				case MINIMIZE:
					g2.fillRect(1, SIZE - 3, SIZE - 2, 2);
					break;
				case RESTORE:
					g2.drawRect(1, 1, SIZE - 3, SIZE - 3);
					g2.fillRect(1, 1, SIZE - 2, 2);
					break;
				case CLOSE:
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
					g2.setStroke(new BasicStroke(1.5f));
					g2.drawLine(1, 1, SIZE - 2, SIZE - 2);
					g2.drawLine(1, SIZE - 2, SIZE - 2, 1);
					break;
			}
			g2.dispose();
		}
	}

	private JLabel lblTitle;
	private JButton minimizeButton;
	private JButton closeButton;

}
