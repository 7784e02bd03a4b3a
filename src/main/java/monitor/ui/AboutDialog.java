/*
 * Modal about dialog with a title, a read-only text pane filled from the bundled license resource,
 * and a Close button that disposes it. The constructor lays out the form and centers the dialog
 * over its parent. It then streams the resource into the pane line by line, and falls back to a
 * short notice if anything in that step throws.
 */
package monitor.ui;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.text.Document;
import javax.swing.text.Position;

import monitor.ui.components.TextPane;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class AboutDialog extends javax.swing.JDialog {

	/**
	 * Creates new form AboutDialog
	 */
	public AboutDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();

		// The parent must not be null, since its bounds are read. For example, a parent of 800x600
		// at (100,50) and a dialog of 400x300 give x = (800-400)/2+100 = 300 and y =
		// (600-300)/2+50 = 200.
		Rectangle parentRect = parent.getBounds();
		Rectangle thisRect = getBounds();

		thisRect.x = (parentRect.width - thisRect.width) / 2 + parentRect.x;
		thisRect.y = (parentRect.height - thisRect.height) / 2 + parentRect.y;

		setBounds(thisRect);

		try {
			// If the resource is absent, the null stream makes the reader constructor throw, and
			// the catch below shows the notice instead.
			BufferedReader licenseIn = new BufferedReader(
					new InputStreamReader(AboutDialog.class
							.getResourceAsStream("/monitor/license.txt")));
			Document doc = licText.getDocument();
			Position docEnd = doc.getEndPosition();
			String line;
			// readLine strips line terminators, so each line is inserted at the end offset and
			// then followed by its own newline.
			while((line = licenseIn.readLine()) != null){
				doc.insertString(docEnd.getOffset(), line, null);
				doc.insertString(docEnd.getOffset(), "\n", null);
			}
			licenseIn.close();
		} catch(Exception e){
			licText.setText("Could not load license file. " +
					"Please see the license file that accompanies the installation.");
		}

		licText.setLineWrap(true);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		lblTitle = new javax.swing.JLabel();
		btnClose = new javax.swing.JButton();
		licScrollPane = new javax.swing.JScrollPane();
		licText = new TextPane();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Altera Debug Client");
		// This runs after super(parent, modal), so the dialog ends up modal whatever the
		// constructor was given.
		setModal(true);

		lblTitle.setText("Altera Debug Client 2.0");

		btnClose.setText("Close");
		btnClose.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnCloseActionPerformed(evt);
			}
		});

		licText.setEditable(false);

		licScrollPane.setViewportView(licText);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
						.addContainerGap()
						.add(layout.createParallelGroup(GroupLayout.LEADING)
								.add(licScrollPane, GroupLayout.DEFAULT_SIZE, 466, Short.MAX_VALUE)
								.add(lblTitle)
								.add(GroupLayout.TRAILING, btnClose))
								.addContainerGap())
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
						.addContainerGap()
						.add(lblTitle)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(licScrollPane, GroupLayout.DEFAULT_SIZE, 309, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(btnClose)
						.addContainerGap())
		);

		pack();
	}

	private void btnCloseActionPerformed(java.awt.event.ActionEvent evt) {
		dispose();
	}

	javax.swing.JButton btnClose;
	javax.swing.JLabel lblTitle;
	javax.swing.JScrollPane licScrollPane;
	TextPane licText;
}
