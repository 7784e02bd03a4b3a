/*
 * Builds a DisassemblyView in a frame on the event dispatch thread, takes its private codeView by
 * reflection and gives it three lines that each add a 100-pixel clickable span whenever they are
 * rendered. It paints from the head line, then from the tail line, clicks one row per line and
 * expects only the tail's counter to rise, so spans from the earlier paint must take no clicks.
 * The GDB and UIManager globals are set for the class and cleared after it.
 */
package monitor.ui.view.disassembly;

import static org.junit.Assert.assertEquals;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.gdb.GDB;
import monitor.misc.RenderLineList;
import monitor.ui.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The code view of the disassembly window: the clickable spans its lines leave for the mouse.
 */
public class CodeViewTest {

	@BeforeClass
	public static void setUpGlobals() {
		Globals.gGdb = new GDB();
		Globals.gUIManager = new UIManager();
	}

	@AfterClass
	public static void tearDownGlobals() {
		Globals.gGdb = null;
		Globals.gUIManager = null;
	}

	/** A line whose whole first 100 pixels count the clicks on it. */
	static class LinkLine implements LineRenderer {
		final int[] clicks;
		final int index;

		LinkLine(int[] clicks, int index) {
			this.clicks = clicks;
			this.index = index;
		}

		public int render(Graphics g, int transX, int transY, int charWidth, int charHeight, int charAscent,
				Map<String, Object> parameters, Vector<Hoverable> hoverables) {
			// A new span per render covers x 0 to 100 and counts into this line's slot of the
			// shared array.
			hoverables.add(new Clickable(0, 100) {
				public void clicked() {
					clicks[index]++;
				}
			});
			return 100;
		}

		public int computeRenderWidth(int charWidth, int charHeight, int charAscent, Map<String, Object> parameters) {
			return 100;
		}
	}

	@Test
	public void rowsNoLongerDrawnTakeNoClicks() throws Exception {
		final int[] clicks = new int[3];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DisassemblyView view = new DisassemblyView();
				JFrame frame = new JFrame();
				frame.add(view);
				frame.pack();
				try {
					Field field = DisassemblyView.class.getDeclaredField("codeView");
					field.setAccessible(true);
					CodeView codeView = (CodeView)field.get(view);
					codeView.componentResized(null);
					RenderLineList<LineRenderer> lines = codeView.getLineList();
					for(int i = 0; i < clicks.length; i++)
						lines.addToTail(new RenderLineList.Node<LineRenderer>(new LinkLine(clicks, i)));
					Graphics g = new BufferedImage(600, 500, BufferedImage.TYPE_INT_RGB).getGraphics();
					codeView.setTopLineNode(lines.getHead());
					codeView.paint(g);
					// Scrolled to the end of the list: only the last line is left, on row 0.
					codeView.setTopLineNode(lines.getTail());
					codeView.paint(g);
					int charHeight = codeView.getFontMetrics(codeView.getFont()).getHeight();
					// Row r is clicked at x 10, y = r × charHeight + 1, one pixel into the row; x
					// 10 lies inside every span, so the expected counts 0, 0, 1 mean rows 1 and 2
					// must find no span.
					for(int row = 0; row < clicks.length; row++)
						codeView.mouseClicked(new MouseEvent(codeView, MouseEvent.MOUSE_CLICKED, 0, 0,
								10, row * charHeight + 1, 1, false, MouseEvent.BUTTON1));
				} catch(ReflectiveOperationException e) {
					throw new RuntimeException(e);
				} finally {
					frame.dispose();
				}
			}
		});
		assertEquals("[0, 0, 1]", Arrays.toString(clicks));
	}
}
