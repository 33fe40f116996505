/*
 * Shows a modal, always-on-top dialog listing saved keys and records the user's choice in two
 * fields that the caller reads after the dialog closes. Because the dialog is modal, the caller's
 * setVisible(true) blocks until closeDialog hides it. There are three outcomes: container holds
 * the chosen key's path, openFileChooser is true when a new key file is wanted, or both keep their
 * defaults (null and false) when the window is closed. The delete button edits the caller's list
 * in place, so the caller sees removals.
 */
package kz.synevik.ncamodule.knca.gui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import kz.synevik.ncamodule.knca.gui.ProgramSettings;
import kz.synevik.ncamodule.knca.types.KeyInfo;
import kz.synevik.ncamodule.osgi.Constants;

public class ComboDialog extends JDialog {

    private final int FRAME_WIDTH = 700;
    private final int FRAME_HEIGHT = 420;

    /**
     * Rows of the list model are added in the same order as keyInfoList, so an index in one is the
     * same entry in the other; the delete button relies on this.
     */
    private JList<KeyInfo> list;
    private List<KeyInfo> keyInfoList;
    /**
     * Path of the chosen key; null unless Continue or a double-click succeeded.
     */
    private String container;
    private boolean openFileChooser;

    public String getContainer() {
        return container;
    }

    public boolean isOpenFileChooser() {
        return openFileChooser;
    }

    public ComboDialog(List<KeyInfo> infoList) {
        keyInfoList = infoList;
        this.getContentPane().setMaximumSize(new Dimension(FRAME_WIDTH, FRAME_HEIGHT));
        this.getContentPane().add(fillContentPane());
        setDialogProperties();
    }

