/*
 * Creates the window around a MainPanel, sizes it from that panel, centres it and shows it.
 */
package com.zalrolin.encodeandupload.gui;

import com.zalrolin.encodeandupload.Manager;

import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class MainFrame extends JFrame {
  private static final String TITLE = "MyZinky";

  public MainFrame(Manager manager) {
    super();
    setTitle(TITLE);
    setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/button_icon.png")));
    // Closing the window does nothing; the program ends only through the Exit page.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    getContentPane().add(new MainPanel(manager));

    pack();
    setLocationRelativeTo(null);
    setVisible(true);
  }
}
