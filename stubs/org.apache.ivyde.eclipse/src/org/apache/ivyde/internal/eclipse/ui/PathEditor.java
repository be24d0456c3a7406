/*
 * Stand-in for Apache IvyDE's path editor widget, which no registry serves: a label, a text and a
 * Browse button. Browse hands the chosen file to setFile; each change of the text calls textUpdated;
 * addButtons lets a subclass put more buttons beside Browse.
 */
package org.apache.ivyde.internal.eclipse.ui;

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
import org.eclipse.swt.widgets.Text;

public class PathEditor extends Composite {

	private final Text text;

	private final String defaultExtension;

	public PathEditor(Composite parent, int style, String labelText, IProject project, String defaultExtension) {
		super(parent, style);
		this.defaultExtension = defaultExtension;
		setLayout(new GridLayout(3, false));

		Label label = new Label(this, SWT.NONE);
		label.setText(labelText);

		text = new Text(this, SWT.SINGLE | SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.addModifyListener(e -> textUpdated());

		Composite buttons = new Composite(this, SWT.NONE);
		GridLayout buttonsLayout = new GridLayout(1, false);
		buttonsLayout.marginWidth = 0;
		buttonsLayout.marginHeight = 0;
		buttons.setLayout(buttonsLayout);
		Button browse = new Button(buttons, SWT.PUSH);
		browse.setText("Browse...");
		browse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				if (PathEditor.this.defaultExtension != null) {
					dialog.setFilterExtensions(new String[] { PathEditor.this.defaultExtension, "*" });
				}
				String file = dialog.open();
				if (file != null) {
					setFile(file);
				}
			}
		});
		addButtons(buttons);
		buttonsLayout.numColumns = buttons.getChildren().length;
	}

	public Text getText() {
		return text;
	}

	protected boolean addButtons(Composite buttons) {
		return false;
	}

	protected void setFile(String file) {
		text.setText(file);
	}

	protected void textUpdated() {
		// for subclasses
	}
}
