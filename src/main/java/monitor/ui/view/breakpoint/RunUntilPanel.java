/*
 * Shows a labelled, collapsible one-row table whose Run button asks the global GDB session to run
 * until the condition expression in row 0. The constructor builds the components and layout, then
 * registers with Globals.gGdb for session and debug events. Session start and the end of each
 * single step or continue enable the button; session end and the start of a step or continue
 * disable it. allowRun holds the latest state and is pushed into the table model, which makes the
 * Run cell editable or not. setTableModel must receive a RunUntilTableModel and run before any of
 * these events arrive, since setAllowRun writes through to that model.
 */
package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import monitor.Globals;
import monitor.gdb.Expression;
import monitor.gdb.GDB;
import monitor.gdb.Registers;
import monitor.gdb.event.DebugEventListener;
import monitor.gdb.event.SessionListener;
import monitor.ui.components.ExpressionCellEditor;
import monitor.ui.components.ExpressionCellRenderer;
import monitor.ui.components.Table;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Panel with a description, an expand/collapse button and a single-row
 * "run until" table.
 */
@SuppressWarnings("serial")
public class RunUntilPanel extends JPanel implements TableModelListener,
		SessionListener, DebugEventListener {
		
	private JLabel lblDescription;
	private ExpandCollapseButton btnExpandCollapse;
	private Table table;
	
	/**
	 * Table model.
	 */
	private RunUntilTableModel tableModel;
	
	/**
	 * Set true to allow run, false to prevent it.
	 */
	private boolean allowRun;
	
	/**
	 * Constructs the panel.
	 */
	public RunUntilPanel() {
		// Runs first so the monospaced font is already set when initLayout copies getFont() onto
		// the table.
		initComponents();
		// Creates the label, button and table, so every use of those fields, including the
		// listener below, has to come after this call.
		initLayout();
		
		// Add actions
		btnExpandCollapse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleTableVisibility();
			}
		});
		
		// Run stays disabled until a session starts or a step or continue ends.
		allowRun = false;
		
		Globals.gGdb.addSessionListener(this);
		Globals.gGdb.addDebugEventListener(this);
	}
	
	/**
	 * Sets the description text.
	 * 
	 * @param description The description.
	 */
	public void setDescription(String description){
		lblDescription.setText(description);
	}
	
	/**
	 * Set the model used by the table.
	 * 
	 * @param tableModel The table model.
	 */
	public void setTableModel(TableModel tableModel){
		table.setModel(tableModel);
		// Registered so later model changes, such as a new condition string, resize both columns
		// through tableChanged.
		tableModel.addTableModelListener(this);
		// The cast fails for any model other than RunUntilTableModel; the table model and listener
		// are already set by then.
		this.tableModel = (RunUntilTableModel)tableModel;
		// Copies the current state into the new model, so a model set while a session is running
		// starts with Run enabled.
		this.tableModel.setEnableRun(allowRun);
		
		table.getColumnModel().getColumn(RunUntilTableModel.COL_ID_CONDITION).setCellRenderer(new ExpressionCellRenderer());
		
		// A single ButtonCell serves as both renderer and editor of the Run column, and its action
		// starts run().
		ButtonCell btnRun = new ButtonCell();							 
		btnRun.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				run();
			}
		});
		
		table.getColumnModel().getColumn(RunUntilTableModel.COL_ID_RUN).setCellRenderer(btnRun);
		
		table.getColumnModel().getColumn(RunUntilTableModel.COL_ID_CONDITION).setCellEditor(new ExpressionCellEditor(
				"Run Until Expression"));
		table.getColumnModel().getColumn(RunUntilTableModel.COL_ID_RUN).setCellEditor(btnRun);
		
		// With auto-resize off, column widths come only from the sizeColumnToFit calls here and in
		// tableChanged.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		table.sizeColumnToFit(RunUntilTableModel.COL_ID_CONDITION);
		table.sizeColumnToFit(RunUntilTableModel.COL_ID_RUN);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void tableChanged(TableModelEvent e) {
		table.sizeColumnToFit(RunUntilTableModel.COL_ID_CONDITION, false);
		table.sizeColumnToFit(RunUntilTableModel.COL_ID_RUN, false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void onGDBSessionStart(GDB gdb) {
		setAllowRun(true);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean onGDBSessionEnd(GDB gdb) {
		setAllowRun(false);
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void onGDBSessionClear() {
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void onSingleStepStart(GDB gdb){
		setAllowRun(false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void onSingleStepEnd(GDB gdb, Registers registers) {
		setAllowRun(true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void onContinueStart(GDB gdb){
		setAllowRun(false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void onContinueEnd(GDB gdb, Registers registers, boolean forcedHalt) {
		setAllowRun(true);
	}
	
	/**
	 * Enables or disables the run button.
	 * 
	 * @param allowRun True to allow running.
	 */
	private void setAllowRun(boolean allowRun) {
		this.allowRun = allowRun;
		// tableModel is still null until setTableModel has run.
		tableModel.setEnableRun(allowRun);
	}

	/**
	 * Builds the layout.
	 */
	@SuppressWarnings("deprecation")
	private void initLayout(){
		lblDescription = new JLabel();
		btnExpandCollapse = new ExpandCollapseButton();
		table = new Table();
		JTableHeader tableHeader = table.getTableHeader();
		table.setFont(getFont());
		tableHeader.setReorderingAllowed(false);
		
		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		
		// OR-ing in the low bit makes the value odd, rounding an even font height up by one, e.g.
		// 16 becomes 17 while 17 stays 17; it is used as the button's fixed width and height.
		int height = (lblDescription.getFontMetrics(lblDescription.getFont()).
				getHeight() | 0x1);
		
		GroupLayout.SequentialGroup horzTopSeqGroup = 
			 layout.createSequentialGroup()
			 	.add(btnExpandCollapse, height, height, height)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(lblDescription, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		
		GroupLayout.ParallelGroup horzTableParGroup =
			layout.createParallelGroup()
				.add(tableHeader, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
				.add(table, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
		
		// An empty gap as wide as the button, plus the same related gap, lines the header and
		// table up under the description text.
		GroupLayout.SequentialGroup horzBotSeqGroup = 
			layout.createSequentialGroup()
				.add(height, height, height)
				.addPreferredGap(LayoutStyle.RELATED)
				.add(horzTableParGroup);
		
		layout.setHorizontalGroup(
			layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup()
					.add(horzTopSeqGroup)
					.add(horzBotSeqGroup))
				.addContainerGap()
		);
		
		GroupLayout.SequentialGroup vertLeftSeqGroup =
			 layout.createSequentialGroup()
			 	.add(btnExpandCollapse, height, height, height);
		
		// The description, header and table stack in one column beside the button, so collapsing
		// the table leaves only the button and description.
		GroupLayout.SequentialGroup vertRightSeqGroup = 
			 layout.createSequentialGroup()
			 	.add(lblDescription, 0, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.UNRELATED)
				.add(tableHeader, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
				.add(table, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		
		layout.setVerticalGroup(
			layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup()
					.add(vertLeftSeqGroup)
					.add(vertRightSeqGroup))
				.addContainerGap()
		);
	}
	
	
	
	/**
	 * Sets table visibility opposite to that of its current visibility.
	 */
	private void toggleTableVisibility() {
		table.setVisible(!table.isVisible());
		// Reads the visibility just set on the table, so the header always follows it.
		table.getTableHeader().setVisible(table.isVisible());
		// The button shows the expand form while the table is hidden and the collapse form while
		// it is shown.
		btnExpandCollapse.setDrawExpand(!table.isVisible());
	}
	
	/**
	 * Handler for button row action.
	 */
	private void run() {
		// Runs until the condition Expression held in row 0.
		Globals.gGdb.runUntilExec((Expression)table.getModel().getValueAt(0, RunUntilTableModel.COL_ID_CONDITION));
	}
	
	/**
	 * Initialize components for this window.
	 */
	private void initComponents() {
		// The null layout is temporary; initLayout replaces it with a GroupLayout.
		setLayout( null );
		setBackground( new Color( 255, 255, 255 ) );
		setFont( new Font( "Monospaced", Font.PLAIN, 12 ) );
	}

}