    private JPanel fillContentPane() {
        JLabel headerLabel = new JLabel("Сохраненные ключи");
        headerLabel.setForeground(Color.BLACK);
        headerLabel.setPreferredSize(new Dimension(600, 25));
        headerLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.setMaximumSize(new Dimension(FRAME_WIDTH - 50, FRAME_HEIGHT - 20));
        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        DefaultListModel<KeyInfo> listModel = new DefaultListModel<>();
        for (KeyInfo keyInfo : keyInfoList) {
            listModel.addElement(keyInfo);
        }

        list = new JList<>(listModel);

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setLayoutOrientation(JList.VERTICAL);

        // Shows three rows when there are at least three keys, otherwise two, including for zero
        // or one key.
        if (keyInfoList.size() >= 3)
            list.setVisibleRowCount(3);
        else {
            list.setVisibleRowCount(2);
        }

        // The renderer builds a fresh panel on every call and places its fields with absolute
        // bounds, one row every 20 pixels from y=5 to y=105, which is why the panel is 125 pixels
        // high.
        list.setCellRenderer((jList, keyInfo, index, isSelected, cellHasFocus) -> {
            JPanel keyInfoPanel = new JPanel();
            keyInfoPanel.setPreferredSize(new Dimension(630, 125));
            // The background is set before any text field is added because addDynamicTextLabel
            // copies the parent's background at creation time; reversing the order would leave
            // white fields on a selected row.
            if (isSelected)
                keyInfoPanel.setBackground(new Color(158, 196, 255));
            else {
                keyInfoPanel.setBorder(BorderFactory.createLineBorder(new Color(120, 120, 120), 1));
                keyInfoPanel.setBackground(Color.WHITE);
            }

            // JList takes tooltips from the rendered component, so hovering a row shows its full
            // path.
            keyInfoPanel.setToolTipText(keyInfo.getPath());
            keyInfoPanel.setBounds(0, 0, 630, 125);
            keyInfoPanel.setLayout(null);
            addLabel("label.signerDialog.keyInfo.keyOwner", Constants.LABEL_FOREGROUND_COLOR, new Rectangle(15, 5, 174, 14), keyInfoPanel);
            addDynamicTextLabel(new Rectangle(185, 5, 440, 14), keyInfoPanel, keyInfo.getSubjectdn());

            addTempLabelWithoutDictionary("Путь:", Constants.LABEL_FOREGROUND_COLOR, new Rectangle(15, 25, 174, 14), keyInfoPanel);
            addDynamicTextLabel(new Rectangle(185, 25, 440, 14), keyInfoPanel, keyInfo.getPath());

            addLabel("label.signerDialog.keyInfo.period", Constants.LABEL_FOREGROUND_COLOR, new Rectangle(15, 45, 174, 14), keyInfoPanel);
            // Plain string concatenation, so a missing date shows as "null".
            addDynamicTextLabel(new Rectangle(185, 45, 440, 14), keyInfoPanel, keyInfo.getDatefrom() + " - " + keyInfo.getDateto());

            addLabel("label.signerDialog.keyInfo.serialNum", Constants.LABEL_FOREGROUND_COLOR, new Rectangle(15, 65, 174, 14), keyInfoPanel);
            addDynamicTextLabel(new Rectangle(185, 65, 440, 14), keyInfoPanel, keyInfo.getSerial());

            addLabel("label.signerDialog.keyInfo.issuer", Constants.LABEL_FOREGROUND_COLOR, new Rectangle(15, 85, 174, 14), keyInfoPanel);
            addDynamicTextLabel(new Rectangle(185, 85, 440, 14), keyInfoPanel, keyInfo.getIssuerdn());
            addTempLabelWithoutDictionary("Предназначение:", Constants.LABEL_FOREGROUND_COLOR, new Rectangle(15, 105, 174, 14), keyInfoPanel);
            addDynamicTextLabel(new Rectangle(185, 105, 440, 14), keyInfoPanel, keyInfo.getUsage());
            return keyInfoPanel;
        });

        // Preselects the first key so Continue works at once; on an empty list JList ignores the
        // out-of-range index and nothing is selected.
        list.setSelectedIndex(0);


        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    KeyInfo kInfo = list.getSelectedValue();
                    // Nothing is selected after every entry was deleted, so a double-click on
                    // empty space is ignored.
                    if (kInfo == null) {
                        return;
                    }
                    container = kInfo.getPath();
                    closeDialog(null);
                }
            }
        });

        JScrollPane listScroller = new JScrollPane(list);
        contentPane.add(listScroller, BorderLayout.CENTER);
        contentPane.add(headerLabel, BorderLayout.NORTH);

        JButton chooseBtn = new JButton("Выбрать новый ключ");
        chooseBtn.setContentAreaFilled(false);
        chooseBtn.setOpaque(true);
        chooseBtn.setForeground(Constants.BUTTON_FOREGROUND_COLOR);
        chooseBtn.setFont(new Font("Tahoma", Font.PLAIN, 14));
        chooseBtn.setBackground(Constants.BUTTON_BACKGROUND_COLOR);
        chooseBtn.setBorderPainted(false);

        chooseBtn.addActionListener((e) -> {
            // Clearing container ensures the caller does not treat this as a key choice.
            container = null;
            openFileChooser = true;
            closeDialog(null);
        });

        JButton deleteBtn = new JButton("Убрать из списка");
        deleteBtn.setContentAreaFilled(false);
        deleteBtn.setOpaque(true);
        deleteBtn.setForeground(Constants.BUTTON_FOREGROUND_COLOR);
        deleteBtn.setFont(new Font("Tahoma", Font.PLAIN, 14));
        deleteBtn.setBackground(Constants.BUTTON_BACKGROUND_COLOR);
        deleteBtn.setBorderPainted(false);
        deleteBtn.addActionListener(e -> {
            int selectedIndex = list.getSelectedIndex();
            if (selectedIndex != -1) {
                listModel.remove(selectedIndex);
                // remove(int) removes by index, matching the model removal above; both lists must
                // shrink together or later indices would point at the wrong entry.
                keyInfoList.remove(selectedIndex);
            }
        });

        JButton selectBtn = new JButton("Продолжить");
        selectBtn.setContentAreaFilled(false);
        selectBtn.setOpaque(true);
        selectBtn.setForeground(Constants.BUTTON_FOREGROUND_COLOR);
        selectBtn.setFont(new Font("Tahoma", Font.PLAIN, 14));
        selectBtn.setBackground(Constants.BUTTON_BACKGROUND_COLOR);
        selectBtn.setBorderPainted(false);
        selectBtn.addActionListener(e -> {
            // With no selection the button does nothing and the dialog stays open.
            if (list.getSelectedIndex() != -1) {
                container = list.getSelectedValue().getPath();
                closeDialog(null);
            }
        });

        JPanel actionPanel = new JPanel();
        actionPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        actionPanel.add(chooseBtn);
        actionPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        actionPanel.add(deleteBtn);

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        bottomPanel.add(actionPanel, BorderLayout.LINE_START);
        bottomPanel.add(selectBtn, BorderLayout.LINE_END);

        contentPane.add(bottomPanel, BorderLayout.SOUTH);
        return contentPane;
    }

    /**
     * The event is not used; the parameter lets the window listener and the buttons share one
     * close path. Hiding a modal dialog releases the caller blocked in setVisible, and dispose
     * frees its native resources.
     */
    private void closeDialog(WindowEvent evt) {
        setVisible(false);
        dispose();
    }

    private void addLabel(String key, Color foregroundColor, Rectangle rectangle, JPanel parent) {
        // A null key gives an empty label; any other key is looked up in the program's dictionary.
        JLabel label = key == null ? new JLabel() : new JLabel(ProgramSettings.getInstance().getDictionary(key));
        label.setFont(new Font("Tahoma", Font.PLAIN, 12));
        label.setForeground(foregroundColor);
        label.setBounds(rectangle);
        parent.add(label);
    }

    private void addTempLabelWithoutDictionary(String text, Color foregroundColor, Rectangle rectangle, JPanel parent) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("Tahoma", Font.PLAIN, 12));
        label.setForeground(foregroundColor);
        label.setBounds(rectangle);
        parent.add(label);
    }

    /**
     * A read-only, borderless text field styled to look like a label, used for each value shown in
     * a row.
     */
    private JTextField addDynamicTextLabel(Rectangle rectangle, JPanel parent, String text) {
        JTextField textField = new JTextField();
        textField.setEditable(false);
        textField.setBorder(null);
        textField.setFont(new Font("Tahoma", Font.PLAIN, 12));
        textField.setBackground(parent.getBackground());
        textField.setBounds(rectangle);
        textField.setText(text);
        parent.add(textField);
        return textField;
    }

    private void setDialogProperties() {
        setAlwaysOnTop(true);
        setModal(true);
        this.setTitle("Список ключей");
        // Closing with the window button is routed through closeDialog, so both result fields keep
        // their defaults and the caller sees a cancel.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });
        // The position is computed from the preferred size, which does not depend on pack having
        // run first.
        setFrameToScreenCenter();
        setResizable(false);
        pack();
    }

    private void setFrameToScreenCenter() {
        Dimension d = getToolkit().getScreenSize();
        // Evaluates to 232, which moves the dialog up by half that, 116 pixels, from true centre.
        // Example: with a 1920x1080 screen and a 670x400 preferred size, x = 960 - 335 = 625 and y
        // = 540 - (400 + 232) / 2 = 224.
        int yShift = -100 + 332;
        setLocation(d.width / 2 - this.getPreferredSize().width / 2,
                d.height / 2 - (this.getPreferredSize().height + yShift) / 2);
    }
}
