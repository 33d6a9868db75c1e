/*
 * Builds the main window content: a left column of four navigation buttons and, on the right, a
 * CardLayout area holding the status, configuration, uploaded and exit pages, each built with the
 * same Manager. actionPerformed maps the pressed button to a Content value, and selectContent
 * colours that button as active and the others as passive, then flips the card to the matching
 * page. selectedContent remembers the page on show, so picking it again does nothing, and the
 * constructor opens the status page as its last step.
 */
package com.zalrolin.encodeandupload.gui;

import com.zalrolin.encodeandupload.Manager;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class MainPanel extends JPanel implements ActionListener {
  private static final Color SELECTION_PANEL_BACKGROUND = new Color(234, 244, 254);
  private static final Color BORDER_COLOR = new Color(192, 202, 210);
  private static final Color ACTIVE_BUTTON_TEXT_COLOR = new Color(24, 130, 214);
  private static final Color PASSIVE_BUTTON_TEXT_COLOR = new Color(122, 122, 122);
  /**
   * pack() in MainFrame sizes the window from this preferred size, so the window opens at 640 by
   * 480 for the content.
   */
  private static final Dimension PREFERRED_SIZE = new Dimension(640, 480);

  private static final String STATUS = "Status";
  private static final String CONFIGURATION = "Configuration";
  private static final String UPLOADED = "Uploaded";
  private static final String EXIT = "Exit";

  private JButton statusButton;
  private JButton configurationButton;
  private JButton uploadedButton;
  private JButton exitButton;
  private StatusPanel statusPanel;
  private ConfigurationPanel configurationPanel;
  private UploadedPanel uploadedPanel;
  private ExitPanel exitPanel;
  private JPanel contentPanel;
  private CardLayout cardLayout;

  /**
   * Starts null, so the first selectContent call from the constructor never takes the early
   * return.
   */
  private Content selectedContent;

  private enum Content {
    STATUS, CONFIGURATION, UPLOADED, EXIT
  }

  private Manager manager;

  public MainPanel(Manager manager) {
    super();
    this.manager = manager;

    // One icon, loaded from the classpath root, is shared by all four buttons.
    Icon buttonIcon = new ImageIcon(getClass().getResource("/button_icon.png"));

    statusButton = new JButton(STATUS, buttonIcon);
    // The maximum size leaves the width unbounded but caps the height at the button's preferred
    // height.
    statusButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, statusButton.getPreferredSize().height));
    statusButton.setHorizontalAlignment(JButton.LEFT);
    statusButton.addActionListener(this);

    configurationButton = new JButton(CONFIGURATION, buttonIcon);
    configurationButton
        .setMaximumSize(new Dimension(Integer.MAX_VALUE, configurationButton.getPreferredSize().height));
    configurationButton.setHorizontalAlignment(JButton.LEFT);
    configurationButton.addActionListener(this);

    uploadedButton = new JButton(UPLOADED, buttonIcon);
    uploadedButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, uploadedButton.getPreferredSize().height));
    uploadedButton.setHorizontalAlignment(JButton.LEFT);
    uploadedButton.addActionListener(this);

    exitButton = new JButton(EXIT, buttonIcon);
    exitButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, exitButton.getPreferredSize().height));
    exitButton.setHorizontalAlignment(JButton.LEFT);
    exitButton.addActionListener(this);

    // Buttons in rows 0 to 3 fill the column width, and the glue in row 4 takes all extra height
    // so the buttons stay at the top. The one-pixel right border separates the column from the
    // page area.
    JPanel selectionPanel = new JPanel(new GridBagLayout());
    selectionPanel.setBackground(SELECTION_PANEL_BACKGROUND);
    selectionPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, BORDER_COLOR));
    selectionPanel.add(statusButton,
        new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
            new Insets(10, 10, 5, 10), 0, 0));
    selectionPanel.add(configurationButton,
        new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
            new Insets(0, 10, 5, 10), 0, 0));
    selectionPanel.add(uploadedButton,
        new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
            new Insets(0, 10, 5, 10), 0, 0));
    selectionPanel.add(exitButton,
        new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
            new Insets(0, 10, 10, 10), 0, 0));
    selectionPanel.add(Box.createVerticalGlue(),
        new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0,
            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0, 0,
                0, 0), 0,
            0));

    statusPanel = new StatusPanel(manager);
    configurationPanel = new ConfigurationPanel(manager);
    uploadedPanel = new UploadedPanel(manager);
    exitPanel = new ExitPanel(manager);

    // Each card is keyed by the same constant that labels its button, and selectContent shows
    // cards by these keys.
    contentPanel = new JPanel(cardLayout = new CardLayout());
    contentPanel.add(statusPanel, STATUS);
    contentPanel.add(configurationPanel, CONFIGURATION);
    contentPanel.add(uploadedPanel, UPLOADED);
    contentPanel.add(exitPanel, EXIT);

    setPreferredSize(PREFERRED_SIZE);
    setLayout(new GridBagLayout());
    // The button column has weightx 0.0 and keeps its preferred width, while the page area with
    // weightx 1.0 takes all remaining width.
    add(selectionPanel,
        new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    add(contentPanel,
        new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    selectContent(Content.STATUS);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Only the four navigation buttons register this listener, and any other source matches no
    // branch and is ignored.
    Object buttonPressed = e.getSource();
    if (buttonPressed == statusButton) {
      selectContent(Content.STATUS);
    } else if (buttonPressed == configurationButton) {
      selectContent(Content.CONFIGURATION);
    } else if (buttonPressed == uploadedButton) {
      selectContent(Content.UPLOADED);
    } else if (buttonPressed == exitButton) {
      selectContent(Content.EXIT);
    }
  }

  private void selectContent(Content content) {
    // Pressing the button of the page already shown returns here, skipping the recolouring and the
    // card switch.
    if (content == selectedContent) {
      return;
    }
    // Each case makes exactly one button active and three passive. For example, pressing Uploaded
    // turns that label blue (24, 130, 214), turns the other three grey (122, 122, 122) and shows
    // the "Uploaded" card.
    switch (content) {
      case STATUS:
        statusButton.setForeground(ACTIVE_BUTTON_TEXT_COLOR);
        configurationButton.setForeground(PASSIVE_BUTTON_TEXT_COLOR);
        uploadedButton.setForeground(PASSIVE_BUTTON_TEXT_COLOR);
        exitButton.setForeground(PASSIVE_BUTTON_TEXT_COLOR);
        cardLayout.show(contentPanel, STATUS);
        break;
      case CONFIGURATION:
        statusButton.setForeground(PASSIVE_BUTTON_TEXT_COLOR);
        configurationButton.setForeground(ACTIVE_BUTTON_TEXT_COLOR);
        uploadedButton.setForeground(PASSIVE_BUTTON_TEXT_COLOR);
        exitButton.setForeground(PASSIVE_BUTTON_TEXT_COLOR);
        cardLayout.show(contentPanel, CONFIGURATION);
        break;
      case UPLOADED:
        statusButton.setForeground(PASSIVE_BUTTON_TEXT_COLOR);
        configurationButton.setForeground(PASSIVE_BUTTON_TEXT_COLOR);
        uploadedButton.setForeground(ACTIVE_BUTTON_TEXT_COLOR);
        exitButton.setForeground(PASSIVE_BUTTON_TEXT_COLOR);
        cardLayout.show(contentPanel, UPLOADED);
        break;
      case EXIT:
        statusButton.setForeground(PASSIVE_BUTTON_TEXT_COLOR);
        configurationButton.setForeground(PASSIVE_BUTTON_TEXT_COLOR);
        uploadedButton.setForeground(PASSIVE_BUTTON_TEXT_COLOR);
        exitButton.setForeground(ACTIVE_BUTTON_TEXT_COLOR);
        cardLayout.show(contentPanel, EXIT);
        break;
    }
    // Recorded only after the switch, so the early return above compares against the page on show.
    selectedContent = content;
  }
}
