package com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.console;

import com.fenreren.eclipse.plugin.easyant4e.eclipse.EasyAnt4EclipseConsoleHelper;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.console.actions.CloseConsoleAction;
import org.eclipse.ui.part.IPageBookViewPage;

/**
 * 
 * Adds a close action to the toolbar of the console page
 */
public class EasyAnt4EclipseConsolePageParticipant implements IConsolePageParticipant {

	private CloseConsoleAction closeAction;

	@Override
	public void init(IPageBookViewPage page, IConsole console) {
		IToolBarManager manager = page.getSite().getActionBars()
				.getToolBarManager();
		closeAction = new CloseConsoleAction(console);
		// The close button is placed in the launch group of the page toolbar.
		manager.appendToGroup(IConsoleConstants.LAUNCH_GROUP, closeAction);
	}

	@Override
	public Object getAdapter(Class adapter) {
		return null;
	}

	@Override
	public void activated() {
		//Do nothing at the moment
	}

	@Override
	public void deactivated() {
		//Do nothing at the moment
	}

	/**
	 * Releases the close action and removes the closed consoles when this {@link IConsolePageParticipant} is disposed
	 */
	@Override
	public void dispose() {
		closeAction = null;
		// Disposing a page means a console may have been closed, so closed consoles are cleaned up
		// here.
		EasyAnt4EclipseConsoleHelper.removeClosedConsoles();
	}

}
