package monitor.ui;

import java.awt.Container;

import javax.swing.JComponent;

import org.jdesktop.layout.LayoutStyle;

/**
 * Compact layout style used by all GroupLayouts of the application. The gaps
 * depend only on their kind, not on the components around them, so rows
 * built with the same gaps line up (e.g. a table under the label beside an
 * expand/collapse button).
 */
class CustomLayoutStyle extends LayoutStyle {

	private static final int RELATED_GAP = 4;
	private static final int UNRELATED_GAP = 8;
	private static final int INDENT_GAP = 12;
	private static final int CONTAINER_GAP = 6;

	/**
	 * Installs this style as the shared instance. Call after the look and
	 * feel is set.
	 */
	static void register() {
		LayoutStyle.setSharedInstance(new CustomLayoutStyle());
	}

	@Override
	public int getPreferredGap(JComponent component1, JComponent component2,
			int type, int position, Container parent) {
		switch (type) {
			case UNRELATED:
				return UNRELATED_GAP;
			case INDENT:
				return INDENT_GAP;
			default:
				return RELATED_GAP;
		}
	}

	@Override
	public int getContainerGap(JComponent component, int position,
			Container parent) {
		return CONTAINER_GAP;
	}

}
