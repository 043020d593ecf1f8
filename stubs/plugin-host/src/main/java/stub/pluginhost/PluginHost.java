/*
 * Stand-in for the application server's plug-in host: loads an authentication plug-in by class
 * name, initializes it with a context whose configFile item is the given path, asks it to verify
 * one login and prints the answer.
 */
package stub.pluginhost;

import com.zaldetra.arsys.api.ARException;
import com.zaldetra.arsys.pluginsvr.plugins.AREAPlugin;
import com.zaldetra.arsys.pluginsvr.plugins.AREAResponse;
import com.zaldetra.arsys.pluginsvr.plugins.ARPluginContext;
import com.zaldetra.arsys.pluginsvr.plugins.ARPluginInfo;

public class PluginHost {

    private static final String[] LEVELS = {"INFO", "WARNING", "ERROR"};

    private PluginHost() {
    }

    /** Arguments: plug-in class, config file, user, authentication string [, password [, network address]]. */
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.out.println("Usage: PluginHost <plugin-class> <config-file> <user> <authentication-string> [password] [network-address]");
            return;
        }
        AREAPlugin plugin = (AREAPlugin) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        ARPluginContext context = context(args[0], args[1]);
        try {
            plugin.initialize(context);
            AREAResponse response = plugin.areaVerifyLogin(context, args[2], args.length > 4 ? args[4] : null,
                    args.length > 5 ? args[5] : null, args[3]);
            System.out.println("Login status: " + response.getLoginStatus());
            System.out.println("Groups: " + response.getGroups());
        } catch (ARException e) {
            System.out.println("ARException " + e.getMessageType() + " " + e.getMessageNumber() + ": " + e.getMessage());
        }
    }

    static ARPluginContext context(String pluginName, String configFile) {
        ARPluginInfo info = new ARPluginInfo(pluginName);
        return new ARPluginContext() {
            @Override
            public String getConfigItem(String name) {
                return "configFile".equals(name) ? configFile : null;
            }

            @Override
            public ARPluginInfo getPluginInfo() {
                return info;
            }

            @Override
            public void logMessage(ARPluginInfo pluginInfo, int level, String message) {
                System.out.println("[" + (level >= 0 && level < LEVELS.length ? LEVELS[level] : level) + "] " + message);
            }
        };
    }
}
