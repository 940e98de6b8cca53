/*
 * Builds the upgrade panel: a bold title over a subtitle, the update table in the middle and two
 * buttons at the bottom right. It sets no text, table model or listeners itself, so whoever uses
 * it fills and wires these through the getters.
 */
package selveria.cfmu.chmi.view.update;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The upgrade window's content: title and subtitle, the table of updates and two buttons.
 */
public class UpdateView extends JPanel {
    private static final long serialVersionUID = 4262167839140541530L;

    private final JLabel titleLabel = new JLabel();
    private final JLabel subtitleLabel = new JLabel();
    private final JTable updateTable = new JTable();
    private final JButton installButton = new JButton();
    private final JButton quitButton = new JButton();

    public UpdateView() {
        // Five-pixel gaps between the north, center and south regions, matching the empty border
        // below.
        super(new BorderLayout(5, 5));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));

        // Two rows of equal height stack the title over the subtitle.
        final JPanel texts = new JPanel(new GridLayout(2, 1));
        texts.add(titleLabel);
        texts.add(subtitleLabel);
        add(texts, BorderLayout.NORTH);

        // The scroll pane shows the table header and scrolls long lists, and the center region
        // takes all remaining space.
        add(new JScrollPane(updateTable), BorderLayout.CENTER);

        // Right alignment keeps both buttons in the lower right corner, install first.
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(installButton);
        buttons.add(quitButton);
        add(buttons, BorderLayout.SOUTH);
    }

    public JLabel getTitleLabel() {
        return titleLabel;
    }

    public JLabel getSubtitleLabel() {
        return subtitleLabel;
    }

    public JTable getUpdateTable() {
        return updateTable;
    }

    public JButton getInstallButton() {
        return installButton;
    }

    public JButton getQuitButton() {
        return quitButton;
    }
}
