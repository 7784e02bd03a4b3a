package monitor.ui.view.disassembly;

/**
 * Base class for hoverables.
 */
abstract class Hoverable {

	/**
	 * Value denoting where the span is relative to the mouse pointer
	 * when it is hovering over a line.
	 */
	public enum SpanTestResult {
		IN,
		LEFT,
		RIGHT
	}
	
	private int left;
	private int right;

	/**
	 * Hoverable constructor.
	 * 
	 * @param left Left bound as pixel offset from left of line.
	 * @param width Width of the span in pixels.
	 */
	public Hoverable(int left, int width) {
		this.left = left;
		// right is exclusive, e.g. left 10 and width 5 test IN for x from 10 to 14 and RIGHT from
		// 15.
		this.right = left + width;
	}
	
	public SpanTestResult testInSpan(int x) {
		if(x < left)
			return SpanTestResult.LEFT;
		else if (x < right)
			return SpanTestResult.IN;
		else return SpanTestResult.RIGHT;
	}
	
	public String getToolTipText() {
		// null means no tooltip, which CodeView applies by calling setToolTipText(null).
		return null;
	}

}
