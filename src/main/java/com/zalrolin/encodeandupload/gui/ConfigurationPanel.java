/*
 * Lets the user enter account credentials, pick a video folder and choose a transcoding quality,
 * handing each choice to the shared Manager. The constructor seeds the fields from the manager's
 * current email, folder and quality, then lays them out in a three-column grid with the Verify
 * button bar at the bottom. One actionPerformed serves the Browse button, the Verify button and
 * the quality box. A chosen folder and a successful registration are both stored and followed by
 * manager.start(), while a quality change is only stored. Verification messages appear in a
 * coloured label through showResult.
 */
package com.zalrolin.encodeandupload.gui;

import com.zalrolin.encodeandupload.Manager;
import com.zalrolin.encodeandupload.QualitySetting;
import com.zalrolin.encodeandupload.RegistrationResult;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.validator.routines.EmailValidator;

public class ConfigurationPanel extends JPanel implements ActionListener {
  private static final Color BACKGROUND = new Color(253, 253, 253);
  private static final Color TEXT_COLOR = new Color(24, 130, 214);
  private static final Color SUCCESS_COLOR = Color.GREEN;
  private static final Color ERROR_COLOR = Color.RED;

  private static final String TEXT =
      "<html><p>Enter the email address and password from your MyZinky account then press the \"Verify\" button below.</p></html>";
  private static final String INVALID_EMAIL = "Invalid email address!";
  private static final String EMAIL = "Email:";
  private static final String PASSWORD = "Password:";
  private static final String FOLDER = "Video folder:";
  private static final String BROWSE = "Browse...";
  private static final String QUALITY = "Transcoding quality:";
  private static final String VERIFY = "Verify";

  private JLabel resultLabel;
  private JTextField emailTextField;
  private JPasswordField passwordField;
  private JTextField folderTextField;
  private JButton browseButton;
  private JComboBox qualityCombobox;
  private JButton verifyButton;
  private JFileChooser fileChooser;

  private Manager manager;

