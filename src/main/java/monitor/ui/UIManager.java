/*
 * Application-wide UI setup: init installs the JGoodies Plastic 3D look and feel, registers the
 * custom layout style, and builds three shared actions. The actions open dialogs in the
 * disassembly and memory windows, which they fetch or create through the global window factory.
 * The class also remembers the file chooser's directory, and the action getters return null until
 * init has succeeded.
 */
package monitor.ui;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import monitor.Globals;

/**
 * Manages certain UI components and resources centrally.
 * Also sets up the look and feel.
 */
public class UIManager {

	public File getFileChooserCurrentDirectory(){
		return fileChooserCurDir;
	}
	
	/**
	 * Holds whichever directory was last stored; null until set.
	 */
	public void setFileChooserCurrentDirectory(File fileChooserCurDir) {
		this.fileChooserCurDir = fileChooserCurDir;
	}

	public Action getGotoInstructionAction(){
		return actGotoInstr;
	}
	
	public Action getGotoMemoryAddressAction(){
		return actGotoMemAddr;
	}
	
	public Action getMemoryFillAction(){
		return actMemFill;
	}
	
	public boolean init(){
		try {
			// Fully qualified because this class shares the Swing class's simple name.
			javax.swing.UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
		} catch(Exception e){
			JOptionPane.showMessageDialog(null, "Error setting look & feel (" + e + ")", "", JOptionPane.ERROR_MESSAGE);
			// On failure the layout style and actions are not set up.
			return false;
		}
		CustomLayoutStyle.register();
		initActions();
		return true;
	}
	
	private void initActions(){
		actGotoInstr = new AbstractAction(){
			
			@Override
			public void actionPerformed(ActionEvent e) {
				DisassemblyWindow disassemblyWnd =
					(DisassemblyWindow)Globals.gWindowFactory.getWindow(DisassemblyWindow.ID);
				disassemblyWnd.showGotoAddrOrSymDialog();
			}
			
		};
		actGotoInstr.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_I);
		actGotoInstr.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("ctrl I"));
		actGotoInstr.putValue(Action.NAME, "Goto Instruction Address or Symbol...");
		actGotoInstr.putValue(Action.SHORT_DESCRIPTION, "Goto instruction address or symbol in the disassembly window.");
		// Each action starts disabled, so its menu items and shortcut do nothing until it is
		// enabled.
		actGotoInstr.setEnabled(false);
		
		actGotoMemAddr = new AbstractAction(){
			
			@Override
			public void actionPerformed(ActionEvent e) {
				MemoryWindow memoryWnd =
					(MemoryWindow)Globals.gWindowFactory.getWindow(MemoryWindow.ID);
				memoryWnd.showGotoAddrDialog();
			}
			
		};
		actGotoMemAddr.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);
		actGotoMemAddr.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("ctrl M"));
		actGotoMemAddr.putValue(Action.NAME, "Goto Memory Address...");
		actGotoMemAddr.putValue(Action.SHORT_DESCRIPTION, "Goto memory address in the memory window.");
		actGotoMemAddr.setEnabled(false);
		
		actMemFill = new AbstractAction(){

			@Override
			public void actionPerformed(ActionEvent e) {
				MemoryWindow memoryWnd = 
					(MemoryWindow)Globals.gWindowFactory.getWindow(MemoryWindow.ID);
				memoryWnd.showMemoryFillDialog();
			}
			
		};
		// Unlike the other two, the memory fill action has no keyboard accelerator.
		actMemFill.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F);
		actMemFill.putValue(Action.NAME, "Memory Fill...");
		actMemFill.putValue(Action.SHORT_DESCRIPTION, "Perform a memory fill.");
		actMemFill.setEnabled(false);
	}
	
	private File fileChooserCurDir;
	private Action actGotoInstr;
	private Action actGotoMemAddr;
	private Action actMemFill;
	
}
