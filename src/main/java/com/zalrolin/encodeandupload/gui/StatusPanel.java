/*
 * Shows whether the user is registered and the latest status text, both updated through
 * StatusListener callbacks from the manager. Registered starts as "No" and is only ever set to
 * "Yes", and each statusChanged call replaces the whole status line. The bottom bar holds a hidden
 * button so this page lines up with the others.
 */
package com.zalrolin.encodeandupload.gui;

import com.zalrolin.encodeandupload.Manager;
import com.zalrolin.encodeandupload.StatusListener;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatusPanel extends JPanel implements StatusListener {
  private static final Color BACKGROUND = new Color(253, 253, 253);
  private static final Color LABEL_TEXT_COLOR = new Color(24, 130, 214);

  private static final String REGISTERED = "Registered:";
  private static final String YES = "Yes";
  private static final String NO = "No";
  private static final String STATUS = "Status:";

  private JLabel registeredLabel;
  private JLabel statusLabel;

  public StatusPanel(Manager manager) {
    super();

    JLabel registered = new JLabel(REGISTERED, JLabel.RIGHT);
    registered.setForeground(LABEL_TEXT_COLOR);
    registeredLabel = new JLabel(NO);
    JLabel status = new JLabel(STATUS, JLabel.RIGHT);
    status.setForeground(LABEL_TEXT_COLOR);
    // A single space keeps the status row one line high before the first update arrives.
    statusLabel = new JLabel(" ");

    // Hidden button keeps the bottom bar the same height as on the other panels
    JButton invisibleButton = new JButton("invisible");
    invisibleButton.setVisible(false);

    setBackground(BACKGROUND);
    setLayout(new GridBagLayout());

    // Labels sit in column 0 and values in column 1; the glue in row 2 with weighty 1.0 pushes the
    // bottom bar down.
    add(registered, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(40, 20, 20, 20), 0, 0));
    add(registeredLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(40, 0, 20, 20), 0, 0));
    add(status, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
        GridBagConstraints.BOTH, new Insets(0, 20, 40, 20), 0, 0));
    add(statusLabel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 40, 20), 0, 0));
    add(Box.createVerticalGlue(),
        new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0,
            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0, 0,
                0, 0), 0,
            0));
    add(new ButtonPanel(invisibleButton),
        new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0,
            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0, 0,
                0, 0), 0,
            0));

    // Registering as the last step means both value labels already exist when the manager starts
    // calling back.
    manager.setStatusChangedListener(this);
  }

  @Override
  public void statusChanged(String status) {
    statusLabel.setText(status);
  }

  @Override
  public void registered() {
    // There is no callback that sets the label back to "No".
    registeredLabel.setText(YES);
  }
}
