#!/bin/sh
# Starts the IDE that the product module materialised, on a workspace folder given as $1 (default: ./workspace);
# JAVA_OPTS passes options to the Java VM, e.g. JAVA_OPTS=-Dorg.apache.ivy.showAdvancedPrefs=true.
# Without a display, run it under Xvfb, e.g.: Xvfb :99 & DISPLAY=:99 sh run-ide.sh; then DISPLAY=:99 import -window root shot.png
ws=${1:-$PWD/workspace}
cd "$(dirname "$0")/com.fenreren.eclipse.plugin.easyant4e.product/target/products/easyant4e.ide/linux/gtk/$(uname -m)" || exit 1
exec java $JAVA_OPTS -jar plugins/org.eclipse.equinox.launcher_*.jar -data "$ws" -consoleLog
