// Stand-in for the plug-in host's description of a loaded plug-in.
package com.zaldetra.arsys.pluginsvr.plugins;

public class ARPluginInfo {

    private final String name;

    public ARPluginInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
