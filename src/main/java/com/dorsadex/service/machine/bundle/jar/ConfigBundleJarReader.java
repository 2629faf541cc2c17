package com.dorsadex.service.machine.bundle.jar;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.springframework.stereotype.Service;

/**
 * The service collecting information about packed bundle from its jar artifact.
 * It collects every configuration file (rooted to 'configs' folder) and is able to read its 'pom.xml'
 */
@Service
public class ConfigBundleJarReader {

    private static final String POM_FILE = "/pom.xml";
    private static final String XML_FILE_SUFFIX = ".xml";

    private static final String META_INF_DIR = "META-INF/";
    private static final String CONFIGS_DIR = "configs/";
    private static final String CONFIGS_MAIN_DIR = "configs/main/";
    private static final String CONFIGS_INCLUDE_DIR = "configs/include/";

    /**
     * Reads and parses bundle configuration from provided jar artifact.
     *
     * @param jarPath path to bundle jar archive
     * @return parsed bundle configuration
     */
    public ConfigBundleJarContent readBundleInfoFromJar(Path jarPath) throws Exception {
        ConfigBundleJarContent bundleContent = new ConfigBundleJarContent();
        try (JarFile jarFile = new JarFile(jarPath.toFile())) {
            // The pom is looked up by suffix under META-INF, so a jar with several such poms
            // yields whichever the entry stream lists first.
            Optional<JarEntry> pomEntryOptional = jarFile.stream()
                    .filter(entry -> entry.getName().startsWith(META_INF_DIR) && entry.getName().endsWith(POM_FILE))
                    .findFirst();

            // only the first pom file found is read
            if (pomEntryOptional.isPresent()) {
                MavenXpp3Reader mavenReader = new MavenXpp3Reader();
                Model model = mavenReader.read(jarFile.getInputStream(pomEntryOptional.get()));
                bundleContent.setModel(model);
            }
            // Only entries under configs/ ending in .xml are read; the jar is streamed a second
            // time after the pom lookup.
            List<JarEntry> configEntries = jarFile.stream()
                    .filter(entry -> entry.getName().startsWith(CONFIGS_DIR) && entry.getName().endsWith(XML_FILE_SUFFIX))
                    .collect(Collectors.toList());

            // XML files in jar
            for (JarEntry jarEntry : configEntries) {
                String entryName = jarEntry.getName();
                String configContent = IOUtils.toString(jarFile.getInputStream(jarEntry));
                // An XML file directly under configs/ or in another subfolder passes the filter
                // but is stored in neither map, so it is silently dropped.
                if (entryName.startsWith(CONFIGS_MAIN_DIR)) {
                    // Keys are full entry names such as "configs/main/a.xml", so equal file names
                    // in main and include never collide.
                    bundleContent.getMainConfigs().put(entryName, configContent);
                } else if (entryName.startsWith(CONFIGS_INCLUDE_DIR)) {
                    // already checked by filter to start with CONFIGS_DIR
                    bundleContent.getIncludeConfigs().put(entryName, configContent);
                }
            }
        }

        return bundleContent;
    }

}
