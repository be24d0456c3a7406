/*
 * Stand-in for Apache IvyDE's preference dialog, which no registry serves: a plain dialog on IvyDE's
 * Ivy settings path; OK stores it, and the given Runnable runs once the dialog is closed.
 */
package org.apache.ivyde.internal.eclipse.ui.preferences;

import org.apache.ivyde.eclipse.cp.SettingsSetup;
import org.apache.ivyde.internal.eclipse.IvyPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class IvyDELegacyPreferenceDialog extends Dialog {

	private final SettingsSetup setup = IvyPlugin.getPreferenceStoreHelper().getSettingsSetup();

	private Text settingsPath;

	private IvyDELegacyPreferenceDialog(Shell parent) {
		super(parent);
	}

	public static void open(Shell parent, Runnable onClose) {
		new IvyDELegacyPreferenceDialog(parent).open();
		onClose.run();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Ivy settings");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		new Label(area, SWT.NONE).setText("Ivy settings path:");
		settingsPath = new Text(area, SWT.SINGLE | SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 400;
		settingsPath.setLayoutData(data);
		settingsPath.setText(setup.getRawIvySettingsPath());
		return area;
	}

	@Override
	protected void okPressed() {
		setup.setIvySettingsPath(settingsPath.getText());
		IvyPlugin.getPreferenceStoreHelper().setSettingsSetup(setup);
		super.okPressed();
	}
}
