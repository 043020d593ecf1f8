// Stand-in for the plug-in host's authentication plug-in type: the calls the host makes.
package com.zaldetra.arsys.pluginsvr.plugins;

import com.zaldetra.arsys.api.ARException;

public abstract class AREAPlugin {

    public abstract void initialize(ARPluginContext ctx) throws ARException;

    public abstract boolean areaNeedSync(ARPluginContext ctx);

    public abstract AREAResponse areaVerifyLogin(ARPluginContext ctx, String user, String password,
            String networkAddress, String authString) throws ARException;
}
