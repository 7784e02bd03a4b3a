package monitor.ui;

import java.awt.Component;
import java.util.HashMap;

/**
 * A factory for creating dockable windows. Windows are hashed
 * by ID with a one-to-one correspondence between ID and window. 
 * Only one shared instance exists.
 */
public class WindowFactory {

	private WindowFactory(){
		componentMap = new HashMap<String, Component>();
	}
	
	/**
	 * Get window associated with ID.
	 * @param id    window id
	 * @return  window component
	 */
	public Component getWindow(String id){
		// A cached window is returned as is, so each id maps to exactly one window instance.
		Component comp = componentMap.get(id);
		if(comp != null)
			return comp;
		
		// A null id gets past the map lookup and throws NullPointerException here.
		if(id.equals(DisassemblyWindow.ID)){
			comp = new DisassemblyWindow();
		} else if(id.equals(BreakpointWindow.ID)){
			comp = new BreakpointWindow();
		} else if(id.equals(RegisterWindow.ID)){
			comp = new RegisterWindow();
		} else if(id.equals(MonitorWindow.ID)){
			comp = new MonitorWindow();
		} else if(id.equals(MemoryWindow.ID)){
			comp = new MemoryWindow();
		} else if(id.equals(WatchWindow.ID)){
			comp = new WatchWindow();
		} else if(id.equals(TerminalWindow.ID)){
			comp = new TerminalWindow();
		} else if(id.equals(TraceWindow.ID)){
			comp = new TraceWindow();
		} else if(id.startsWith(MessageWindow.ID_PRE)){
			// The suffix after the prefix serves as both title and type. Example:
			// "monitor.ui.MessageWindow-Console" gives a window titled "Console".
			String type = id.substring(MessageWindow.ID_PRE.length());
			comp = new MessageWindow(type, type);
		}
		
		// Unknown ids return null and are not cached, so every later lookup for them tries again.
		if(comp != null)
			componentMap.put(id, comp);
		
		return comp;
	}
	
	private HashMap<String, Component> componentMap;
	
	/**
	 * Get the only factory shared instance.
	 */
	public static WindowFactory getSharedInstance(){
		return sharedInstance;
	}
	
	/**
	 * Created eagerly when the class loads; the private constructor prevents other instances.
	 */
	private static final WindowFactory sharedInstance = new WindowFactory();
	
}
