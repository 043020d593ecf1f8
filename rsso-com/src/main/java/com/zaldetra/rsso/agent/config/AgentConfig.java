/*
 * Declares the agent's configuration contract: string properties loaded from a Properties source,
 * and a mapping from realm names to their domain lists.
 */
package com.zaldetra.rsso.agent.config;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface AgentConfig {
    void loadConfig(Properties properties);
    String getProperty(String property);
    String getProperty(String property, String defaultValue);
    void setRealmDomains(Map<String, List<String>> realmDomains);
    List<String> getDomains(String realm);
    List<String> getRealms();
}
