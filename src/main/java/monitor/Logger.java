package monitor;

import java.awt.Color;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.SwingUtilities;

import monitor.ui.MessageWindow;

/**
 * Writes messages to the message windows of the window factory: information,
 * warnings and errors to the console window, the GDB packets to the GDB log.
 * Callers add their own prefixes. Callable from any thread.
 */
public class Logger {

	public static final Color PROG_OUTPUT_COLOR = new Color(0, 0, 160);
	public static final Color BREAKPOINT_COLOR = new Color(160, 0, 160);
	public static final Color DEBUG_EVENT_COLOR = Color.GRAY;
	
	public static final String CONSOLE = MessageWindow.ID_PRE + "Console";
	public static final String GDB_LOG = MessageWindow.ID_PRE + "GDB";
	public static final String DEBUG_LOG_FILE = "monitor.log";
	
	/** Debug output is off unless this is set. */
	public static boolean debugEnabled = false;
	
	public static void error(String msg){
		write(CONSOLE, msg, Color.RED);
	}
	
	public static void warning(String msg){
		write(CONSOLE, msg, new Color(192, 96, 0));
	}
	
	public static void info(String msg){
		write(CONSOLE, msg, null);
	}
	
	public static void info(String msg, Color color){
		write(CONSOLE, msg, color);
	}
	
	public static void debug(String msg){
		debug(msg, null);
	}
	
	public static void debug(String msg, Color color){
		if(debugEnabled)
			write(CONSOLE, msg, color);
	}
	
	public static void GDBCommand(String packet){
		write(GDB_LOG, "-> " + packet, null);
	}
	
	public static void GDBResponse(String response){
		write(GDB_LOG, "<- " + response, Color.DARK_GRAY);
	}
	
	public static synchronized void logToFile(String msg){
		try {
			FileWriter out = new FileWriter(DEBUG_LOG_FILE, true);
			out.write(msg + "\n");
			out.close();
		} catch(IOException e){
			error("ERROR: Could not write to " + DEBUG_LOG_FILE + ". (" + e + ")");
		}
	}
	
	/**
	 * The window is looked up on the event dispatch thread, since the window factory is not
	 * thread safe.
	 */
	private static void write(final String windowId, final String msg, final Color color){
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				MessageWindow wnd = (MessageWindow)Globals.gWindowFactory.getWindow(windowId);
				if(color == null)
					wnd.addMessage(msg);
				else
					wnd.addMessage(msg, color);
			}
		});
	}
	
}
