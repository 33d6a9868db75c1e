/*
 * Drives a MainPanel built on a fresh Manager through its own buttons and fields, reaching
 * components by walking the Swing tree. Before each test the state folder is emptied and the
 * program is pointed at the local service replacements, and afterwards the Manager is cleaned up.
 * find collects every descendant of a type in depth-first order, so an index such as get(1)
 * depends on the order in which the panels add their components. click presses the first button
 * with a given text, and shownCard reports which of the four card panels is visible.
 */
package com.zalrolin.encodeandupload;

import static org.junit.Assert.assertEquals;

import com.zalrolin.encodeandupload.gui.ConfigurationPanel;
import com.zalrolin.encodeandupload.gui.ExitPanel;
import com.zalrolin.encodeandupload.gui.MainPanel;
import com.zalrolin.encodeandupload.gui.StatusPanel;
import com.zalrolin.encodeandupload.gui.UploadedPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The window's panel as MainFrame holds it, driven through its own buttons and fields.
 */
public class MainPanelTest {
    private Manager manager;
    private MainPanel panel;

    @Before
    public void setUp() throws Exception {
        // Both calls come before the Manager and panel are built, so anything they read when
        // constructed comes from an empty state folder and the local replacements.
        TestSupport.resetState();
        TestSupport.services();
        manager = new Manager();
        panel = new MainPanel(manager);
    }

    @After
    public void tearDown() {
        manager.cleanup();
    }

    @Test
    public void eachButtonShowsItsCard() {
        // The panel asks for 640 by 480 and opens on the Status card before any button is pressed.
        assertEquals(new Dimension(640, 480), panel.getPreferredSize());
        assertEquals(StatusPanel.class, shownCard());
        click(panel, "Configuration");
        assertEquals(ConfigurationPanel.class, shownCard());
        click(panel, "Uploaded");
        assertEquals(UploadedPanel.class, shownCard());
        click(panel, "Exit");
        assertEquals(ExitPanel.class, shownCard());
        click(panel, "Status");
        assertEquals(StatusPanel.class, shownCard());
    }

    @Test
    public void verifyShowsTheResultAndRegisters() throws Exception {
        Container configuration = find(panel, ConfigurationPanel.class).get(0);
        JTextField email = find(configuration, JTextField.class).get(0);
        JPasswordField password = find(configuration, JPasswordField.class).get(0);
        // The result label is taken as the first centred JLabel in the configuration panel, so
        // another centred label added ahead of it would break this lookup.
        JLabel result = find(configuration, JLabel.class).stream()
                .filter(label -> label.getHorizontalAlignment() == JLabel.CENTER).findFirst().get();
        // The second JLabel in depth-first order within the status panel is taken as the
        // registered indicator.
        JLabel registered = find(find(panel, StatusPanel.class).get(0), JLabel.class).get(1);

        // An invalid address is refused before the server is asked.
        System.clearProperty("encodeandupload.apiUrl");
        // With the API address cleared, the expected message can only come from a check made
        // before any request.
        email.setText("not-an-email");
        click(configuration, "Verify");
        assertEquals("<html><p>Invalid email address!</p></html>", result.getText());
        assertEquals(Color.RED, result.getForeground());
        assertEquals("No", registered.getText());

        TestSupport.services();
        email.setText("window@example.com");
        password.setText("secret");
        click(configuration, "Verify");
        // The service's message comes back wrapped in HTML so the label can wrap it; success turns
        // it green, marks the user registered and stores the address in the Manager.
        assertEquals("<html><p>Account created for window@example.com.</p></html>", result.getText());
        assertEquals(Color.GREEN, result.getForeground());
        assertEquals("Yes", registered.getText());
        assertEquals("window@example.com", manager.getEmail());

        // The same address with another password is expected to be refused by the service, because
        // the account already exists from the previous step.
        password.setText("wrong");
        click(configuration, "Verify");
        assertEquals("<html><p>Wrong password for window@example.com.</p></html>", result.getText());
        assertEquals(Color.RED, result.getForeground());
    }

    private Class<?> shownCard() {
        for (Class<? extends Container> card : List.of(StatusPanel.class, ConfigurationPanel.class, UploadedPanel.class, ExitPanel.class)) {
            // The first of the four card classes whose instance is visible is returned, or null
            // when none is; get(0) throws if a card class is missing from the panel.
            if (find(panel, card).get(0).isVisible()) {
                return card;
            }
        }
        return null;
    }

    private static void click(Container container, String text) {
        // findFirst().get() throws when no button carries the text, so a renamed button fails the
        // test instead of silently clicking nothing.
        find(container, AbstractButton.class).stream().filter(button -> text.equals(button.getText())).findFirst().get().doClick();
    }

    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            // A matching container is both added and searched, so nested matches follow their
            // parent in the list.
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }
}
