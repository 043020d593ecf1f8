package com.zaldetra.rsso.commons;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Loads tenant configuration and templates from classpath resources listed in content.properties
 * and hands each one to the caller-supplied callbacks.
 */
public class TenantConfigurator {
    private static final Logger log = LoggerFactory.getLogger(TenantConfigurator.class);

    @FunctionalInterface
    public interface PutConfigurationMethod {
        void call(String configuration) throws Exception;
    }

    @FunctionalInterface
    public interface PutTemplatesMethod {
        void call(String alias, String content) throws Exception;
    }

    public static class TenantConfigurationException extends Exception {
        private static final long serialVersionUID = -214888164081534098L;
        TenantConfigurationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Load the configuration and templates with this sequence:
     * <ol>
     *      <li>Read the configuration and templates content from the local resources
     *      (file names described in the content.properties)</li>
     *
     *      <li>If external configuration file exist then read the configuration from this file instead</li>
     *
     *      <li>If property 'rsso.cookie.domain.name' exist then replace default cookie domain name
     *      with this value. If property doesn't exist than do nothing with read
     *      configuration content</li>
     *
     *      <li>Load the configuration content to the tenant</li>
     *
     *      <li>Load templates to the tenant</li>
     * </ol>
     *
     * @throws TenantConfigurationException if tenant configuration failed for some reason
     */
    public void onboard(
            String pathToExternalConfiguration,
            PutConfigurationMethod putConfigurationMethod,
            PutTemplatesMethod putTemplatesMethod) throws TenantConfigurationException {

        Properties contentProps = new Properties();
        URL resource = getClass().getResource("/content.properties");
        log.debug("content.properties resource: {}", resource);

        // A missing content.properties gives a null resource, and the resulting
        // NullPointerException is caught below and rethrown as TenantConfigurationException.
        try (InputStream inputStream = resource.openStream()) {
            contentProps.load(inputStream);

            // stringPropertyNames has no defined order, so the configuration and the templates can
            // be pushed in any sequence.
            for (String currPropName : contentProps.stringPropertyNames()) {
                String fileName = contentProps.getProperty(currPropName);
                // Every listed resource is read before its key is checked, including
                // transform-configuration, so one missing file aborts the whole onboarding.
                String fileContent = this.readFileContent(fileName);

                if ("configuration-skeleton".equalsIgnoreCase(currPropName)) {
                    // load configuration, we check for configuration file here and internal one
                    if (pathToExternalConfiguration != null &&
                             !pathToExternalConfiguration.isEmpty() &&
                             new File(pathToExternalConfiguration).exists()) {

                        // The external file replaces only the skeleton content; the classpath copy
                        // was already read and is discarded.
                        fileContent = this.readExternalFileContent(pathToExternalConfiguration);
                        fileName = pathToExternalConfiguration;
                    }
                    
                    // The content passed on is cut from the first "<?xml" to the last '>'.
                    // Anything outside that is dropped, and content without an XML declaration
                    // makes substring throw.
                    log.debug("Processing configuration data from file {}", fileName);
                    // The cookie rewrite applies to the external file as well as to the built-in
                    // skeleton.
                    String cookieDomain = System.getProperty("rsso.cookie.domain.name", null);
                    if (cookieDomain != null) {
                        fileContent = this.setCookieName(fileContent, cookieDomain);
                    }

                    // on-board the configuration
                    putConfigurationMethod.call(fileContent.substring(fileContent.indexOf("<?xml"), fileContent.lastIndexOf('>') + 1));

                } else if (!"transform-configuration".equalsIgnoreCase(currPropName)) {
                    // load templates here
                    log.debug("Processing template data with alias: {}, from file: {}", currPropName, fileContent);

                    putTemplatesMethod.call(currPropName, fileContent);
                }
            }
        } catch (Exception e) {
            // Onboarding stops at the first failure. Anything already pushed through the callbacks
            // stays pushed.
            log.error("Failed to initialize tenant", e);
            throw new TenantConfigurationException("Failed to initialize tenant", e);
        }
    }

    private String readFileContent(String fileName) throws IOException {
        log.debug("Read '{}' resource", fileName);
        URL resource = getClass().getResource(fileName);
        log.debug("Resource: {}", resource);
        return CommonsUtil.streamToString(resource.openStream());
    }

    private String readExternalFileContent(String fileName) throws IOException {
        log.debug("Read external configuration from '{}'", fileName);
        return String.join("\n", Files.readAllLines(Paths.get(fileName)));
    }
    
    /**
     * Both elements must exist, or item(0) is null and setTextContent throws. The cookie name
     * becomes "sso_" plus the current epoch milliseconds, so it differs on every run.
     */
    private String setCookieName(String fileContent, String cookieDomain) throws TransformerException, ParserConfigurationException, SAXException, IOException {
        Document doc = XMLUtil.createDoc(fileContent);

        // modify element 'default-token-cookie-name' with milliseconds
        doc.getElementsByTagName("default-token-cookie-name").item(0).setTextContent("sso_" + System.currentTimeMillis());
        
        // modify element 'default-token-cookie-domain' with cookieDomain
        doc.getElementsByTagName("default-token-cookie-domain").item(0).setTextContent(cookieDomain);

        // write changes to string
        return this.docToString(doc);
    }

    private String docToString(Document doc) throws TransformerException {
        StringWriter sw = new StringWriter();
        Transformer transformer = XMLUtil.newSafeTransformerFactory().newTransformer();
        // The declaration must stay in the output, because onboard cuts the result starting from
        // "<?xml".
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

        transformer.transform(new DOMSource(doc), new StreamResult(sw));
        return sw.toString();
    }
}
