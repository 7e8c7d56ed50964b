// Stand-in for the platform's server configuration generator: writes the engine's sbconf.xml file.
package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class SBDConfigGenerator {

    /** What the configuration is generated for. */
    public static class ConfigOptions {
        private String engineName;
        private Path engineInstanceFolder;

        public ConfigOptions setEngineName(String name) {
            engineName = name;
            return this;
        }

        public ConfigOptions setEngineInstanceFolder(Path folder) {
            engineInstanceFolder = folder;
            return this;
        }
    }

    /** The generated file and the listen port it names (0: none, any free port). */
    public static class GenerateResult {
        private final Path sbConfFile;
        private final int listenPort;

        public GenerateResult(Path sbConfFile, int listenPort) {
            this.sbConfFile = sbConfFile;
            this.listenPort = listenPort;
        }

        public Path getSBConfFile() {
            return sbConfFile;
        }

        public int getSBListenPort() {
            return listenPort;
        }
    }

    private final ConfigOptions options;

    public SBDConfigGenerator(ConfigOptions options) {
        this.options = options;
    }

    /** Writes sbconf.xml into the engine instance folder; there is no platform configuration, so it holds no port. */
    public GenerateResult generate() throws IOException, ValidationException {
        Files.createDirectories(options.engineInstanceFolder);
        Path file = options.engineInstanceFolder.resolve("sbconf.xml");
        Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- server configuration of engine "
            + options.engineName + " -->\n<sbconf/>\n");
        return new GenerateResult(file, 0);
    }
}
