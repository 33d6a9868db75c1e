/*
 * Shows a warning about leaving the program and an Exit button that ends the whole process. The
 * text sits at the top, a glue row with weighty 1.0 takes the spare height, and the ButtonPanel
 * holding the Exit button sits at the bottom. Pressing the button runs the manager's cleanup and
 * then terminates the JVM.
 */
package com.zalrolin.encodeandupload.gui;

import com.zalrolin.encodeandupload.Manager;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ExitPanel extends JPanel implements ActionListener {
  private static final Color BACKGROUND = new Color(253, 253, 253);
  private static final Color TEXT_COLOR = new Color(24, 130, 214);

  private static final String TEXT =
      "<html><p>Exiting this program will cancel any current uploads and will disable automatic uploads."
          + "<br><br>MyZinky cannot upload your files automatically without this program running."
          + "<br><br>It is recommended that you not exit this program."
          + "<br><br>Press the \"Exit\" button below to terminate and exit this program.</p></html>";
  private static final String EXIT = "Exit";

  private Manager manager;

  public ExitPanel(Manager manager) {
    super();
    this.manager = manager;

    JLabel textLabel = new JLabel(TEXT);
    textLabel.setForeground(TEXT_COLOR);
    JButton exitButton = new JButton(EXIT);
    exitButton.addActionListener(this);

    setBackground(BACKGROUND);
    setLayout(new GridBagLayout());

    add(textLabel,
        new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START,
            GridBagConstraints.BOTH, new Insets(20, 20, 20, 20), 0, 0));
    add(Box.createVerticalGlue(),
        new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    add(new ButtonPanel(exitButton),
        new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0,
            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Only the Exit button registers this listener, so every event here is an exit request.
   * cleanup() must come before System.exit(0), because nothing runs after exit returns control to
   * the JVM, and status 0 reports a normal end.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    manager.cleanup();
    System.exit(0);
  }
}
