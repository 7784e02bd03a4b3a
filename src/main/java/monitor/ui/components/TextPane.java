package monitor.ui.components;

import java.awt.Container;

import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * A JTextPane whose soft line wrapping can be turned off. Wrapping is on by
 * default.
 */
public class TextPane extends JTextPane {

	/**
	 * Turns soft line wrapping on or off.
	 */
	public void setLineWrap(boolean wrap) {
		lineWrap = wrap;
		revalidate();
		repaint();
	}

	/**
	 * Without wrapping the pane keeps its preferred (unwrapped) width and only
	 * follows the viewport width while that is wider.
	 */
	@Override
	public boolean getScrollableTracksViewportWidth() {
		if (lineWrap)
			return super.getScrollableTracksViewportWidth();
		Container parent = SwingUtilities.getUnwrappedParent(this);
		return (parent instanceof JViewport)
				&& getUI().getPreferredSize(this).width <= parent.getWidth();
	}

	private boolean lineWrap = true;

}
