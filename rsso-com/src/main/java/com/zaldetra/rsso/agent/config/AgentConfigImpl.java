/*
 * Holds agent settings by reference: properties come from the Properties object passed to
 * loadConfig, and the realm-to-domain map from setRealmDomains, with neither copied.
 */
package com.zaldetra.rsso.agent.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AgentConfigImpl implements  AgentConfig {

    private Properties prop;
    private Map<String,List<String>> realmDomains;

    @Override
    public void loadConfig(Properties prop) {
        this.prop = prop;
    }

    @Override
    public void setRealmDomains(Map<String, List<String>> realmDomains) {
        this.realmDomains = realmDomains;
    }

    @Override
    public String getProperty(String propertyName) {
        // Throws NullPointerException if loadConfig has not been called yet, since prop is still
        // null.
        return prop.getProperty(propertyName);
    }

    @Override
    public String getProperty(String propertyName, String defaultValue) {
        return prop.getProperty(propertyName, defaultValue);
    }


    @Override
    public List<String> getDomains(String realm) {
        // Returns null both before setRealmDomains is called and when the realm has no entry.
        return  realmDomains != null ? realmDomains.get(realm) : null;
    }

    @Override
    public List<String> getRealms() {
        return  realmDomains != null ? new ArrayList<>(realmDomains.keySet()) : null;
    }
}
