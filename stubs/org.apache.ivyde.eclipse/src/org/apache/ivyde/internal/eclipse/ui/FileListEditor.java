/*
 * Stand-in for Apache IvyDE's file list widget, which no registry serves: a label, a list of files,
 * and Add and Remove buttons; each change made through the buttons calls fileListUpdated.
 */
package org.apache.ivyde.internal.eclipse.ui;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;

public class FileListEditor extends Composite {

	private final org.eclipse.swt.widgets.List files;

	public FileListEditor(Composite parent, int style, String label, String labelPopup, IProject project,
			String defaultExtension) {
		super(parent, style);
		setLayout(new GridLayout(3, false));

		Label title = new Label(this, SWT.NONE);
		title.setText(label);
		title.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		files = new org.eclipse.swt.widgets.List(this, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
		listData.heightHint = 50;
		files.setLayoutData(listData);

		Composite buttons = new Composite(this, SWT.NONE);
		buttons.setLayout(new GridLayout(1, true));
		Button add = new Button(buttons, SWT.PUSH);
		add.setText("Add");
		add.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		add.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				dialog.setText(labelPopup);
				if (defaultExtension != null) {
					dialog.setFilterExtensions(new String[] { defaultExtension, "*" });
				}
				String file = dialog.open();
				if (file != null) {
					files.add(file);
					fileListUpdated();
				}
			}
		});
		Button remove = new Button(buttons, SWT.PUSH);
		remove.setText("Remove");
		remove.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		remove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				files.remove(files.getSelectionIndices());
				fileListUpdated();
			}
		});
	}

	public void init(List<String> fileList) {
		files.removeAll();
		for (String file : fileList) {
			if (!file.trim().isEmpty()) {
				files.add(file);
			}
		}
	}

	public List<String> getFiles() {
		return Arrays.asList(files.getItems());
	}

	protected void fileListUpdated() {
		// for subclasses
	}
}
