package monitor.ui.components;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JViewport;

/**
 * A JViewport that can be scrolled to any position; the position is kept
 * inside the view.
 */
public class Viewport extends JViewport {

	/**
	 * Scrolls the view to the given position, clamped on each axis to
	 * 0 .. view size - extent size (0 if the view is smaller than the extent).
	 */
	public void scrollTo(int x, int y) {
		Dimension viewSize = getViewSize();
		Dimension extentSize = getExtentSize();
		x = Math.max(0, Math.min(x, viewSize.width - extentSize.width));
		y = Math.max(0, Math.min(y, viewSize.height - extentSize.height));
		setViewPosition(new Point(x, y));
	}

}
