package monitor.ui.view.disassembly;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Map;
import java.util.Vector;

/**
 * Draws a label as its name followed by ":". It starts 4 columns left of where instruction text
 * begins, column 21 or 10 against 25 or 14.
 */
public class LabelLineRenderer implements LineRenderer {
	
	public LabelLineRenderer(String name) {
		setName(name);
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Renders the label.
	 * @param g Graphics to be used for rendering
	 * @param transX Total x translation
	 * @param transY Total y translation
	 * @param charWidth Character width
	 * @param charHeight Character height
	 * @param charAscent Character ascent
	 * @param parameters List of parameters specifying how to render the label
	 * @param hoverables List of hoverable regions (labels add none)
	 * @return Width of the rendered label
	 */
	public int render(Graphics g, int transX, int transY, int charWidth, int charHeight, int charAscent, Map<String, Object> parameters, Vector<Hoverable> hoverables) {
		Boolean showInstructionWords = (Boolean) parameters.get("ShowInstructionWords");
		
		int pos;
		// A missing parameter counts as false, the same as for instruction lines, so labels shift
		// together with them.
		if (showInstructionWords != null && showInstructionWords)
			pos = 21;
		else
			pos = 10;
		
		g.setColor(LABEL_COLOR);
		g.drawString(name, pos * charWidth, charAscent);
		// Width grows with the name's length plus one column for the colon.
		pos += name.length();
		
		g.setColor(Color.BLACK);
		g.drawString(":", pos * charWidth, charAscent);
		pos++;
		
		return pos * charWidth;
	}
	
	/**
	 * Computes an amount of space needed to render the label without actually rendering it.
	 * @param charWidth Character width
	 * @param charHeight Character height
	 * @param charAscent Character ascent
	 * @param parameters List of parameters specifying how to render the label
	 * @return Computed width of the rendered label
	 */
	public int computeRenderWidth(int charWidth, int charHeight, int charAscent, Map<String, Object> parameters) {
		// Mirrors render's column arithmetic and must change with it.
		Boolean showInstructionWords = (Boolean) parameters.get("ShowInstructionWords");
		
		int pos;
		if (showInstructionWords != null && showInstructionWords)
			pos = 21;
		else
			pos = 10;
		
		pos += name.length();
		pos++;
		
		return pos * charWidth;
	}
	
	private String name;
	
	private static final Color LABEL_COLOR = new Color(65, 0, 130);
}
