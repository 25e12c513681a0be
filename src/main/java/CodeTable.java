/*
 * Shows one row per source line of a ModuleNode, with hits, total time, time per hit and the code
 * text. A TableSorter wraps the model for header sorting. The outer field m_module is set by the
 * model and read by getCellRenderer, which colours function-definition and include rows.
 */
import java.awt.Color;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class CodeTable extends JTable {

  /**
   * Fallback widths for the five columns when EngineProfilerSettings has no saved width.
   */
  private static final int[] defWidths = { 40, 40, 70, 70, 200 };

  public CodeTable(ModuleNode node) {
    m_model = new CodeTableModel(node);
    TableSorter sorter = new TableSorter(m_model);

    setModel(sorter);
    sorter.setTableHeader(getTableHeader());
    TableColumn col = null;
    // The count of 5 matches both defWidths and the model's column count.
    for(int i = 0; i < 5; i++) {
      col = getColumnModel().getColumn(i);
      col.setPreferredWidth(EngineProfilerSettings.getColumnWidth(1,
                                                          i, defWidths[i]));
    }
    setDefaultRenderer(Double.class, new MSRenderer());
    m_funccolor = new Color(0xffa0a0);
    m_inccolor = new Color(0xffffa0);
    // Preferred widths are kept as they are rather than being squeezed to fit the view.
    setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
  }

  public void setModule(ModuleNode node) {
    m_model.setModule(node);
  }

  public TableCellRenderer getCellRenderer(int row, int col) {
    // The renderer returned by super is shared between cells, so every path must set the
    // background or one row's colour would carry into others.
    DefaultTableCellRenderer def = (DefaultTableCellRenderer) super.getCellRenderer(row, col);
    if (m_module.isFunctionDef(convertRowIndexToModel(row))) {
      def.setBackground(m_funccolor);
    } else if (m_module.getIsInclude(convertRowIndexToModel(row))) {
      def.setBackground(m_inccolor);
    } else {
      def.setBackground(getBackground());
    }
    return def;
  }

  private Color m_funccolor;
  private Color m_inccolor;

  private class CodeTableModel extends AbstractTableModel {
    /**
     * The order here must match the switch in getValueAt.
     */
    final String[] columnNames = {ProfileRC.getResString("table.colname.line"),
      ProfileRC.getResString("table.colname.calls"),
      ProfileRC.getResString("table.colname.time"),
      ProfileRC.getResString("table.colname.ms.call"),
      ProfileRC.getResString("table.colname.ms.code")};

    CodeTableModel(ModuleNode node) {
      super();
      m_module = node;
    }

    public int getColumnCount() {
      return columnNames.length;
    }

    public int getRowCount() {
      return m_module.getLineCount();
    }

    public String getColumnName(int col) {
      return columnNames[col];
    }

    /**
     * Integer and Double types let the sorter compare numerically and route the time columns to
     * MSRenderer.
     */
    public Class getColumnClass(int c) {
      switch(c) {
        case 0: case 1: return Integer.class;
        case 2: case 3: return Double.class;
        default: return String.class;
      }
    }

    public Object getValueAt(int row, int col) {
      // A null result means the line has no profile data, so its numeric cells are left empty.
      ProfileCount lnc = m_module.getLineInfo(row);
      switch(col) {
        // Rows are 0-based and shown as 1-based line numbers, so row 0 shows as 1.
        case 0: return new Integer(row+1);
        case 1: if (lnc == null) return null;
                return new Integer(lnc.getHits());
        case 2: if (lnc == null) return null;
                return new Double(lnc.getTime());
        // Guards against division by zero hits. For example, 12.0 ms over 4 hits gives 3.0.
        case 3: if (lnc == null || lnc.getHits() == 0) return null;
                return new Double(lnc.getTime() / lnc.getHits());
        case 4: return "  "+m_module.getProgramCode(row);
        default: return null;
      }
    }

    void setModule(ModuleNode node) {
      // Setting the same node again fires no refresh.
      if (node != m_module) {
        m_module = node;
        fireTableDataChanged();
      }
    }
  }
  /**
   * Shared by the model and getCellRenderer.
   */
  private ModuleNode m_module;
  private CodeTableModel m_model = null;
}
