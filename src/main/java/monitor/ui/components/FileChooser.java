package monitor.ui.components;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JFileChooser;

import monitor.Globals;

/**
 * A JFileChooser that starts in the directory last approved in any
 * FileChooser of the application (kept by {@code Globals.gUIManager}).
 */
public class FileChooser extends JFileChooser {

	public FileChooser() {
		super(sharedDirectory());
	}

	/**
	 * Shows the dialog in the shared directory and, if a file is approved,
	 * stores the directory shown as the new shared one.
	 */
	@Override
	public int showDialog(Component parent, String approveButtonText)
			throws HeadlessException {
		File dir = sharedDirectory();
		if (dir != null)
			setCurrentDirectory(dir);
		int result = super.showDialog(parent, approveButtonText);
		if (result == APPROVE_OPTION)
			Globals.gUIManager.setFileChooserCurrentDirectory(getCurrentDirectory());
		return result;
	}

	/**
	 * @return the shared directory, or null if none has been set yet
	 */
	private static File sharedDirectory() {
		return Globals.gUIManager.getFileChooserCurrentDirectory();
	}

}
