package monitor.ui.view.disassembly;

import java.awt.Graphics;
import java.util.Map;
import java.util.Vector;

/**
 * Defines the interface to a utility class that directs the drawing onto the disassembly panel.
 */
public interface LineRenderer {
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
            Map<String, Object> parameters, Vector<Hoverable> hoverables);

    /**
     * Computes the width in pixels of this line with the specified parameters.
     *
     * @param charWidth the width in pixels of one character at the font being used
     * @param charHeight the height in pixels of one character at the font being used
     * @param charAscent the height in pixels between the top of the font and the baseline
     * @param parameters the set of rendering parameters
     * @return the width in pixels of the line
     */
    public int computeRenderWidth(int charWidth, int charHeight, int charAscent, Map<String, Object> parameters);
}
