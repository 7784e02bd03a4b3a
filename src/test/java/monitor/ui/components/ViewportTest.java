package monitor.ui.components;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JPanel;

import org.junit.Test;

public class ViewportTest {

	/**
	 * Key scrolling in the breakpoint and trace views passes positions past
	 * either end (page up at the top, page down at the bottom); the view must
	 * stay at its edge. The scroll bars do not correct this when their value
	 * is already at that edge.
	 */
	@Test
	public void scrollToClampsToView() {
		JPanel view = new JPanel();
		view.setPreferredSize(new Dimension(1000, 800));
		ScrollPane scrollPane = new ScrollPane();
		scrollPane.setViewportView(view);
		scrollPane.setSize(200, 150);
		scrollPane.doLayout();
		Viewport viewport = (Viewport) scrollPane.getViewport();
		viewport.doLayout();
		Dimension extent = viewport.getExtentSize();
		Point bottomRight = new Point(1000 - extent.width, 800 - extent.height);

		viewport.scrollTo(-5, -20);
		assertEquals(new Point(0, 0), viewport.getViewPosition());

		viewport.scrollTo(5000, 5000);
		assertEquals(bottomRight, viewport.getViewPosition());
		viewport.scrollTo(bottomRight.x + 10, bottomRight.y + 10);
		assertEquals(bottomRight, viewport.getViewPosition());
	}

}
