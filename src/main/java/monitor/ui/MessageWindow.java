/*
 * Dockable message log whose tab shows its title. Its persistent ID is the shared prefix plus its
 * message type, so the window factory can build a window from the ID suffix.
 */
package monitor.ui;

import java.awt.Color;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.MessageView;

public class MessageWindow extends DockableWindow{

	public MessageWindow(String title, String msgType){
		super(title, new MessageView());
		this.msgType = msgType;
	}

	@Override
	public String getTabText() {
		return getTitle();
	}
	
	@Override
	public String getPersistentId(){
		return ID_PRE + msgType;
	}
	
	public void addMessage(String msg){
		msgView.addMessage(msg);
	}
	
	public void addMessage(String msg, Color cl){
		msgView.addMessage(msg, cl);
	}
	
	public void scrollToBottom(){
		msgView.scrollToBottom();
	}
	
	private String msgType;
	/**
	 * Field initializers run after the super constructor returns, so this cast sees the panel set
	 * up there.
	 */
	private MessageView msgView = (MessageView)pnlContent;
	
	// Used with window factory to reserve a namespace for message windows
	public static final String ID_PRE = "monitor.ui.MessageWindow-";
	
}
