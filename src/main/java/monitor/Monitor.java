package monitor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.ui.NUserInterface;
import monitor.gdb.GDB;
import monitor.ui.MonitorWindow;
import monitor.ui.SplashWindow;
import monitor.ui.UIManager;
import monitor.ui.WindowFactory;

/**
 * Starts the program: the globals, the look and feel, the splash while the windows are
 * built, and the main window.
 */
public class Monitor {

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				start();
			}
		});
	}

	private static void start(){
		Nios2 nios2 = new Nios2();
		Globals.gArch = nios2;
		Globals.gGdb = new GDB();
		Globals.gWindowFactory = WindowFactory.getSharedInstance();
		Globals.gUIManager = new UIManager();
		if(!Globals.gUIManager.init())
			System.exit(1);

		SplashWindow splash = new SplashWindow("Loading...");
		splash.setVisible(true);
		// Painted now: the windows are built in this same event, before it could be painted later.
		splash.getRootPane().paintImmediately(splash.getRootPane().getBounds());
		final NUserInterface ui = new NUserInterface(nios2);
		if(!ui.preInit())
			System.exit(1);
		MonitorWindow mainFrame = (MonitorWindow)Globals.gWindowFactory.getWindow(MonitorWindow.ID);
		splash.dispose();
		if(!ui.init(mainFrame))
			System.exit(1);

		mainFrame.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				Globals.gGdb.disconnect();
				ui.cleanup();
				System.exit(0);
			}
		});
		mainFrame.setVisible(true);
	}

}
