package com.tibco.ep.tcs.runtime.engine;

import com.kabira.platform.Transaction;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.appgen.AppGenResults;
import com.streambase.sb.containers.Container;
import com.streambase.sb.containers.ContainerDescriptor;
import com.streambase.sb.containers.SBARContainerDescriptor;
import com.streambase.sb.eventflow.EventFlowApplication;
import com.streambase.sb.runtime.Params;
import com.streambase.sb.runtime.SBARGenerator;
import com.streambase.sb.runtime.dtm.notifiers.NotifierManager;
import com.streambase.sb.sbd.StreamBaseServer;
import com.streambase.sb.sbd.net.NetServer;
import com.streambase.sb.util.ErrorKind;
import com.streambase.sb.util.Location;
import com.streambase.sb.util.ProgressMonitorWithWarnings;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.TCSRuntimeException;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StreamBase server runner for a single flow. Runs the server and adds a container
 * to the server node to run the flow.
 */
class SBServerRunner
{
    // runner return code for server run fail
    private static final int SB_SERVER_FAIL_CODE = 1;
    // try to pick a port that is above reserved port range
    private static final int TCS_START_PORT = 1025;

    /*
     * Name of the StreamBase container for the flow.
     */
    private static final String TCS_FLOW_CONTAINER_NAME = "TCSFlowContainer";

    /*
     * SBServer environment wrapper to run the StreamBase server.
     */
    private final SBServerEnvironment serverEnv;

    /*
     * Whether we are running in the transactional DTM environment, and so install
     * the DTM notifiers.
     */
    private final boolean transactionalRuntimePresent;

    /*
     * StreamBase server listen port.
     */
    private final int listenPort;

    /*
     * Latch to signal server listen until startup failure or set up succeeds.
     */
    private final CountDownLatch startupLatch = new CountDownLatch(1);

    /*
     * Latch to signal server listen until shutdown completes.
     */
    private final CountDownLatch shutdownLatch = new CountDownLatch(1);

    /*
     * Server instance object.
     */
    private final StreamBaseServer sbServer;

    /*
     * True if a server is running.
     */
    private boolean started;

    /*
     * Server startup failure exception, or null if not failed.
     */
    private Throwable startupException;

    /*
     * Current running flow, or null if none.
     */
    private FlowModule currentRunningFlow;

    /*
     * Debug logger.
     */
    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(SBServerRunner.class);

