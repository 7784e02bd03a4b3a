package monitor.architecture.generic;

import javax.swing.JFrame;

/**
 * Start-up and shut-down hooks an architecture adds to the main program.
 */
public abstract class UserInterface {

	/**
	 * Called before the main window is built.
	 * @return false to stop the program's start
	 */
	public abstract boolean preInit();

	/**
	 * Called once the main window exists.
	 * @return false to stop the program's start
	 */
	public abstract boolean init(JFrame mainFrame);

	/** Called when the program ends. */
	public abstract void cleanup();
}
