package monitor.ui.view.trace;

import java.awt.Color;

/**
 * Palette for trace blocks referenced more than once. The colours are distinct, never white
 * (white marks blocks referenced once) and light enough for black text.
 */
class BlockColors {

	static final Color[] BLOCK_COLORS = {
		new Color(255, 179, 179), new Color(255, 217, 179), new Color(255, 255, 179),
		new Color(217, 255, 179), new Color(179, 255, 179), new Color(179, 255, 217),
		new Color(179, 255, 255), new Color(179, 217, 255), new Color(179, 179, 255),
		new Color(217, 179, 255), new Color(255, 179, 255), new Color(255, 179, 217),
		new Color(255, 140, 140), new Color(140, 230, 140), new Color(140, 190, 255),
		new Color(255, 220, 120)
	};
}
