/*
 * Shows the modal password dialog used before signing and answers what was typed. The calling
 * thread blocks in setVisible until a button or the window close disposes the dialog. Only the
 * sign button stores the password first, so the return value tells signing apart from cancelling.
 */
package kz.synevik.ncamodule.osgi.swing;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;

import kz.synevik.ncamodule.osgi.Constants;
import kz.synevik.ncamodule.osgi.services.GuiService;

public class SwingGuiService implements GuiService {

	/**
	 * Opens the modal password dialog; answers the typed password, or null on cancel or close.
	 */
	@Override
	public String openSignDataDialog() {
		// Modal and without an owner frame, so setVisible does not return until dispose.
		JDialog dialog = new JDialog((Frame) null, Constants.UI_SIGN_TITLE_TEXT, true);
		// Written from the event thread by the sign listener and read after the modal call
		// returns. It stays null unless the sign button was pressed.
		AtomicReference<String> password = new AtomicReference<>();
		JPasswordField passwordField = new JPasswordField(25);

		JButton signButton = createButton(Constants.UI_SIGN_BUTTON_TEXT);
		signButton.addActionListener(e -> {
			// An empty field gives an empty string rather than null, so an empty password still
			// counts as signing.
			password.set(new String(passwordField.getPassword()));
			dialog.dispose();
		});
		JButton cancelButton = createButton(Constants.UI_CANCEL_BUTTON_TEXT);
		// Cancel only disposes, leaving the holder null.
		cancelButton.addActionListener(e -> dialog.dispose());

		JLabel headerLabel = new JLabel(Constants.UI_SIGN_DATA_LABEL_TEXT);
		headerLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(signButton);
		buttonPanel.add(cancelButton);

		// One column with as many rows as needed and 5-pixel gaps.
		JPanel contentPane = new JPanel(new GridLayout(0, 1, 5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.add(headerLabel);
		contentPane.add(new JLabel(Constants.UI_ENTER_PASSWORD_OF_STORAGE_LABEL_TEXT));
		contentPane.add(passwordField);
		contentPane.add(buttonPanel);

		dialog.setContentPane(contentPane);
		// Closing the window disposes the dialog just as cancel does.
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.setAlwaysOnTop(true);
		dialog.pack();
		// A null argument centers the dialog on the screen.
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		return password.get();
	}

	/**
	 * Shared style for both buttons. The button is opaque and unbordered so its background color
	 * shows.
	 */
	private JButton createButton(String text) {
		JButton button = new JButton(text);
		button.setFont(new Font("Tahoma", Font.PLAIN, 14));
		button.setBackground(Constants.BUTTON_BACKGROUND_COLOR);
		button.setForeground(Constants.BUTTON_FOREGROUND_COLOR);
		button.setOpaque(true);
		button.setBorderPainted(false);
		return button;
	}

}
