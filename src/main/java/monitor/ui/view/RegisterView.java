/*
 * Shows debugger registers as a two-column Swing table of names and values, refreshed from the
 * shared debugger session in Globals.gGdb. Session, step, continue and register-change events hand
 * a Registers snapshot to both the table model, which formats values in the chosen radix, and the
 * cell renderer, which adds a radix prefix, marks changed values red and shades the rows that
 * cannot be edited. An edited cell is parsed back in the same radix, range-checked to 32 bits and
 * written through the debugger. A popup menu on the table switches the radix by updating the
 * renderer, the model and the value column's editor together.
 */
package monitor.ui.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.gdb.GDB;
import monitor.gdb.Registers;
import monitor.gdb.event.DebugEventListener;
import monitor.gdb.event.RegisterListener;
import monitor.gdb.event.SessionListener;
import monitor.ui.components.NumericalTextField;
import monitor.ui.components.Table;

import org.jdesktop.layout.GroupLayout;

public class RegisterView extends JPanel
    implements DebugEventListener, RegisterListener, SessionListener, TableModelListener
{
  /**
   * The model owns the Registers snapshot; the renderer keeps its own reference, so each event
   * handler below passes the same snapshot to both to keep values and colours in step.
   */
  private RegisterTableModel regTableModel;
  /**
   * One editor per Format, each wrapping a NumericalTextField for its radix; only the one set on
   * column 1 is active, and the format menu swaps it.
   */
  private TableCellEditor unsignedDecimalCellEditor;
  private TableCellEditor signedDecimalCellEditor;
  private TableCellEditor binaryCellEditor;
  private TableCellEditor octalCellEditor;
  private TableCellEditor hexCellEditor;
  private RegisterCellRenderer cellRenderer;

  /**
   * initComponents must run first because it creates table and scrollPane; the real model replaces
   * its empty placeholder afterwards, and createCellEditors needs the column model that setModel
   * builds.
   */
  public RegisterView() {
    initComponents();
    
    // Paints the viewport like the table, so the space below the last row does not show a
    // different colour.
    scrollPane.getViewport().setBackground(table.getBackground());
         
    Globals.gGdb.addSessionListener(this);
    Globals.gGdb.addDebugEventListener(this);
    
    regTableModel = new RegisterTableModel();
    regTableModel.addTableModelListener(this);
    table.setModel( regTableModel );
    table.getTableHeader().setReorderingAllowed(false);
    
    // When the session is already up, the view catches up at once; otherwise the table stays
    // disabled and the data-changed event makes it show zero placeholders.
    if (Globals.gGdb.isReady()) {
      // As onGDBSessionStart does for a session that starts later.
      Globals.gGdb.addRegisterListener(this);
      regTableModel.updateRegisterValues( Globals.gGdb.updateAllRegisterValues(false) );
    } else {
      table.setEnabled(false);
      regTableModel.fireTableDataChanged();
    }
    
    table.sizeColumnToFit(0);

    createCellEditors();
    
    // The renderer starts in hexadecimal to match the model's default format and the preselected
    // menu item; the registers it gets here are null when no session was ready.
    cellRenderer = new RegisterCellRenderer(Format.HEXADECIMAL);
    cellRenderer.setRegisters(regTableModel.registers);
    table.setDefaultRenderer(Object.class, cellRenderer);
  }
  
  public Format getValueFormat() {
    return regTableModel.getFormat();
  }
  
  /**
   * Every model change refits the value column, because its width depends on the format, e.g. 32
   * binary digits against 8 hex digits.
   */
  @Override
  public void tableChanged(TableModelEvent e) {
    table.sizeColumnToFit(1, false);
  }
  
  /**
   * The work is queued with invokeLater, so the listener registration, editor cancel and table
   * updates run on the Swing event thread; any open edit is cancelled before the new snapshot is
   * loaded.
   */
  public void onGDBSessionStart(final GDB gdb) {
    final RegisterView view = this;
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        gdb.addRegisterListener(view);
        table.setEnabled(true);
        
        cancelEditing();
        
        Registers registers = gdb.updateAllRegisterValues(false);
        cellRenderer.setRegisters(registers);
        regTableModel.updateRegisterValues(registers);
        
        table.sizeColumnToFit(1, true);
      } 
    });
  }
  
  /**
   * Register values stay on screen after the session ends; only onGDBSessionClear blanks them.
   */
  public boolean onGDBSessionEnd(GDB gdb) {
    cancelEditing();
    table.setEnabled(false);
    gdb.removeRegisterListener(this);
    return false;
  }
  
  /**
   * With null registers the model shows zeros in the current format and the renderer marks no
   * value as changed.
   */
  public void onGDBSessionClear() {
    cellRenderer.setRegisters(null);
    regTableModel.updateRegisterValues(null);
  }
  
  /**
   * Only the changed register's value cell is refreshed, not the whole table.
   */
  public void onRegisterValueChanged(Registers registers, int regId, long oldValue, long newValue) {
    cellRenderer.setRegisters(registers);
    regTableModel.updateRegisterValues(registers, regId);
  }
  
  /**
   * Editing is cancelled and the table disabled while stepping, so no value can be written until
   * onSingleStepEnd re-enables it.
   */
  public void onSingleStepStart(GDB gdb) {
    cancelEditing();
    table.setEnabled(false);
  }
  
  /**
   * getColumnClass comes from AbstractTableModel and yields Object, so this cancels the table's
   * default Object editor, not the per-format editor set on column 1.
   */
  public void onSingleStepEnd(GDB gdb, Registers registers) {
    table.setEnabled(true);
    table.getDefaultEditor(regTableModel.getColumnClass(1)).cancelCellEditing();
    cellRenderer.setRegisters(registers);
    regTableModel.updateRegisterValues(registers);
  }
  
  public void onContinueStart(GDB gdb) {
    cancelEditing();
    table.setEnabled(false);
  }
  
  public void onContinueEnd(GDB gdb, Registers registers, boolean forcedHalt) {
    table.setEnabled(true);
    table.getDefaultEditor(regTableModel.getColumnClass(1)).cancelCellEditing();
    cellRenderer.setRegisters(registers);
    regTableModel.updateRegisterValues(registers);
  }
  
  /**
   * Cancels the per-format editor currently set on column 1; createCellEditors installs it.
   */
  private void cancelEditing() {
    table.getColumnModel().getColumn(1).getCellEditor().cancelCellEditing();
  }
  
  /**
   * All five text fields share one black border and the table's monospaced font, so an edited cell
   * looks like a rendered one; the radix passed to each field matches its Format.
   */
  private void createCellEditors() {
    NumericalTextField txtField;
    LineBorder txtFieldBorder = new LineBorder(Color.BLACK);

    txtField = new NumericalTextField(10, false);
    txtField.setFont(table.getFont());
    txtField.setBorder(txtFieldBorder);
    unsignedDecimalCellEditor = new DefaultCellEditor(txtField);

    txtField = new NumericalTextField(10, true);
    txtField.setFont(table.getFont());
    txtField.setBorder(txtFieldBorder);
    signedDecimalCellEditor = new DefaultCellEditor(txtField);

    txtField = new NumericalTextField(2, false);
    txtField.setFont(table.getFont());
    txtField.setBorder(txtFieldBorder);
    binaryCellEditor = new DefaultCellEditor(txtField);

    txtField = new NumericalTextField(8, false);
    txtField.setFont(table.getFont());
    txtField.setBorder(txtFieldBorder);
    octalCellEditor = new DefaultCellEditor(txtField);

    txtField = new NumericalTextField(16, false);
    txtField.setFont(table.getFont());
    txtField.setBorder(txtFieldBorder);
    hexCellEditor = new DefaultCellEditor(txtField);
    
    // Hex is installed first to agree with the model's default format.
    table.getColumnModel().getColumn(1).setCellEditor(hexCellEditor);
  }

  
  
  /**
   * Shared by the model, which chooses digits and padding, and the renderer, which chooses the
   * prefix.
   */
  public static enum Format {
      BINARY,
      UNSIGNED_DECIMAL,
      SIGNED_DECIMAL,
      OCTAL,
      HEXADECIMAL
  };
  
  /**
   * Row count is fixed by REGISTER_NAMES; registers may be null, in which case values read as
   * zero.
   */
  private static class RegisterTableModel extends AbstractTableModel {
    private Registers registers;
    private Format format = Format.HEXADECIMAL;

    public RegisterTableModel() {
    }

    public void updateRegisterValues(Registers registers) {
      this.registers = registers;
      fireTableDataChanged();
    }
    
    /**
     * Finds the table row whose mapping equals regId and fires an update for that value cell only,
     * e.g. regId 5 maps to row 5, the r5 row.
     */
    public void updateRegisterValues(Registers registers, int regId) {
      this.registers = registers;
      int row = -1;
      for (int i = 0; i < REGISTER_MAPPING.length; i++) {
        if (REGISTER_MAPPING[i] == regId) {
          row = i;
          break;
        }
      }
      fireTableCellUpdated(row, 1);
    }
    
    @Override
    public String getColumnName(int column) {
      return COLUMN_NAMES[column];
    }

    @Override
    public int getRowCount() {
      return REGISTER_NAMES.length;
    }

    @Override
    public int getColumnCount() {
      return COLUMN_NAMES.length;
    }

    /**
     * Only value cells are editable, and never those of the four registers below; the renderer
     * shades the same four rows.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int colIndex) {
      // zero, bt, ba and bstatus are read-only
      return (colIndex == 1
              && REGISTER_MAPPING[rowIndex] != Registers.ZERO
              && REGISTER_MAPPING[rowIndex] != Registers.BT
              && REGISTER_MAPPING[rowIndex] != Registers.BA
              && REGISTER_MAPPING[rowIndex] != Registers.BSTATUS);
    }
    
    /**
     * Column 0 gives the name; column 1 converts the register value per format. Padding covers 32
     * bits: 32 binary, 11 octal (32/3 rounded up) and 8 hex digits. Signed decimal casts to int,
     * so 0xFFFFFFFF reads as -1.
     */
    @Override
    public Object getValueAt(int row, int column) {
      if (column == 0) {
        return REGISTER_NAMES[row];
      } else if (column == 1 && registers != null) {
        long regValue = registers.getValue(REGISTER_MAPPING[row]);
        switch (format) {
          case BINARY:
            return Util.longToBinary(regValue, 32);
          case UNSIGNED_DECIMAL:
            return regValue;
          case SIGNED_DECIMAL:
            return (int)regValue;
          case OCTAL:
            return Util.longToOctal(regValue, 11);
          case HEXADECIMAL:
            return Util.longToHex(regValue, 8);
        }
      } else {
        switch (format) {
          case BINARY:
            return Util.longToBinary(0L, 32);
          case UNSIGNED_DECIMAL:
          case SIGNED_DECIMAL:
            return 0;
          case OCTAL:
            return Util.longToOctal(0L, 11);
          case HEXADECIMAL:
            return Util.longToHex(0L, 8);
        }
      }
      return -1;
    }
    
    /**
     * Parses the edited text in the current radix and writes it through the debugger; the model's
     * own snapshot is not changed here.
     */
    @Override
    public void setValueAt(Object oValue, int row, int col) {
      if (col == 0) return;

      String valueStr = oValue.toString();
      // Long.MAX_VALUE is a sentinel: if parsing throws, the value stays out of range and the
      // range check below rejects it with a logged error.
      long value = Long.MAX_VALUE;
      try {
        switch (format) {
          case BINARY:
            value = Long.valueOf(valueStr, 2);
            break;
          case UNSIGNED_DECIMAL:
            value = Long.valueOf(valueStr, 10);
            break;
          case SIGNED_DECIMAL:
            value = Long.valueOf(valueStr, 10);
            // A signed entry within int range is folded to its 32-bit pattern, e.g. -1 becomes
            // 0xFFFFFFFF (4294967295) and 5 stays 5; larger positive entries pass through
            // unchanged.
            if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
              value = value & 0xFFFFFFFFl;
            break;
          case OCTAL:
            value = Long.valueOf(valueStr, 8);
            break;
          case HEXADECIMAL:
            value = Long.valueOf(valueStr, 16);
            break;
        }
      } catch (NumberFormatException ex) {
      }

      // Only 0..0xFFFFFFFF is accepted, so a negative entry in the unsigned, binary, octal or hex
      // formats is rejected.
      if (value < 0 || value > 0xFFFFFFFFl) {
        Logger.error("ERROR: Register value exceeds valid range.");
      } else {
        // The register's changed flag is cleared before the new value is written.
        Globals.gGdb.clearRegisterChangedFlag(REGISTER_MAPPING[row]);
        Globals.gGdb.setRegisterValue(REGISTER_MAPPING[row], value);
      }
    }
    
    /**
     * Firing a full data change reformats every row and, through tableChanged, refits the value
     * column.
     */
    public void setFormat(Format format) {
        this.format = format;
        fireTableDataChanged();
    }
    
    public Format getFormat() {
        return format;
    }
    
  }
  
  
  /**
   * DefaultTableCellRenderer reuses one label for every cell, so background, foreground and
   * alignment are set on each call to stop one cell's colours leaking into the next.
   */
  private static class RegisterCellRenderer extends DefaultTableCellRenderer {
      private Registers registers;
      private Format format;
      
      RegisterCellRenderer(Format format) {
          this.format = format;
      }

      @Override
      public Component getTableCellRendererComponent(JTable table,
              Object value, boolean isSelected, boolean hasFocus,
              int row, int column) {
          Color color = table.getBackground();
          if ( REGISTER_MAPPING[row] == Registers.ZERO
              || REGISTER_MAPPING[row] == Registers.BT
              || REGISTER_MAPPING[row] == Registers.BA
              || REGISTER_MAPPING[row] == Registers.BSTATUS) {
            // DefaultTableCellRenderer's setBackground and setForeground also record the
            // unselected colours that super applies; selected cells still use the selection
            // colours.
            setBackground(color.darker());
          } else {
            setBackground(color);
          }
          
          if (column == 0) {
            setForeground(table.getForeground());
            setHorizontalAlignment(SwingConstants.LEFT);
          } else if (column == 1) {
            // A value is red when the snapshot reports its register as changed; with no snapshot,
            // none is.
            setForeground(registers != null && registers.hasChanged(REGISTER_MAPPING[row])? Color.RED : table.getForeground());
            setHorizontalAlignment(SwingConstants.RIGHT);
          }
          
          // The prefix is added only here, so model values, and the text an editor starts from,
          // carry none; decimal formats get no prefix.
          if (column == 1) {
            switch (format) {
              case BINARY:
                value = "0b" + value;
                break;
              case OCTAL:
                value = "0" + value;
                break;
              case HEXADECIMAL:
                value = "0x" + value;
                break;
            }
          }
          
          return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      }

      public void setRegisters(Registers registers) {
          this.registers = registers;
      }
      
      public void setFormat(Format format) {
          this.format = format;
      }
  }


  // --- UI Stuff
  private final static String[] COLUMN_NAMES = {"Reg", "Value"};
  /**
   * Row labels; REGISTER_MAPPING gives the register id for the same row, so both arrays must keep
   * the same length (39) and order.
   */
  private final static String[] REGISTER_NAMES = {
    "pc",
    "zero",
    "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8", "r9",
    "r10", "r11", "r12", "r13", "r14", "r15", "r16", "r17", "r18", "r19",
    "r20", "r21", "r22", "r23", "et", "bt", "gp", "sp", "fp", "ea", "ba",
    "ra",
    "status",
    "estatus",
    "bstatus",
    "ienable",
    "ipending",
    "cpuid"
  };
  private final static int[] REGISTER_MAPPING = {
      0,
      1,
      2, 3, 4, 5, 6, 7, 8, 9, 10,
      11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
      21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
      32,
      33,
      34,
      35,
      36,
      37,
      38
  };

  /**
   * Builds the radix popup menu, whose five items all route to mnuSelectFormat_ActionPerformed,
   * and the scrollable table; the empty DefaultTableModel is only a placeholder until the
   * constructor sets the real model.
   */
  private void initComponents() {
    mnuSelectRadix = new JPopupMenu();
    mnuSelectFormat_Bin = new JRadioButtonMenuItem();
    mnuSelectFormat_Oct = new JRadioButtonMenuItem();
    mnuSelectFormat_Dec_Unsigned = new JRadioButtonMenuItem();
    mnuSelectFormat_Dec_Signed = new JRadioButtonMenuItem();
    mnuSelectFormat_Hex = new JRadioButtonMenuItem();
    scrollPane = new JScrollPane();
    table = new Table();

    mnuSelectFormat_Bin.setMnemonic('B');
    mnuSelectFormat_Bin.setText("Binary");
    mnuSelectFormat_Bin.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent evt) {
        mnuSelectFormat_ActionPerformed(evt);
      }
    });

    mnuSelectRadix.add(mnuSelectFormat_Bin);

    mnuSelectFormat_Oct.setMnemonic('O');
    mnuSelectFormat_Oct.setText("Octal");
    mnuSelectFormat_Oct.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent evt) {
        mnuSelectFormat_ActionPerformed(evt);
      }
    });

    mnuSelectRadix.add(mnuSelectFormat_Oct);

    mnuSelectFormat_Dec_Unsigned.setMnemonic('U');
    mnuSelectFormat_Dec_Unsigned.setText("Decimal (unsigned)");
    mnuSelectFormat_Dec_Unsigned.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent evt) {
        mnuSelectFormat_ActionPerformed(evt);
      }
    });

    mnuSelectRadix.add(mnuSelectFormat_Dec_Unsigned);

    mnuSelectFormat_Dec_Signed.setMnemonic('S');
    mnuSelectFormat_Dec_Signed.setText("Decimal (signed)");
    mnuSelectFormat_Dec_Signed.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent evt) {
        mnuSelectFormat_ActionPerformed(evt);
      }
    });

    mnuSelectRadix.add(mnuSelectFormat_Dec_Signed);

    mnuSelectFormat_Hex.setMnemonic('H');
    mnuSelectFormat_Hex.setSelected(true);
    mnuSelectFormat_Hex.setText("Hexadecimal");
    mnuSelectFormat_Hex.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent evt) {
        mnuSelectFormat_ActionPerformed(evt);
      }
    });

    mnuSelectRadix.add(mnuSelectFormat_Hex);

    table.setComponentPopupMenu(mnuSelectRadix);

    table.setModel(new DefaultTableModel(
        new Object[][]{},
        new String[]{}));
    // Auto-resize is off so columns keep their fitted widths and the scroll pane scrolls sideways
    // instead of squeezing them; the monospaced font keeps digits aligned.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    table.setFont(new Font("Monospaced", 0, 12));
    scrollPane.setViewportView(table);

    GroupLayout layout = new GroupLayout(this);
    setLayout(layout);

    layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
      .add(scrollPane, GroupLayout.DEFAULT_SIZE, 168, Short.MAX_VALUE)
    );

    layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
      .add(scrollPane, GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE)
    );
  }

  /**
   * The radio items are not in a ButtonGroup, so all five are cleared and the source is reselected
   * by hand; then the renderer, the model and column 1's editor all switch to the chosen format.
   */
  private void mnuSelectFormat_ActionPerformed(ActionEvent evt) {
    Object src = evt.getSource();

    mnuSelectFormat_Bin.setSelected(false);
    mnuSelectFormat_Dec_Unsigned.setSelected(false);
    mnuSelectFormat_Dec_Signed.setSelected(false);
    mnuSelectFormat_Oct.setSelected(false);
    mnuSelectFormat_Hex.setSelected(false);

    Format format = null;
    TableCellEditor cellEditor = null;
    if (src == mnuSelectFormat_Bin) {
      format = Format.BINARY;
      cellEditor = binaryCellEditor;
      mnuSelectFormat_Bin.setSelected(true);
    } else if (src == mnuSelectFormat_Dec_Unsigned) {
      format = Format.UNSIGNED_DECIMAL;
      cellEditor = unsignedDecimalCellEditor;
      mnuSelectFormat_Dec_Unsigned.setSelected(true);
    } else if (src == mnuSelectFormat_Dec_Signed) {
      format = Format.SIGNED_DECIMAL;
      cellEditor = signedDecimalCellEditor;
      mnuSelectFormat_Dec_Signed.setSelected(true);
    } else if (src == mnuSelectFormat_Oct) {
      format = Format.OCTAL;
      cellEditor = octalCellEditor;
      mnuSelectFormat_Oct.setSelected(true);
    } else if (src == mnuSelectFormat_Hex) {
      format = Format.HEXADECIMAL;
      cellEditor = hexCellEditor;
      mnuSelectFormat_Hex.setSelected(true);
    }

    cellRenderer.setFormat(format);
    regTableModel.setFormat(format);
    table.getColumnModel().getColumn(1).setCellEditor(cellEditor);
  }

  /**
   * Created in initComponents, which the constructor runs before any other use.
   */
  JRadioButtonMenuItem mnuSelectFormat_Bin;
  JRadioButtonMenuItem mnuSelectFormat_Dec_Signed;
  JRadioButtonMenuItem mnuSelectFormat_Dec_Unsigned;
  JRadioButtonMenuItem mnuSelectFormat_Hex;
  JRadioButtonMenuItem mnuSelectFormat_Oct;
  JPopupMenu mnuSelectRadix;
  JScrollPane scrollPane;
  Table table;
}
