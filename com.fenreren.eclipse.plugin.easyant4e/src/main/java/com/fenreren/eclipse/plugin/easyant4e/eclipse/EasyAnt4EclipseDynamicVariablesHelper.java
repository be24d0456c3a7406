package com.fenreren.eclipse.plugin.easyant4e.eclipse;

import com.fenreren.eclipse.plugin.easyant4e.EasyAnt4EclipseActivator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;

/**
 * Static helper class for Eclipse's dynamic variables.
 */
public class EasyAnt4EclipseDynamicVariablesHelper {

    /**
     * Eclipse workspace dynamic variable name.
     */
    public static final String WORKSPACE_LOC = "workspace_loc"; //$NON-NLS-1$

    /**
     * Prefix of Eclipse's dynamic variables.
     */
    private static final String DYN_VARIABLE_PREFIX = "${"; //$NON-NLS-1$

    /**
     * Suffix of Eclipse's dynamic variables.
     */
    private static final String DYN_VARIABLE_SUFFIX = "}"; //$NON-NLS-1$

    /**
     * Private constructor to prevent instantiation.
     */
    private EasyAnt4EclipseDynamicVariablesHelper() {
    }

    /**
     * Check if the given string contains a compatible Eclipse's dynamic
     * variable usage.
     *
     * @param string
     *            The string to check.
     * @return <code>true</code> if the given string contains an Eclipse's
     *         dynamic variable usage.
     */
    public static boolean containsDynamicVariable(String string) {
        // Only the first occurrence of each marker is checked.
        int prefixPos = string.indexOf(DYN_VARIABLE_PREFIX);
        int suffixPos = string.indexOf(DYN_VARIABLE_SUFFIX);
        // returns true if the given string starts by the Eclipse's dynamic
        // variable prefix and if the Eclipse's dynamic variable prefix is
        // before the suffix.
        return ((prefixPos == 0) && (suffixPos != -1) && (prefixPos < suffixPos));
    }

    /**
     * Get the current value of workspace location dynamic variable.
     *
     * @return The current value of ${workspace_loc} dynamic variable.
     */
    public static String getWorkspaceLocValue() {
        // Resolved with no argument, giving the workspace root location.
        return getDynamicVariableValue(WORKSPACE_LOC, null);
    }

    /**
     * Get the current value of the given Eclipse's dynamic variable.
     *
     * @param dynamicVariableName
     *            The name of the Eclipse dynamic variable whom the value is
     *            expected. Must not be <code>null</code>.
     * @param argument
     *            Possible argument passed to the dynamic variable.
     * @return The current value of the given dynamic variable or
     *         <code>null</code> if this value cannot be resolved.
     * @throws IllegalArgumentException
     *             If the given dynamic variable name is <code>null</code>.
     */
    public static String getDynamicVariableValue(String dynamicVariableName, String argument) {
        if (dynamicVariableName == null) {
            throw new IllegalArgumentException("Dynamic variable name cannot be null."); //$NON-NLS-1$
        }
        IStringVariableManager manager = VariablesPlugin.getDefault().getStringVariableManager();
        // An unknown variable name yields null rather than an exception.
        IDynamicVariable dynamicVariable = manager.getDynamicVariable(dynamicVariableName);
        String value = null;
        if (dynamicVariable != null) {
            try {
                // On resolution failure the error is logged and null is returned.
                value = dynamicVariable.getValue(argument);
            } catch (CoreException e) {
                EasyAnt4EclipseActivator.logError(String.format("Unable to resolve value for dynamic variable '%s'.", dynamicVariableName), e); //$NON-NLS-1$
            }
        }
        return value;
    }

    /**
     * Replace all dynamic Eclipse's variables by their values in a string.
     *
     * @param string
     *            The string which potentially contains Eclipse's dynamic
     *            variable. Must not be <code>null</code>.
     * @return The <code>string</code> substituted.
     */
    public static String replaceDynamicVariable(String string) {
        IStringVariableManager manager = VariablesPlugin.getDefault().getStringVariableManager();
        try {
            // Substitution is requested without reporting undefined variables; on failure the
            // input string is returned unchanged.
            string = manager.performStringSubstitution(string, false);
        } catch (CoreException e) {
            EasyAnt4EclipseActivator.logError(String.format("Unable to perform the substitution of all dynamics variables."), e); //$NON-NLS-1$
        }
        return string;
    }

}
