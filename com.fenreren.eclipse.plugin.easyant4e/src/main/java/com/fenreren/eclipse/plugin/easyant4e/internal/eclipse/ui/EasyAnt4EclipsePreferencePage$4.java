package com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.ui;

import org.apache.ivyde.internal.eclipse.ui.PathEditor;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Path editor whose text changes are always forwarded to the owning preference page through
 * ivySettingsUpdated.
 */
class EasyAnt4EclipsePreferencePage$4 extends PathEditor {
      final EasyAnt4EclipsePreferencePage preferencePage;

      EasyAnt4EclipsePreferencePage$4(EasyAnt4EclipsePreferencePage page, Composite parent, int style,
          String labelText, IProject project, String defaultPath) {
        super(parent, style, labelText, project, defaultPath);
        this.preferencePage = page;
      }

      @Override
      protected boolean addButtons(Composite buttons) {
        // The button is stored on the page rather than here, so the page can reach it.
        this.preferencePage.defaultButton = new Button(buttons, 0);
        this.preferencePage.defaultButton.setLayoutData(new GridData(
            3, 2, true, false));
        this.preferencePage.defaultButton.setText("Default");
        
        this.preferencePage.defaultButton
            .addSelectionListener(new EasyAnt4EclipsePreferencePage$4$1(this));
        
        return true;
      }
      
      @Override
      protected void setFile(final String file) {

        // textUpdated is called explicitly so a chosen file notifies the page the same way typed
        // text does.
        getText().setText(file);
        textUpdated();
      }
      
      @Override
      protected void textUpdated() {
        this.preferencePage.ivySettingsUpdated();
      }
    }
