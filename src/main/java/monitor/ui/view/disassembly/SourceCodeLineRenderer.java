package monitor.ui.view.disassembly;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Map;
import java.util.Vector;

/**
 * Draws one source line in the disassembly view, indented to the instruction text column.
 */
public class SourceCodeLineRenderer implements LineRenderer {

    public SourceCodeLineRenderer(String line) {
        setLine(line);
    }

    public void setLine(String line) {
        this.line = line;
    }

    /**
     * Render the line of text.
     *
     * @param g the graphics object to draw into
     * @param transX the X value of the pixel to begin the draw at
     * @param transY the Y value of the pixel to begin the draw at
     * @param charWidth the width in pixels of one character at the font being used
     * @param charHeight the height in pixels of one character at the font being used
     * @param charAscent the height in pixels between the top of the font and the baseline
     * @param parameters the set of rendering parameters
     * @param hoverables list of areas to hover text
     * @return the x-position just past the rendered text
     */
    public int render(Graphics g, int transX, int transY, int charWidth, int charHeight, int charAscent,
            Map<String, Object> parameters, Vector<Hoverable> hoverables) {

        int pos;

        // Starting column depends on whether the instruction words column is shown
        Boolean showInstructionWords = (Boolean)parameters.get("ShowInstructionWords");
        if (showInstructionWords != null && showInstructionWords) {
            // Columns are counted in characters. With charWidth 7 the text starts at x = 147 when
            // instruction words are shown, or at x = 70 when they are not.
            pos = 21;
        } else {
            pos = 10;
        }

        g.setColor(SOURCE_CODE_COLOR);
        // Drawn relative to the Graphics origin, with the baseline at charAscent below the line
        // top.
        g.drawString(line, pos * charWidth, charAscent);
        pos += line.length();

        // End x position. For example, a 30 character line with words shown and charWidth 7 ends
        // at (21 + 30) × 7 = 357.
        return pos * charWidth;
    }

    /**
     * Computes the width in pixels of this line with the specified parameters.
     *
     * @param charWidth the width in pixels of one character at the font being used
     * @param charHeight the height in pixels of one character at the font being used
     * @param charAscent the height in pixels between the top of the font and the baseline
     * @param parameters the set of rendering parameters
     * @return the width in pixels of the line
     */
    public int computeRenderWidth(int charWidth, int charHeight, int charAscent, Map<String, Object> parameters) {

        int pos;

        // Starting column depends on whether the instruction words column is shown
        Boolean showInstructionWords = (Boolean)parameters.get("ShowInstructionWords");
        // Must use the same columns as render so the measured width matches the drawn width.
        if (showInstructionWords != null && showInstructionWords) {
            pos = 21;
        } else {
            pos = 10;
        }

        pos += line.length();

        return pos * charWidth;
    }

    // Private constants

    private static final Color SOURCE_CODE_COLOR = new Color(128, 64, 64);

    // Private computed members

    private String line;
}
