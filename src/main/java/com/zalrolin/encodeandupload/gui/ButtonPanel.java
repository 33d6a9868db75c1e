/*
 * Builds a bottom bar with a thin top divider that holds one given button at its right edge. A
 * glue cell in column 0 takes all spare width, so the button's cell in column 1 keeps its own
 * width plus 20-pixel top and bottom and 40-pixel side margins.
 */
package com.zalrolin.encodeandupload.gui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ButtonPanel extends JPanel {
  private static final Color BACKGROUND = new Color(246, 251, 255);
  private static final Color BORDER_COLOR = new Color(192, 202, 210);

  public ButtonPanel(JButton button) {
    super();
    setBackground(BACKGROUND);
    setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER_COLOR));
    setLayout(new GridBagLayout());

    add(Box.createHorizontalGlue(),
        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    // The one-cell GridLayout wrapper stretches the button to fill its cell, and its background
    // matches the bar so the margins blend in.
    JPanel panelForInvisibleButton = new JPanel(new GridLayout(1, 1));
    panelForInvisibleButton.setBackground(BACKGROUND);
    panelForInvisibleButton.add(button);
    add(panelForInvisibleButton,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0,
            GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(20, 40, 20, 40), 0, 0));
  }
}
