/*
 * Multiplies a Double cell value by 1000 and shows it right-aligned with exactly two decimals and
 * no digit grouping, so 0.0123 shows as 12.30.
 */
import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 *
 * <code>MSRenderer</code> is a class that extends the basic table cell renderer and simply
 * formats a number as milliseconds.
 *
 * @see DefaultTableCellRenderer
 */
public class MSRenderer extends DefaultTableCellRenderer {

    NumberFormat m_nf = NumberFormat.getInstance();

    public MSRenderer() {
        super();
        m_nf.setMaximumFractionDigits(2);
        m_nf.setMinimumFractionDigits(2);
        m_nf.setGroupingUsed(false);
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The superclass call sets colors and the focus border first; setText afterwards replaces
        // only the text, and a null value keeps the superclass text.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        if (value != null) {
            // Every non-null cell value must be a Double, or the cast throws ClassCastException.
            Double dat = (Double)value;
            double val = dat.doubleValue()*1000;
            setText(m_nf.format(val));
        }
        return (this);
    }
}
