package com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.contribution;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;
import com.fenreren.eclipse.plugin.easyant4e.eclipse.EasyAnt4EclipseBuilderHelper;
import com.fenreren.eclipse.plugin.easyant4e.internal.eclipse.handlers.BuildSelectedEasyAntProjectsHandler;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IServiceLocator;

/**
 * This ContributionItem retrieves the projects that could be built in the last EasyAntBuilder execution, and allows to run again the
 * EasyAntBuilder on those projects
 */
public class BuiltProjectsHistoryContributionItem extends CompoundContributionItem implements IWorkbenchContribution {

	/**
	 * Used when the item is built with the no-argument constructor.
	 */
	private static final String DEFAULT_ID = "com.fenreren.eclipse.plugin.easyant4e.command.dynamicBuildProjects"; //$NON-NLS-1$
	/**
	 * Every history entry invokes this command and passes the project name as its parameter.
	 */
	private static final String COMMAND_ID = "com.fenreren.eclipse.plugin.easyant4e.command.buildSelectedEasyAntProjects"; //$NON-NLS-1$

	private IServiceLocator serviceLocator;

	/** Constructor for a ContributionItem */
	public BuiltProjectsHistoryContributionItem() {
		this(DEFAULT_ID);
	}

	/**
	 * Constructor
	 *
	 * @param id
	 *            String
	 */
	public BuiltProjectsHistoryContributionItem(String id) {
		super(id);
	}

	/**
	 * Initialize the Contribution with a ServiceLocator that will then be used to build the sub items
	 */
	@Override
	public void initialize(IServiceLocator locator) {
		// The locator must be set before the menu is filled, because every history item is built
		// with it.
		this.serviceLocator = locator;
	}

	@Override
	protected IContributionItem[] getContributionItems() {
		// Each history entry becomes one menu item, in history order.
		String[] lastBuiltProjects = EasyAnt4EclipseBuilderHelper.getLastBuiltProjects();

		if (lastBuiltProjects.length > 0) {
			IContributionItem[] items = new IContributionItem[lastBuiltProjects.length];
			for (int i = 0; i < lastBuiltProjects.length; i++) {
				String projectName = lastBuiltProjects[i];
				// The item id is the project name plus ".item", for example "foo" gives
				// "foo.item", so two entries with the same name share an id.
				items[i] = createProjectItem(projectName + ".item", projectName, i); //$NON-NLS-1$
			}
			return items;
		} else {
			// If the history is empty, then returns an empty array of IContributionItems.
			return new IContributionItem[0];
		}
	}

	/**
	 * Creates a {@link CommandContributionItem} for a project of the history, according to the parameters
	 * 
	 * @param itemId
	 *            the item Identifier
	 * @param projectName
	 *            the project name to use as Label
	 * @param index
	 *            the index in the history list
	 * 
	 * @return the {@link IContributionItem}
	 */
	private IContributionItem createProjectItem(String itemId, String projectName, int index) {
		// The project name is passed to the handler as a command parameter.
		Map<String, String> parameters = new HashMap<>();
		// The handler treats the presence of this parameter as a rebuild from history rather than
		// a build of the current selection.
		parameters.put(BuildSelectedEasyAntProjectsHandler.PROPERTY_PROJECT_NAME, projectName);

		CommandContributionItemParameter params = new CommandContributionItemParameter(serviceLocator, itemId,
				COMMAND_ID, CommandContributionItem.STYLE_PULLDOWN);
		// calling the existing Handler ...

		params.parameters = parameters;

		params.label = projectName; // the item Label
		// Forces the item to stay visible whatever the command's enabled state.
		params.visibleEnabled = true; // force the item to be visible
		params.icon = EasyAnt4EclipseActivator.getDefault().getImageRegistry()
				.getDescriptor("build_icon");

		return new CommandContributionItem(params);
	}

	/**
	 * Always returning true makes the menu rebuild from the current history every time it is
	 * shown.
	 */
	@Override
	public boolean isDirty() {
		// dynamic menu mechanism First calls the isDirty() method, and if it returns TRUE, calls the getContributionItems() to retrieve
		// the menu items.
		return true;
	}

	@Override
	public boolean isDynamic() {
		return true;
	}

}