  public ConfigurationPanel(Manager manager) {
    super();
    this.manager = manager;

    JLabel textLabel = new JLabel(TEXT);
    textLabel.setForeground(TEXT_COLOR);
    JLabel emailLabel = new JLabel(EMAIL, JLabel.RIGHT);
    emailLabel.setForeground(TEXT_COLOR);
    emailTextField = new JTextField(manager.getEmail());
    JLabel passwordLabel = new JLabel(PASSWORD, JLabel.RIGHT);
    passwordLabel.setForeground(TEXT_COLOR);
    passwordField = new JPasswordField();
    JLabel folderLabel = new JLabel(FOLDER, JLabel.RIGHT);
    folderLabel.setForeground(TEXT_COLOR);
    folderTextField = new JTextField(manager.getFolder());
    // The folder is changed only through the chooser, so the field is read-only and mirrors what
    // was last passed to manager.setFolder.
    folderTextField.setEditable(false);
    browseButton = new JButton(BROWSE);
    browseButton.addActionListener(this);
    JLabel qualityLabel = new JLabel(QUALITY, JLabel.RIGHT);
    qualityLabel.setForeground(TEXT_COLOR);
    qualityCombobox = new JComboBox<QualitySetting>(QualitySetting.values());
    // The listener is added after the initial selection, so seeding the box from the manager does
    // not fire an event that writes the same quality back.
    qualityCombobox.setSelectedItem(manager.getQuality());
    qualityCombobox.addActionListener(this);
    // A single space gives the result row one line of height before any message is shown, so the
    // layout does not jump when the first message appears.
    resultLabel = new JLabel(" ", JLabel.CENTER);
    verifyButton = new JButton(VERIFY);
    verifyButton.addActionListener(this);

    // Only a directory may be accepted as the video folder
    fileChooser = new JFileChooser() {
      @Override
      public void approveSelection() {
        // Approving a plain file returns without calling super, so the dialog stays open until a
        // directory is picked.
        if (getSelectedFile().isDirectory()) {
          super.approveSelection();
        }
      }
    };
    // Files stay visible in the dialog; the approveSelection override above is what limits
    // acceptance to directories.
    fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

    setBackground(BACKGROUND);
    setLayout(new GridBagLayout());

    // Column 0 holds the right-aligned labels and columns 1 to 2 the inputs; only the folder row
    // splits them into the field and the Browse button. The glue in row 6 has weighty 1.0, so it
    // takes all extra height and pins the button bar to the bottom.
    add(textLabel,
        new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
            GridBagConstraints.BOTH, new Insets(20, 20, 20, 20), 0, 0));
    add(emailLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
        GridBagConstraints.BOTH, new Insets(0, 20, 20, 20), 0, 0));
    add(emailTextField, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
        GridBagConstraints.BOTH, new Insets(0, 0, 20, 20), 0, 0));
    add(passwordLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
        GridBagConstraints.BOTH, new Insets(0, 20, 20, 20), 0, 0));
    add(passwordField, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
        GridBagConstraints.BOTH, new Insets(0, 0, 20, 20), 0, 0));
    add(folderLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
        GridBagConstraints.BOTH, new Insets(0, 20, 20, 20), 0, 0));
    add(folderTextField, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
        GridBagConstraints.BOTH, new Insets(0, 0, 20, 20), 0, 0));
    add(browseButton, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
        GridBagConstraints.BOTH, new Insets(0, 0, 20, 20), 0, 0));
    add(qualityLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
        GridBagConstraints.BOTH, new Insets(0, 20, 20, 20), 0, 0));
    // Vertical fill only, so the combo box keeps its preferred width instead of stretching across
    // both columns like the text fields.
    add(qualityCombobox, new GridBagConstraints(1, 4, 2, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
        GridBagConstraints.VERTICAL, new Insets(0, 0, 20, 20), 0, 0));
    add(resultLabel,
        new GridBagConstraints(0, 5, 3, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
            GridBagConstraints.BOTH, new Insets(0, 20, 20, 20), 0, 0));
    add(Box.createVerticalGlue(),
        new GridBagConstraints(0, 6, 3, 1, 1.0, 1.0,
            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    add(new ButtonPanel(verifyButton),
        new GridBagConstraints(0, 7, 3, 1, 1.0, 0.0,
            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();

    if (source == browseButton) {
      String currentFolder = manager.getFolder();
      // With no folder stored, null is passed, and the chooser opens at the user's default
      // directory.
      fileChooser.setCurrentDirectory(currentFolder == null ? null : new File(currentFolder));
      int chooserReturn = fileChooser.showOpenDialog(this);
      // Cancelling the dialog leaves both the field and the manager unchanged.
      if (chooserReturn == JFileChooser.APPROVE_OPTION) {
        String selectedFolder = fileChooser.getSelectedFile().getAbsolutePath();
        folderTextField.setText(selectedFolder);
        manager.setFolder(selectedFolder);
        manager.start();
      }
    }

    if (source == verifyButton) {
      String email = emailTextField.getText();
      String password = new String(passwordField.getPassword());
      // A malformed address such as "user@" is rejected here and returns before the manager is
      // contacted; the password is not checked at all.
      if (!EmailValidator.getInstance().isValid(email)) {
        showResult(INVALID_EMAIL, false);
        return;
      }
      showResult(" ", true);
      RegistrationResult result = manager.register(email, password);
      // The manager's own message is shown, in green on success and in red otherwise.
      showResult(result.message, result.success);
      // Only a successful registration stores the email with the returned token and starts the
      // manager; on failure setUser is not called.
      if (result.success) {
        manager.setUser(email, result.token);
        manager.start();
      }
    }

    if (source == qualityCombobox) {
      // The box is filled only from QualitySetting.values(), so the selected item can be cast to
      // QualitySetting.
      manager.setQuality((QualitySetting) ((JComboBox) source).getSelectedItem());
    }
  }

  /**
   * Wrapping the message in an HTML paragraph lets long text wrap inside the label instead of
   * being cut off on one line.
   */
  private void showResult(String message, boolean success) {
    resultLabel.setText("<html><p>" + message + "</p></html>");
    resultLabel.setForeground(success ? SUCCESS_COLOR : ERROR_COLOR);
  }
}
