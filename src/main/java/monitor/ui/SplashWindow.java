/*
 * Borderless window that shows one centered line of text in the middle of the screen.
 */
package monitor.ui;

import org.jdesktop.layout.GroupLayout;

public class SplashWindow extends javax.swing.JWindow {

	public SplashWindow(final String text){
		javax.swing.JLabel lbl = new javax.swing.JLabel(text, javax.swing.JLabel.CENTER);
		java.awt.Dimension lblSize = lbl.getPreferredSize();
		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
		setLayout(layout);
		// The label is padded on each side by a quarter of twice its size, which is half its own
		// width or height, plus container gaps. A 120x16 label gets 60-pixel side gaps and 8-pixel
		// top and bottom gaps.
		int width = 2*(int)lblSize.getWidth(), height = 2*(int)lblSize.getHeight();
		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addContainerGap()
				.add(width  / 4, width / 4, width / 4)
				.add(lbl, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(width / 4, width / 4, width / 4)
				.addContainerGap());

		layout.setVerticalGroup(layout.createSequentialGroup()
		.addContainerGap()
		.add(height  / 4, height / 4, height / 4)
		.add(lbl, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
		.add(height / 4, height / 4, height / 4)
		.addContainerGap());

		pack();
		
		java.awt.Dimension size = getPreferredSize();
		java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		setSize(size.width, size.height);
		// Centered on the whole screen, not on any window.
		setLocation((screenSize.width - size.width)/2, (screenSize.height - size.height)/2);
	}
	
}
