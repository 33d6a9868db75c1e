/*
 * Shows uploaded file names in a one-column table and lets the user ask the manager to upload the
 * selected one again. The panel registers itself as the manager's uploaded-list listener, and each
 * list change replaces the row array and refreshes the table. Pressing the button reads the
 * selected row, passes that name to forceUpload, and shows an error dialog when the call returns
 * false.
 */
package com.zalrolin.encodeandupload.gui;

import com.zalrolin.encodeandupload.Manager;
import com.zalrolin.encodeandupload.UploadedListListener;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public class UploadedPanel extends JPanel implements ActionListener, UploadedListListener {
	
	private static final Color BACKGROUND = new Color(253, 253, 253);
	
	private static final String FILE_NAME = "File name";
	private static final String UPLOAD = "Upload again";
	private static final String FILE_DOESNT_EXIST_MESSAGE = "Original video is missing, cannot transcode.";
	private static final String FILE_DOESNT_EXIST_TITLE = "File missing";
	
	private Manager manager;
	/**
	 * Starts empty, so the table shows no rows until the first list update arrives.
	 */
	private String[] tableRows;
	private JTable table;
	
	public UploadedPanel(Manager manager) {
		this.manager = manager;
		this.tableRows = new String[0];
		
		// The model reads the tableRows field on every call, so reassigning that field and firing
		// a change is enough to refresh the view.
		this.table = new JTable(new AbstractTableModel() {

			@Override
			public int getRowCount() {
				return tableRows.length;
			}

			@Override
			public int getColumnCount() {
				return 1;
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				return tableRows[rowIndex];
			}
			
			@Override
			public String getColumnName(int column) {
				return FILE_NAME;
			}
			
		});
		// Single selection means getSelectedRow names exactly one file for the button action.
		this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.table.setFillsViewportHeight(true);
		
		JButton uploadButton = new JButton(UPLOAD);
		uploadButton.addActionListener(this);
		
		setBackground(BACKGROUND);
		setLayout(new GridBagLayout());
		add(new JScrollPane(this.table), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(20, 20, 20, 20), 0, 0));
		add(new ButtonPanel(uploadButton), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		// Registration comes after the table exists, so an immediate callback from the manager can
		// refresh it.
		manager.setUploadedListListener(this);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		int selectedRow = this.table.getSelectedRow();
		// A value of -1 means no row is selected, so the press is ignored.
		if (selectedRow == -1) {
			return;
		}
		// A false result is reported as a missing original video.
		if (!manager.forceUpload(this.tableRows[selectedRow])) {
			JOptionPane.showMessageDialog(this,
				    FILE_DOESNT_EXIST_MESSAGE,
				    FILE_DOESNT_EXIST_TITLE,
				    JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	public void listChanged(LinkedList<String> newList) {
		// The list is copied into a fresh array before the table is told that all its data
		// changed.
		this.tableRows = newList.toArray(new String[newList.size()]);
		((AbstractTableModel) this.table.getModel()).fireTableDataChanged();
	}
}
