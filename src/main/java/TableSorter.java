/*
 * Presents another table model unchanged, with counts, names, column classes and values all read
 * from it, and re-fires its change events as this model's own. Sorting does not happen here: a
 * TableRowSorter installed on the header's table does it.
 */
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * A table model over another model whose rows can be sorted by a click on a column header; a
 * second click on the same header sorts the other way. The wrapped model's own changes are passed
 * on. Since the table shows rows in sorted order, a view row must be turned into a model row with
 * the table's convertRowIndexToModel before it indexes the wrapped model's data.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {

    public TableSorter(TableModel model) {
        m_model = model;
        // Registering in the constructor means every change in the wrapped model reaches
        // tableChanged from the start, with no separate call needed.
        m_model.addTableModelListener(this);
    }

    /**
     * The header must already belong to the table that shows this model; header clicks then sort
     * that table.
     */
    public void setTableHeader(JTableHeader header) {
        // header.getTable() must not be null, or this call fails. The sorter is built over this
        // model, so its view-to-model mapping is what convertRowIndexToModel gives back.
        header.getTable().setRowSorter(new TableRowSorter(this));
    }

    public void tableChanged(TableModelEvent e) {
        // The same event object is passed on, so its row indexes stay model indexes.
        fireTableChanged(e);
    }

    public int getRowCount() {
        return m_model.getRowCount();
    }

    public int getColumnCount() {
        return m_model.getColumnCount();
    }

    public String getColumnName(int col) {
        return m_model.getColumnName(col);
    }

    public Class getColumnClass(int col) {
        return m_model.getColumnClass(col);
    }

    public Object getValueAt(int row, int col) {
        // No index is converted here: row must already be a model row.
        return m_model.getValueAt(row, col);
    }

    private TableModel m_model;
}
