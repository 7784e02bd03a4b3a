/*
 * Dialog for entering an expression, with a fixed syntax summary above an editable text pane and
 * Ok and Cancel buttons. Callers set the initial text, show the dialog, then read getAction and
 * getExpressionString once it closes. Showing resets the action to CANCEL and only Ok changes it
 * to OK. Every close path goes through dispose, which snapshots the text.
 */
package monitor.ui;

import monitor.ui.components.TextPane;

public class EditExpressionDialog extends javax.swing.JDialog {

	public enum Action {OK, CANCEL};
	
	/** Creates new form EditExpressionDialog */
    public EditExpressionDialog(java.awt.Frame parent, boolean modal, String title) {
        super(parent, modal);
        initComponents();
        setTitle(title);
        // The viewport background is matched to the text pane so any area below short text looks
        // like part of the field.
        scrollPane.getViewport().setBackground(txtExpr.getBackground());
    }
    
    /**
     * Null until the dialog has been disposed once. After that it holds the text at the last
     * close, including a cancelled one, so check getAction first.
     */
    public String getExpressionString(){
    	return exprStr;
    }
    
    public void setExpressionString(String exprStr){
    	txtExpr.setText(exprStr);
    }
    
    public void setVisible(boolean isVisible){
    	// Resetting here means that closing by Cancel or by the window frame reports CANCEL. With
    	// a modal dialog, super.setVisible(true) returns only after the dialog closes, so the
    	// caller can read the results right after it.
    	if(isVisible)
    		action = Action.CANCEL;
    	super.setVisible(isVisible);
    }
    
    public void dispose(){
    	// The text is copied before super.dispose, and this override is also what the
    	// DISPOSE_ON_CLOSE frame close calls.
    	exprStr = txtExpr.getText();
    	super.dispose();
    }
    
    public Action getAction(){
    	return action;
    }
    
    private String exprStr;
    /**
     * Null before the first setVisible(true).
     */
    private Action action;

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        lblSyntax = new javax.swing.JTextArea();
        btnCancel = new javax.swing.JButton();
        btnOk = new javax.swing.JButton();
        scrollPane = new javax.swing.JScrollPane();
        txtExpr = new TextPane();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // The text area serves as a multi-line label: it is not editable, not focusable, and
        // transparent so it takes the dialog's background.
        lblSyntax.setColumns(20);
        lblSyntax.setEditable(false);
        lblSyntax.setFont(new java.awt.Font("Tahoma", 0, 11));
        lblSyntax.setRows(5);
        lblSyntax.setText("Syntax:\n    Register values:\n        pc, r0, r1, r2, ... (all register names in Register window are valid)\n\n    Number formats:\n        decimal: ###\n        hexadecimal: 0x###\n        octal: 0###\n        binary: 0b###\n\n    Operators:\n        ==, !=, <, >, <=, >=, &&, ||\n        +, -, *, /, %\n    \n    Accessing memory:\n        mem8( addr ): byte value at address\n        mem16( addr ): half-word value at address\n        mem32( addr ): full-word value at address");
        lblSyntax.setFocusable(false);
        lblSyntax.setOpaque(false);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnOk.setMnemonic('O');
        btnOk.setText("Ok");
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        txtExpr.setFont(new java.awt.Font("Monospaced", 0, 12));

        scrollPane.setViewportView(txtExpr);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, scrollPane)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, lblSyntax)
                    .add(layout.createSequentialGroup()
                        .add(btnOk)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnCancel)))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(lblSyntax, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(scrollPane, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 147, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnCancel)
                    .add(btnOk))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    private void btnOkActionPerformed(java.awt.event.ActionEvent evt) {
    	// Set before dispose so the result is in place when a modal caller resumes.
    	action = Action.OK;
    	dispose();
    }

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
    	dispose();
    }

    javax.swing.JButton btnCancel;
    javax.swing.JButton btnOk;
    javax.swing.JTextArea lblSyntax;
    javax.swing.JScrollPane scrollPane;
    TextPane txtExpr;

}
