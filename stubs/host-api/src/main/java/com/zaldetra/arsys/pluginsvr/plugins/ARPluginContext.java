// Stand-in for the plug-in host's context, which the host hands to the plug-in.
package com.zaldetra.arsys.pluginsvr.plugins;

public interface ARPluginContext {

    String getConfigItem(String name);

    ARPluginInfo getPluginInfo();

    void logMessage(ARPluginInfo info, int level, String message);
}
