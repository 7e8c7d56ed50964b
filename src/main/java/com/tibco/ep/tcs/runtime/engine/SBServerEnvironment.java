package com.tibco.ep.tcs.runtime.engine;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.runtime.AppParseContext;
import com.streambase.sb.runtime.ResourcePathResolver;
import com.streambase.sb.runtime.RuntimeEnv;
import com.streambase.sb.sbd.SBDConf;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.streambase.configuration.sbengine.SBDConfigGenerator;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StreamBase server environment. Generates the sbconf.xml file when running in the
 * DTM environment and creates the StreamBase runtime environment.
 */
public class SBServerEnvironment
{
    /*
     * Runtime environment.
     */
    private final RuntimeEnv runtimeEnv;

    /*
     * StreamBase server listen port, as specified in sbconf.xml file.
     */
    private final int configuredListenPort;

    /*
     * Debug logger.
     */
    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(SBServerEnvironment.class);

    /**
     * Create the StreamBase runtime environment.
     *
     * @param engineName DTM engine name, for node identification
     * @param outputDirectory engine output directory, for generating sbconf.xml file
     * @throws IOException file I/O error
     * @throws ValidationException HOCON parse error
     * @throws StreamBaseException creating invalid sbconf XML file
     */
    public SBServerEnvironment(String engineName, Path outputDirectory) throws IOException,
        ValidationException, StreamBaseException
    {
        assert engineName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "engineName");
        assert outputDirectory != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "outputDirectory");

        DEBUG_LOGGER.debug("creating SB server environment");

        SBDConf sbConfig;

        // generate sbconf.xml file if we are running in the DTM environment,
        // otherwise just provide an empty configuration

        boolean dtmRuntimePresent = System.getProperty("com.kabira.platform.engine.name") != null;

        // Only the presence of the property is tested, not its value. The same test in
        // SBServerRunner decides whether DTM notifiers are installed.
        if (dtmRuntimePresent)
        {
            DEBUG_LOGGER.trace("calling SBConf XML file generator");

            SBDConfigGenerator.ConfigOptions options = new SBDConfigGenerator.ConfigOptions().
                setEngineName(engineName).setEngineInstanceFolder(outputDirectory);

            SBDConfigGenerator.GenerateResult confGenResult =
                new FlowEngineConfigGenerator(options).generate();

            sbConfig = new SBDConf(confGenResult.getSBConfFile().toFile());
            // The listen port comes from the generated configuration and may be zero or negative.
            // The runner treats any value of zero or less as a request to pick an unused port.
            configuredListenPort = confGenResult.getSBListenPort();
        }
        else
        {
            DEBUG_LOGGER.trace("non-DTM environment, no HOCON configuration managed objects available, using empty SBConf XML file");
            sbConfig = SBDConf.EMPTY_CONF;
            // -1 marks "no configured port". The runner then picks an unused port unless the
            // deploy tool gave one.
            configuredListenPort = -1;
        }

        // create StreamBase runtime environment
        runtimeEnv = RuntimeEnv.createEnv(sbConfig, false, "", new ResourcePathResolver());

        // delegate the shutdown lifecycle to this environment's owner
        runtimeEnv.setDelegateShutdownLifecycle(true);

        DEBUG_LOGGER.debug("created new SB server environment, sbconf XML file {}, configured listen port {}",
            sbConfig.getConfFilePath(), configuredListenPort);
    }

    /**
     * Shut down the runtime environment.
     */
    public void cleanup()
    {
        DEBUG_LOGGER.debug("cleaning up SB server environment");
        // The runtime environment delegates its shutdown lifecycle, so this call is how it gets
        // shut down. SBServerRunner calls it last, after the server has stopped.
        runtimeEnv.shutdown();
    }

    /**
     * Return the StreamBase server listen port specified in the sbconf.xml file.
     * @return listen port specified in configuration, -1 if not available
     */
    int getConfiguredListenPort()
    {
        return configuredListenPort;
    }

    /**
     * Get the internal StreamBase runtime environment.
     *
     * @return runtime environment
     */
    RuntimeEnv getRuntimeEnv()
    {
        return runtimeEnv;
    }

    /**
     * Create a new AppParseContext for use with EventFlow application parsing.
     *
     * @return new AppParseContext
     */
    AppParseContext createAppParseContext()
    {
        // Every call builds a new context from the same runtime environment. Each top-level
        // FlowModule takes one, and nested flows share their parent's.
        return new AppParseContext(runtimeEnv.getModuleResolver(),
            runtimeEnv.getTypecheckEnv(), runtimeEnv.getConfFile());
    }
}
