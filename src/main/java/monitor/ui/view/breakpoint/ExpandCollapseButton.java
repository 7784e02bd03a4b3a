package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JButton;

/**
 * Small square button showing a boxed "+" (expand) or "-" (collapse). It is
 * meant to be laid out with an odd size, so the glyph has a centre pixel.
 * Starts with the collapse glyph.
 */
class ExpandCollapseButton extends JButton {

	ExpandCollapseButton() {
		setMargin(new Insets(0, 0, 0, 0));
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
	}

	/**
	 * @param drawExpand
	 *            true for the expand glyph ("+"), false for collapse ("-")
	 */
	void setDrawExpand(boolean drawExpand) {
		this.drawExpand = drawExpand;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Largest odd square that fits, centred.
		int size = (Math.min(getWidth(), getHeight()) - 1) | 1;
		if (size < 5)
			return;
		int x = (getWidth() - size) / 2;
		int y = (getHeight() - size) / 2;
		int mid = size / 2;
		g.setColor(isEnabled() ? getForeground() : Color.GRAY);
		g.drawRect(x, y, size - 1, size - 1);
		g.drawLine(x + 2, y + mid, x + size - 3, y + mid);
		if (drawExpand)
			g.drawLine(x + mid, y + 2, x + mid, y + size - 3);
	}

	private boolean drawExpand = false;

}
