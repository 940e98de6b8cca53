/*
 * A Swing table model that shows a list of update elements, one row each, under the columns Name,
 * Info, Release and Status. The constructor binds the model to the given table. setContent
 * replaces all rows and fires a full data change. The Status column is rendered as text built from
 * the element's status, progress and error.
 */
package selveria.cfmu.chmi.controller.update;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * One row per entity: name, info, release and status. It installs itself as the table's model.
 */
public class UpdateTableModel extends AbstractTableModel {
    private static final long serialVersionUID = -4925361097453880042L;
    private static final String[] COLUMNS = {"Name", "Info", "Release", "Status"};

    private final List<UpdateElement> content = new ArrayList<UpdateElement>();

    public UpdateTableModel(final JTable table) {
        table.setModel(this);
    }

    public void setContent(final Collection<UpdateElement> elements) {
        content.clear();
        content.addAll(elements);
        fireTableDataChanged();
    }

    /**
     * Returns the live backing list, not a copy; changes made to it show only after a table event
     * is fired.
     */
    public List<UpdateElement> getOriginalContent() {
        return content;
    }

    public int getRowCount() {
        return content.size();
    }

    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(final int column) {
        return COLUMNS[column];
    }

    public Object getValueAt(final int row, final int column) {
        final UpdateElement element = content.get(row);
        switch (column) {
            case 0:
                return element.getName();
            case 1:
                return element.getInfo();
            case 2:
                return element.getRelease();
            default:
                // Column 3 and any higher index end up here.
                return statusText(element);
        }
    }

    private static String statusText(final UpdateElement element) {
        switch (element.getStatus()) {
            case STATUS_FILE_ONGOING:
                // For example, progress 42 shows as 42 % while ongoing and as Paused (42 %) while
                // paused.
                return element.getProgress() + " %";
            case STATUS_FILE_PAUSED:
                return "Paused (" + element.getProgress() + " %)";
            case STATUS_FILE_ERROR:
                return "Error: " + element.getError();
            default:
                return "Pending";
        }
    }
}