    /**
     * Create a SBServerRunner. The DTM name of the service must be passed.
     *
     * @param engineName name of the service
     * @param outputDirectory engine output directory
     * @param deployListenPort deploy tool engine listen port flow specification, 0 for any unused,
     *                         negative to use the listen port specified in configuration
     * @throws TCSRuntimeException set up error
     */
    SBServerRunner(final String engineName, final Path outputDirectory, final int deployListenPort)
        throws TCSRuntimeException
    {
        assert engineName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "engineName");
        assert outputDirectory != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "outputDirectory");

        // environment
        try
        {
            // The environment is created first. If any later step fails, the inner catch shuts it
            // down before the error propagates, so it never outlives a failed constructor.
            serverEnv = new SBServerEnvironment(engineName, outputDirectory);

            try
            {
                // This uses the same property test as SBServerEnvironment, so notifier handling
                // agrees with whether sbconf.xml was generated.
                transactionalRuntimePresent = System.getProperty("com.kabira.platform.engine.name") != null;

                DEBUG_LOGGER.debug("creating new StreamBase server runner, deploy tool listen port {}, transactional environment {}",
                    deployListenPort, transactionalRuntimePresent);

                int portToUse;
                int portToTest;

                // listen port to verify availability
                if (deployListenPort == 0)
                {
                    // choose any open port
                    portToUse = getUnusedPort();
                    // -1 skips the availability check below, because getUnusedPort has already
                    // tested the port it returns.
                    portToTest = -1;

                    DEBUG_LOGGER.trace("deploy tool specifies any unused listen port, choosing {}",
                        portToUse);
                }
                else if (deployListenPort > 0)
                {
                    // deploy tool gave a specific port, use that port only
                    portToUse = deployListenPort;
                    // An explicit deploy port is used as given and must pass the check below, or
                    // construction fails.
                    portToTest = deployListenPort;

                    DEBUG_LOGGER.trace("deploy tool specifies listen port {}", portToUse);
                }
                else if (serverEnv.getConfiguredListenPort() <= 0)
                {
                    // use any open port, manages configured 0 or missing listen port definition
                    portToUse = getUnusedPort();
                    portToTest = -1;

                    DEBUG_LOGGER.trace("no deploy tool listen port, configuration specifies any unused listen port, choosing {}",
                        portToUse);
                }
                else
                {
                    // use the specific port in the server configuration
                    portToUse = serverEnv.getConfiguredListenPort();
                    portToTest = serverEnv.getConfiguredListenPort();

                    DEBUG_LOGGER.trace("no deploy tool listen port, configuration specifies port {}",
                        portToUse);
                }

                // listen port explicitly stated, verify it is available or we can't service flows

                if (portToTest != -1 && !isPortAvailable(portToTest))
                {
                    // This is wrapped again by the outer catch into SB_SERVER_RUNNER_INIT_FAILED,
                    // with this exception as the cause.
                    throw new TCSRuntimeException(MessageFormat.format(
                        EngineMessageBundle.SB_SERVER_RUNNER_PORT_NOT_AVAILABLE, portToTest));
                }

                // Availability is checked only here. The test socket is closed at once, so another
                // process can still take the port before the server binds it.
                listenPort = portToUse;

                // create server object in tandem with the environment, but don't start it;
                // count down the latches when the listen port is set up and when the server closes
                sbServer = new StreamBaseServer(serverEnv.getRuntimeEnv(),
                    null,
                    "",
                    portToUse,
                    false,
                    new NetServer.StateChangeListener()
                    {
                        // The first listener callback releases start(), which otherwise waits
                        // until the server run ends.
                        public void socketIsSetUp(NetServer permServer)
                        {
                            DEBUG_LOGGER.debug("server listener is set up, counting down");
                            startupLatch.countDown();
                        }

                        public void serverIsClosed(NetServer permServer)
                        {
                            DEBUG_LOGGER.debug("server listener is closed, counting down");
                            // Only this callback releases shutdownLatch, and cleanup() blocks on
                            // it after asking the server to shut down.
                            shutdownLatch.countDown();
                        }
                    },
                    null,
                    false
                );
            }
            catch (StreamBaseException | TCSRuntimeException e)
            {
                // The environment is shut down before the exception is rethrown. The outer catch
                // turns every setup exception into one TCSRuntimeException.
                serverEnv.cleanup();
                throw e;
            }
        }
        catch (StreamBaseException | TCSRuntimeException | IOException | ValidationException e)
        {
            throw new TCSRuntimeException(EngineMessageBundle.SB_SERVER_RUNNER_INIT_FAILED, e);
        }
    }

    /*
     * Return a port that is not curently in use and available for TCP connections.
     *
     * @throws TCSRuntimeException a port was not found above the default
     */
    private int getUnusedPort() throws TCSRuntimeException
    {
        // try to find a port in random
        
        DEBUG_LOGGER.trace("finding random unused port at or above {}", TCS_START_PORT);

        // This makes 64511 random draws (65536 - 1025) over ports 1025 to 65535. The upper bound
        // is exclusive, and draws can repeat, so some ports may never be tried before giving up.
        for (int i = TCS_START_PORT; i < 65536; i++)
        {
            int candidate = ThreadLocalRandom.current().nextInt(TCS_START_PORT, 65536);

            if (isPortAvailable(candidate))
            {
                return candidate;
            }
        }

        throw new TCSRuntimeException(MessageFormat.format(
            EngineMessageBundle.SB_SERVER_RUNNER_PORT_UNUSED_NOT_AVAILABLE, TCS_START_PORT));
    }

    /*
     * Return true if the given port is available.
     *
     * Not 100% reliable against collisions, but good enough.
     *
     * @param port port to check
     * @return true if available, false not
     */
    private boolean isPortAvailable(int port)
    {
        try
        {
            // Binding succeeds only if no other socket currently holds the port. The answer can be
            // stale by the time the server binds.
            try (ServerSocket socket = new ServerSocket(port))
            {
                // attempt to listen on the port, see if successful and close immediately
                socket.close();
            }

            return true;
        }
        catch (IOException ignore)
        {
            return false;
        }
    }

    /**
     * Starts the StreamBase server and waits for the listen port to be set up, or for
     * a startup failure.
     */
    void start() throws TCSRuntimeException
    {
        // Repeated calls are no-ops once startup has succeeded. A failed or interrupted start
        // leaves started false, so start may be called again.
        if (started)
        {
            DEBUG_LOGGER.debug("ignoring attempt to run StreamBase server that is already running");
            return;
        }

        DEBUG_LOGGER.debug("running StreamBase server");

        // start the StreamBase server thread
        serverEnv.getRuntimeEnv().getExecutorService().submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Only return code 1 counts as a failure. Any other return still releases the
                    // latch through the finally block.
                    if (sbServer.runServer() == SB_SERVER_FAIL_CODE)
                    {
                        DEBUG_LOGGER.debug("server run returned failure code {}, generating exception",
                            SB_SERVER_FAIL_CODE);
                        startupException = new StreamBaseException("server startup failed");
                    }
                }
                catch (Throwable t)
                {
                    // Any throwable from the server run is kept for start() to rethrow as the
                    // cause of its exception.
                    startupException = t;
                }
                finally
                {
                    DEBUG_LOGGER.debug("server run terminated, counting down");
                    // The finally block guarantees the latch is released even when the socket is
                    // never set up, so start() cannot block forever on a failed run. The latch has
                    // a count of one, so a second countDown after socketIsSetUp has no effect.
                    startupLatch.countDown();
                }
            }
        });

        // wait for the set up of the listen socket or server fail exception
        DEBUG_LOGGER.debug("latch blocking on startup fail or listen port set up");

        try
        {
            startupLatch.await();
        }
        catch (InterruptedException e)
        {
            DEBUG_LOGGER.debug("latch interrupt during server start, returning");
            // Returns without an exception and with started still false, so runFlow refuses to run
            // and cleanup() takes the not-started branch. The interrupt is kept on the thread.
            Thread.currentThread().interrupt();
            return;
        }

        // A failure is seen here only if it was recorded before the latch released. If
        // socketIsSetUp released it first, a later run failure is not reported by start().
        if (startupException != null)
        {
            DEBUG_LOGGER.debug("StreamBase server startup failed: {}",
                startupException.getLocalizedMessage());

            // try to clean up
            DEBUG_LOGGER.debug("StreamBase server cleaning up");

            // The container manager is shut down before the server, in the same order cleanup()
            // uses.
            sbServer.getContainerManager().shutdown(true);

            try
            {
                sbServer.shutdownServer(null, 0);
            }
            catch (StreamBaseException e)
            {
                DEBUG_LOGGER.debug("StreamBase server cleanup shutdown failed: {}",
                    e.getLocalizedMessage());
            }

            throw new TCSRuntimeException(EngineMessageBundle.SB_SERVER_RUNNER_START_FAILED,
                startupException);
        }

        // install the DTM notifiers when running in the transactional environment,
        // inside a transaction

        if (transactionalRuntimePresent)
        {
            // Notifier installation must run inside a transaction. It joins the caller's
            // transaction if one is active and otherwise runs its own.
            if (Transaction.isActive())
            {
                NotifierManager.installNotifiers(sbServer);
            }
            else
            {
                new Transaction()
                {
                    protected void run() throws Rollback
                    {
                        NotifierManager.installNotifiers(sbServer);
                    }
                }.execute();
            }
        }

        // This is set only after the socket is up and the notifiers are installed, and runFlow
        // depends on it.
        started = true;

        DEBUG_LOGGER.debug("StreamBase server startup complete, ready to run flows");
    }

    /**
     * Start the container for the given flow.
     *
     * @param flowModule flow under test
     * @throws TCSRuntimeException run error
     */
    void runFlow(FlowModule flowModule) throws TCSRuntimeException
    {
        assert flowModule != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flowModule");

        if (!started)
        {
            throw new TCSRuntimeException(EngineMessageBundle.SB_SERVER_RUNNER_NOT_STARTED);
        }

        // Only one flow runs at a time because every flow uses the same container name. A second
        // flow needs stopFlow() first.
        if (currentRunningFlow != null)
        {
            throw new TCSRuntimeException(
                MessageFormat.format(EngineMessageBundle.FLOW_ENGINE_ALREADY_RUNNING_FLOW,
                    currentRunningFlow.getFlowConfig().getIdentification().getUniqueID(),
                    flowModule.getFlowConfig().getIdentification().getUniqueID()));
        }

        DEBUG_LOGGER.debug("running {}", flowModule);

        // generate the container for this flow
        try
        {
            SBARGenerator sbarGen = new SBARGenerator(
                serverEnv.getRuntimeEnv(),
                serverEnv.getRuntimeEnv().getModuleResolver(),
                new Params(),
                new Params(),
                1);

            // This is null when the module stopped on validation problems.
            EventFlowApplication eventFlowApp = flowModule.getEventFlowApplication();

            // generate the application code for the flow
            AppGenResults res = sbarGen.generate(eventFlowApp,
                SBARGenerator.createClassName(TCS_FLOW_CONTAINER_NAME, eventFlowApp), 
                16);

            // create the SBAR from the generated results
            SBARGenerator.SBAR sbar = sbarGen.create(flowModule.getModuleName(),
                res,
                null,
                ProgressMonitorWithWarnings.nullMonitor()
            );
            
            // Create a container descriptor that points to our created SBAR and suppress
            // file path related errors.

            ContainerDescriptor flowContainerDesc =
                new SBARContainerDescriptor(TCS_FLOW_CONTAINER_NAME,
                    sbar,
                    Location.NOWHERE,
                    flowModule.getModuleName());

            flowContainerDesc.setSuspendOnStartup(false);
            flowContainerDesc.setEnqueueStatus(Container.StreamStatus.ENABLED);
            flowContainerDesc.setDequeueStatus(Container.StreamStatus.ENABLED);

            flowContainerDesc.addSuppressedError(ErrorKind.INVALID_DIRECTORY_PATH);
            flowContainerDesc.addSuppressedError(ErrorKind.INVALID_FILE_NAME);
            flowContainerDesc.addSuppressedError(ErrorKind.INVALID_FILE_SUFFIX);

            // start the container
            sbServer.getNode().addContainer(flowContainerDesc, null, null);

            // This is recorded only after the container was added, so a failed run leaves no
            // current flow and runFlow may be tried again.
            currentRunningFlow = flowModule;
        }
        catch (StreamBaseException e)
        {
            throw new TCSRuntimeException(MessageFormat.format(EngineMessageBundle.SB_SERVER_RUNNER_RUN_FAILED,
                flowModule.getFlowConfig().getIdentification().getUniqueID()), e);
        }

        DEBUG_LOGGER.debug("container for {} has been started", flowModule);
    }

    /**
     * Stop the container for the current flow.
     */
    void stopFlow()
    {
        // only remove the container if it is running

        if (currentRunningFlow != null)
        {
            DEBUG_LOGGER.debug("stopping {}", currentRunningFlow);

            try
            {
                // The container is removed by its fixed name, which matches the one added in
                // runFlow.
                sbServer.getNode().removeContainer(TCS_FLOW_CONTAINER_NAME);
            }
            catch (StreamBaseException e)
            {
                throw new InternalErrorException(e);
            }

            DEBUG_LOGGER.debug("container for {} has been stopped", currentRunningFlow);

            // Cleared only after a successful removal, so a failure here leaves the flow recorded
            // as running.
            currentRunningFlow = null;
        }
    }

    /**
     * Get the internal StreamBase server object.
     *
     * @return StreamBase server object
     */
    StreamBaseServer getSBServer()
    {
        return sbServer;
    }

    /**
     * Return the StreamBase server listen port.
     * @return server listen port
     */
    int getListenPort()
    {
        return listenPort;
    }

    /**
     * Return the server environment.
     * @return environment
     */
    SBServerEnvironment getServerEnvironment()
    {
        return serverEnv;
    }

    /**
     * Perform code necessary to shut down the server and clean up after run.
     */
    void cleanup()
    {
        if (started)
        {
            DEBUG_LOGGER.debug("stopping StreamBase server");

            // Notifiers are removed before the server shuts down, inside a transaction, mirroring
            // their installation in start().
            if (transactionalRuntimePresent)
            {
                if (Transaction.isActive())
                {
                    NotifierManager.removeNotifiers();
                }
                else
                {
                    new Transaction()
                    {
                        protected void run() throws Rollback
                        {
                            NotifierManager.removeNotifiers();
                        }
                    }.execute();
                }
            }

            // ensure the listen thread has had time to start

            try
            {
                startupLatch.await();
            }
            catch (InterruptedException e)
            {
                DEBUG_LOGGER.debug("server startup latch interrupt during server stop, returning");
            }

            // ensure the container thread pool is shut down first

            DEBUG_LOGGER.debug("stopping StreamBase server container manager");
            sbServer.getContainerManager().shutdown(true);

            // ask StreamBase server to shutdown

            try
            {
                DEBUG_LOGGER.debug("stopping StreamBase server");
                sbServer.shutdownServer(null, 0);
            }
            catch (StreamBaseException e)
            {
                DEBUG_LOGGER.debug("StreamBase server shutdown failed: {}", e.getLocalizedMessage());
            }

            // wait for the server listener to report that it is closed

            try
            {
                // Blocks until the serverIsClosed callback runs.
                shutdownLatch.await();
            }
            catch (InterruptedException e)
            {
                DEBUG_LOGGER.debug("latch interrupt during server stop, ignoring");
            }

            // After this the runner reports not started, so runFlow refuses and a further
            // cleanup() takes the other branch.
            started = false;
            DEBUG_LOGGER.debug("StreamBase server stop complete");
        }
        else
        {
            DEBUG_LOGGER.debug("StreamBase server is already stopped, stopping container manager and StreamBase node only");

            // if container manager started, we can get to here without the server having started.
            // ensure the container thread pool is shut down.

            sbServer.getContainerManager().shutdown(true);

            try
            {
                // The server was never started, so only the node is shut down instead of calling
                // shutdownServer.
                sbServer.getNode().shutdown(null);
            }
            catch (StreamBaseException e)
            {
                DEBUG_LOGGER.debug("StreamBase server node shutdown failed: {}", e.getLocalizedMessage());
            }
        }

        // The environment is shut down last in both branches, after the server or node it backs.
        serverEnv.cleanup();
    }
}
