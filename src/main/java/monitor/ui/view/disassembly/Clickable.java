package monitor.ui.view.disassembly;

/**
 * A hoverable which when clicked calls some handler.
 */
abstract class Clickable extends Hoverable {

	/**
	 * Hoverable constructor.
	 * 
	 * @param left Left bound as pixel offset from left of line.
	 * @param width Width of the span in pixels.
	 */
	public Clickable(int left, int width) {
		// Bounds are kept by Hoverable. CodeView calls clicked() on a left click inside them.
		super(left, width);
	}
	
	/**
	 * The handler for when this hoverable is clicked.
	 */
	public abstract void clicked();

}
