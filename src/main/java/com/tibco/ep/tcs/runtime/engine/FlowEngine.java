package com.tibco.ep.tcs.runtime.engine;

import com.kabira.platform.NativeRuntime;
import com.tibco.ep.dtm.logging.LoggingCategories;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.TCSRuntimeException;
import com.tibco.ep.tcs.runtime.block.IRManager;
import com.tibco.ep.tcs.runtime.config.FlowConfig;
import com.tibco.ep.tcs.runtime.config.IFlow;
import com.typesafe.config.Config;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the TCS runtime engine, which abstracts the StreamBase runtime and provides methods for running
 * and managing TCS flows.
 * <p>
 * <b>Lifecycle and Threading</b>
 * <ul>
 * <li>Currently only supports a singleton instance.</li>
 * <li>Calling {@code init()} on an already initialized flow engine has no effect.</li>
 * </ul>
 * </p>
 * <p>
 * <b>Flow Configuration</b>
 * <ul>
 * <li>The flow engine may be given the flow by any of the following
 *     <ul>
 *     <li>An {@code IFlow} object.</li>
 *     <li>A Lightbend {@code Config} of HOCON config data.</li>
 *     <li>A {@code FlowConfig} that is directly usable in the runtime engine.</li>
 *     </ul>
 * </ul>
 * </p>
 * <p>
 * <b>TCS flow lifecycle</b>
 * <ul>
 * <li>A flow is initialized and started in one step with a call to one of the {@code runFlow()} calls.</li>
 * <li>A flow may be stopped utilizing {@code stopCurrentFlow()}.</li>
 * <li>{@code replaceCurrentFlow()} is used to stop any current flow and runs a new flow.</li>
 * <li>TCS Flows are ended with {@code shutdown()}, which returns the engine to its pre-{@code init()} state.</li>
 * </ul>
 * </p>
 */
public final class FlowEngine {

	/**
	 * Possible states of the flow engine
	 */
	public static enum EngineState {
		/** The flow engine has not been initialized, or is in shutdown */
		NEW,
		/** A flow is running */
		RUNNING,
		/** The flow engine is initialized and no flow is running */
		IDLE	
	}
	
	// Singleton instance of the flow engine.
    private static FlowEngine INSTANCE = new FlowEngine();

	/**
	 * Returns the global singleton instance of the TCS runtime engine.
	 * 
	 * @return the TCS flow engine
	 */
	public static FlowEngine getInstance() {
		// The instance is created when the class is initialized, so this never returns null.
		return INSTANCE;
	}

	/** 
	 * Indicates the current state of the flow engine */
    private EngineState engineState = EngineState.NEW;
    
    /** The flow factory that creates flow modules from flow configurations */
    private FlowFactory flowFactory;
    
    /** The singleton instance of the runner for the StreamBase server */
    private SBServerRunner serverRunner;
    
    /** The current running flow */
    private FlowModule currentRunningFlow;
    
	/** If true, skips use of StreamBase artifacts that aren't available in whitebox testing environment */
    private boolean whiteboxSimulationTesting;

	/** If whiteboxSimulationTesting is true, holds the current flow ID */
	private String whiteboxSimulationFlowID;

	/** Latch used to await shutdown */
	private final CountDownLatch shutdownWaiter = new CountDownLatch(1);

	/** True if the transactional runtime is present, false if we're running in a whitebox mode */
	private final boolean transactionalRuntimePresent = System.getProperty("com.kabira.platform.engine.name") != null;

	private static final Logger LIFECYCLE_LOGGER = LoggerFactory.getLogger(LoggingCategories.DTM.Lifecycle.toString());
    
	/**
	 * Prevent direct construction; client must do "FlowEngine.getInstance()"
	 * for now.
	 */
	FlowEngine() {
		// NO OP
	}
	
	//
	// Engine life cycle
	//

	/**
	 * Initializes the engine.
	 * <p>
	 * This MUST be called before any other operations; otherwise, an exception will be
	 * thrown.
	 * </p>
	 * 
	 * @param engineName
	 * 				the name to give the deployed TCS runtime engine
	 * @param deployListenPort
	 * 				the port on which deployment messages will be received
	 * @param classLoader
	 * 				the class loader to use for locating blocks
	 * @param outputDirectory
	 * 				a directory in which work files may be created
	 * @throws TCSRuntimeException 
	 * 				for any problems encountered in the final step of engine initialization
	 */
	public void init(String engineName, int deployListenPort, ClassLoader classLoader, Path outputDirectory) throws TCSRuntimeException {
		// These checks run only when assertions are enabled.
		assert engineName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "engineName"); //$NON-NLS-1$
		assert classLoader != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "classLoader"); //$NON-NLS-1$
		assert outputDirectory != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "outputDirectory"); //$NON-NLS-1$

		// Already initialized; nothing to do
		//
		if (engineState != EngineState.NEW) {
			// A repeat call returns here and ignores its arguments, including a different port or
			// class loader.
			return;
		}

		LIFECYCLE_LOGGER.info(EngineMessageBundle.FLOW_ENGINE_IS_INITIALIZING);
		// Init reads this flag to decide whether to create serverRunner and flowFactory. In
		// whitebox mode both stay null, and later code guards each use with the same flag.
		if (!whiteboxSimulationTesting) {
			// The server starts before the factory is built, because the factory type-checks flows
			// against the server's environment.
			serverRunner = new SBServerRunner(engineName, outputDirectory, deployListenPort);
			serverRunner.start();
			flowFactory = new FlowFactory(serverRunner.getServerEnvironment(), classLoader);

			FlowValidationProblemList problems = new FlowValidationProblemList();
			flowFactory.init(problems);
			// This throws before the state changes, so the engine remains NEW.
			if (problems.getErrorCount() > 0) {
				// Includes validation problems with blocks; stop the server and throw it
				//
				serverRunner.cleanup();
				throw new TCSRuntimeException(problems.toException());
			}
		}
		LIFECYCLE_LOGGER.info(EngineMessageBundle.FLOW_ENGINE_IS_IDLE);
		// IDLE is set last, and only after every earlier step has succeeded.
		engineState = EngineState.IDLE;
	}

	/**
	 * Blocks the calling thread until a call to shutdown.
	 */
	public void awaitShutdown() {
		try {
			// The latch has a count of 1 and is never recreated, so once shutdown has run this
			// returns at once. An interrupt also ends the wait; it is kept on the thread and the
			// shut-down message is not logged.
			shutdownWaiter.await();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return;
		}
		LIFECYCLE_LOGGER.info(EngineMessageBundle.FLOW_ENGINE_IS_SHUT_DOWN);
	}
	
	/**
	 * Shuts down the engine.
	 * <p>
	 * This includes stopping the current flow, if any, and returning the engine to an uninitialized state.
	 * Once this is called, {@code init()} must be called again before running any further flows.
	 * </p>
	 */
	public void shutdown() {
		// This must run while the state is not yet NEW, because stopCurrentFlow does nothing in
		// the NEW state.
		stopCurrentFlow();

		if (serverRunner != null) {
			serverRunner.cleanup();
		}

		IRManager.clearAllRegisteredManagers();

		LIFECYCLE_LOGGER.info(EngineMessageBundle.FLOW_ENGINE_IS_SHUTTING_DOWN);
		engineState = EngineState.NEW;
		// The latch is counted down last, so awaitShutdown wakes only after the engine is back to
		// NEW.
		shutdownWaiter.countDown();
	}

	/**
	 * @return {@code true} if there is no current flow or a current flow is stopped
	 */
	public boolean isIdle() {
		// An engine in the NEW or RUNNING state reports false.
		return engineState == EngineState.IDLE;
	}
	
	/**
	 * Ensures that the engine is initialized and idle
	 * 
	 * @param newFlowID the new flow
	 * @throws TCSRuntimeException if a flow is already running or the engine is not initialized
	 */
	private void checkIdle(String newFlowID) throws TCSRuntimeException {
		checkInitialized();
		if (engineState == EngineState.RUNNING) {
			// The message is formatted with the running flow's ID and the rejected flow's ID.
			throw new TCSRuntimeException(MessageFormat.format(EngineMessageBundle.FLOW_ENGINE_ALREADY_RUNNING_FLOW, getCurrentFlowID(), newFlowID));
		}
	}
	
	/**
	 * @return {@code true} if the engine has been initialized
	 */
	public boolean isInitialized() {
		return engineState != EngineState.NEW;
	}

	/**
	 * Ensures that the engine is initialized
	 * 
	 * @throws TCSRuntimeException if the engine is not initialized
	 */
	private void checkInitialized() throws TCSRuntimeException {
		if (!isInitialized()) {
			throw new TCSRuntimeException(EngineMessageBundle.FLOW_ENGINE_NOT_INITIALIZED);
		}
	}

	/**
	 * Validates a flow, using all blocks installed in the engine.
	 * <p>
	 * This is an alternative to {@link #runFlow(IFlow)} for use during design. Blocks may
	 * be added between invocations to test the flow against a varying set of blocks.
	 * </p>
	 * 
	 * @param flowConfig an {@code IFlow} representation of a flow
	 * @return any problems detected within the flow
	 * @throws TCSRuntimeException
	 * 				if the engine is not initialized
	 */
	public FlowValidationProblemList validateFlow(IFlow flowConfig) throws TCSRuntimeException {
		assert flowConfig != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flowConfig"); 
		
		// Holding the monitor keeps validation from overlapping a run or a replace.
		synchronized(this) {
			checkInitialized();

			FlowValidationProblemList result = new FlowValidationProblemList();

			// In whitebox mode nothing is validated and the returned list is empty.
			if (!whiteboxSimulationTesting) {
				// The built module is discarded; only the problems are kept.
				flowFactory.createFlowModuleFromIFlow(flowConfig, result);
			}

			return result;
		}
	}

	/**
	 * Validates a flow, using all blocks installed in the engine.
	 * <p>
	 * This is an alternative to {@link #runFlow(Config)} for use during design. Blocks may
	 * be added between invocations to test the flow against a varying set of blocks.
	 * </p>
	 * 
	 * @param flowConfig a HOCON representation of a TCS flow
	 * @return any problems detected within the flow
	 * @throws TCSRuntimeException
	 * 				if the engine is not initialized
	 */
	public FlowValidationProblemList validateFlow(Config flowConfig) throws TCSRuntimeException {
		assert flowConfig != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flowConfig"); 
		
		synchronized(this) {
			checkInitialized();

			FlowValidationProblemList result = new FlowValidationProblemList();

			if (!whiteboxSimulationTesting) {
				flowFactory.createFlowModuleFromHOCON(flowConfig, result);
			}

			return result;
		}
	}

	/**
	 * Validates a flow, using all blocks installed in the engine.
	 * <p>
	 * This is an alternative to {@link #runFlow(FlowConfig)} for use during design. Blocks may
	 * be added between invocations to test the flow against a varying set of blocks.
	 * </p>
	 * 
	 * @param flowConfig a TCS representation of a flow
	 * @return any problems detected within the flow
	 * @throws TCSRuntimeException if the engine is not initialized
	 */
	public FlowValidationProblemList validateFlow(FlowConfig flowConfig) throws TCSRuntimeException {
		assert flowConfig != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flowConfig"); 
		
		synchronized(this) {
			checkInitialized();

			FlowValidationProblemList result = new FlowValidationProblemList();

			if (!whiteboxSimulationTesting) {
				flowFactory.createFlowModuleFromFlowConfig(flowConfig, result);
			}

			return result;
		}
	}
	
	/**
	 * Runs a flow, presented as an {@code IFlow}.
	 * <p>
	 * Note: this is equivalent to {@link #replaceCurrentFlow}, except it will not stop an
	 * existing flow. It will throw an exception if a flow is already running.
	 * </p>
	 * 
	 * @param incomingFlowConfig
	 * 				flow config to validate and prepare for running.
	 * @throws TCSRuntimeException
	 * 				if the engine is shut down or already running a flow, or if the supplied
	 * 				flow fails validation
	 */
	public void runFlow(IFlow incomingFlowConfig) throws TCSRuntimeException {
		assert incomingFlowConfig != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "incomingFlowConfig"); 

		// The ID comes from the argument alone, so it is read before locking. It names the flow in
		// the already-running error.
		String incomingFlowID = incomingFlowConfig.getIdentification().getUniqueID();
		synchronized(this) {
			// This is checked before anything is built, so an existing flow is left untouched.
			checkIdle(incomingFlowID);

			LIFECYCLE_LOGGER.info(MessageFormat.format(EngineMessageBundle.FLOW_ENGINE_IS_STARTING_FLOW, incomingFlowID));
			if (!whiteboxSimulationTesting) {
				FlowValidationProblemList problems = new FlowValidationProblemList();
				// Lifecycle events are recorded only when the transactional runtime is present.
				// Otherwise beginTime stays 0 and is never used.
				long beginTime = transactionalRuntimePresent
						? NativeRuntime.addLifeCycleBeginEvent(15, "") : 0;

				FlowModule module = flowFactory.createFlowModuleFromIFlow(incomingFlowConfig, problems);
				if (module == null) {
					// This throws before currentRunningFlow is assigned, so the engine stays IDLE.
					throw problems.toException();
				}
				currentRunningFlow = module;

				if (transactionalRuntimePresent) {
					NativeRuntime.addLifeCycleEndEvent(15, "", beginTime);
				}
			}
			else {
				whiteboxSimulationFlowID = incomingFlowID;
			}

			// Starts the prepared flow on the server and sets RUNNING.
			runFlow();
		}
	}

	/**
	 * Runs a flow, presented as a HOCON Config.
	 * <p>
	 * Note: this is equivalent to {@link #replaceCurrentFlow}, except it will not stop an
	 * existing flow. It will throw an exception if a flow is already running.
	 * </p>
	 * 
	 * @param incomingFlowConfig
	 * 				flow config to validate and prepare for running.
	 * @throws TCSRuntimeException 
	 * 				if the engine is shut down or already running a flow, or if the supplied
	 * 				flow fails validation
	 */
	public void runFlow(Config incomingFlowConfig) throws TCSRuntimeException {
		assert incomingFlowConfig != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "incomingFlowConfig"); 

		// The ID is taken from the raw HOCON before that config is validated.
		String incomingFlowID = FlowConfig.getIDFromConfig(incomingFlowConfig);
		synchronized(this) {
			checkIdle(incomingFlowID);

			LIFECYCLE_LOGGER.info(MessageFormat.format(EngineMessageBundle.FLOW_ENGINE_IS_STARTING_FLOW, incomingFlowID));
			if (!whiteboxSimulationTesting) {
				FlowValidationProblemList problems = new FlowValidationProblemList();
				long beginTime = transactionalRuntimePresent
						? NativeRuntime.addLifeCycleBeginEvent(15, "") : 0;

				FlowModule module = flowFactory.createFlowModuleFromHOCON(incomingFlowConfig, problems);
				if (module == null) {
					throw problems.toException();
				}
				currentRunningFlow = module;

				if (transactionalRuntimePresent) {
					NativeRuntime.addLifeCycleEndEvent(15, "", beginTime);
				}
			}
			else {
				whiteboxSimulationFlowID = incomingFlowID;
			}

			runFlow();
		}
	}

	/**
	 * Runs a flow, presented as a {@code FlowConfig}.
	 * <p>
	 * Note: this is equivalent to {@link #replaceCurrentFlow}, except it will not stop an
	 * existing flow. It will throw an exception if a flow is already running.
	 * </p>
	 * 
	 * @param incomingFlowConfig
	 * 				flow config to validate and prepare for running.
	 * @throws TCSRuntimeException
	 * 				if the engine is shut down or already running a flow, or if the supplied
	 * 				flow fails validation
	 */
	public void runFlow(FlowConfig incomingFlowConfig) throws TCSRuntimeException {
		assert incomingFlowConfig != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "incomingFlowConfig"); 

		String incomingFlowID = incomingFlowConfig.getIdentification().getUniqueID();
		synchronized(this) {
			checkIdle(incomingFlowID);

			LIFECYCLE_LOGGER.info(MessageFormat.format(EngineMessageBundle.FLOW_ENGINE_IS_STARTING_FLOW, incomingFlowID));
			if (!whiteboxSimulationTesting) {
				FlowValidationProblemList problems = new FlowValidationProblemList();
				long beginTime = transactionalRuntimePresent
						? NativeRuntime.addLifeCycleBeginEvent(15, "") : 0;

				FlowModule module = flowFactory.createFlowModuleFromFlowConfig(incomingFlowConfig, problems);
				if (module == null) {
					throw problems.toException();
				}
				currentRunningFlow = module;

				if (transactionalRuntimePresent) {
					NativeRuntime.addLifeCycleEndEvent(15, "", beginTime);
				}
			}
			else {
				whiteboxSimulationFlowID = incomingFlowID;
			}

			runFlow();
		}
	}
	
	/**
	 * Replaces the current flow with a new flow, presented as a {@code IFlow}.
	 * <p>
	 * This will first stop a running flow, if there is one, then start the new flow.
	 * </p>
	 * 
	 * @param incomingFlowConfig
	 * 				flow config to validate and prepare for running.
	 * @throws TCSRuntimeException
	 * 				if the engine is shut down, or if the supplied flow fails validation
	 */
	public void replaceCurrentFlow(IFlow incomingFlowConfig) throws TCSRuntimeException {
		assert incomingFlowConfig != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "incomingFlowConfig"); 

		String incomingFlowID = incomingFlowConfig.getIdentification().getUniqueID();
		synchronized(this) {
			// Unlike runFlow, this checks only initialization, so a running flow is allowed.
			checkInitialized();

			if (!whiteboxSimulationTesting) {
				FlowValidationProblemList problems = new FlowValidationProblemList();
				long beginTime = transactionalRuntimePresent
						? NativeRuntime.addLifeCycleBeginEvent(15, "") : 0;

				// The new module is built before the current flow is stopped. A flow that fails
				// validation therefore leaves the running flow in place.
				FlowModule module = flowFactory.createFlowModuleFromIFlow(incomingFlowConfig, problems);
				if (module == null) {
					throw problems.toException();
				}

				// Stops the old flow and sets IDLE; runFlow below sets RUNNING again.
				stopCurrentFlow();
				LIFECYCLE_LOGGER.info(MessageFormat.format(EngineMessageBundle.FLOW_ENGINE_IS_STARTING_FLOW, incomingFlowID));

				currentRunningFlow = module;

				if (transactionalRuntimePresent) {
					NativeRuntime.addLifeCycleEndEvent(15, "", beginTime);
				}
			}
			else {
				// In whitebox mode the previous ID is simply overwritten, and nothing is stopped.
				whiteboxSimulationFlowID = incomingFlowID;
			}

			runFlow();
		}
	}

	/**
	 * Replaces the current flow with a new flow, presented as a HOCON Config.
	 * <p>
	 * This will first stop a running flow, if there is one, then start the new flow.
	 * </p>
	 * 
	 * @param incomingFlowConfig
	 * 				flow config to validate and prepare for running.
	 * @throws TCSRuntimeException 
	 * 				if the engine is shut down, or if the supplied flow fails validation
	 */
	public void replaceCurrentFlow(Config incomingFlowConfig) throws TCSRuntimeException {
		assert incomingFlowConfig != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "incomingFlowConfig"); 

		String incomingFlowID = FlowConfig.getIDFromConfig(incomingFlowConfig);
		synchronized(this) {
			checkInitialized();

			if (!whiteboxSimulationTesting) {
				FlowValidationProblemList problems = new FlowValidationProblemList();
				long beginTime = transactionalRuntimePresent
						? NativeRuntime.addLifeCycleBeginEvent(15, "") : 0;

				// The order is the same as in the IFlow variant: build first, then stop.
				FlowModule module = flowFactory.createFlowModuleFromHOCON(incomingFlowConfig, problems);
				if (module == null) {
					throw problems.toException();
				}

				stopCurrentFlow();
				LIFECYCLE_LOGGER.info(MessageFormat.format(EngineMessageBundle.FLOW_ENGINE_IS_STARTING_FLOW, incomingFlowID));

				currentRunningFlow = module;

				if (transactionalRuntimePresent) {
					NativeRuntime.addLifeCycleEndEvent(15, "", beginTime);
				}
			}
			else {
				whiteboxSimulationFlowID = incomingFlowID;
			}

			runFlow();
		}
	}

	/**
	 * Replaces the current flow with a new flow, presented as a {@code FlowConfig}.
	 * <p>
	 * This will first stop a running flow, if there is one, then start the new flow.
	 * </p>
	 * 
	 * @param incomingFlowConfig
	 * 				flow config to validate and prepare for running.
	 * @throws TCSRuntimeException
	 * 				if the engine is shut down, or if the supplied flow fails validation
	 */
	public void replaceCurrentFlow(FlowConfig incomingFlowConfig) throws TCSRuntimeException {
		assert incomingFlowConfig != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "incomingFlowConfig"); 

		String incomingFlowID = incomingFlowConfig.getIdentification().getUniqueID();
		synchronized(this) {
			checkInitialized();

			if (!whiteboxSimulationTesting) {
				FlowValidationProblemList problems = new FlowValidationProblemList();
				long beginTime = transactionalRuntimePresent
						? NativeRuntime.addLifeCycleBeginEvent(15, "") : 0;

				// The order is the same as in the IFlow variant: build first, then stop.
				FlowModule module = flowFactory.createFlowModuleFromFlowConfig(incomingFlowConfig, problems);
				if (module == null) {
					throw problems.toException();
				}

				stopCurrentFlow();
				LIFECYCLE_LOGGER.info(MessageFormat.format(EngineMessageBundle.FLOW_ENGINE_IS_STARTING_FLOW, incomingFlowID));

				currentRunningFlow = module;

				if (transactionalRuntimePresent) {
					NativeRuntime.addLifeCycleEndEvent(15, "", beginTime);
				}
			}
			else {
				whiteboxSimulationFlowID = incomingFlowID;
			}

			runFlow();
		}
	}

	/**
	 * Makes the current flow running
	 * <p>
	 * This assumes that a flow has been prepared for running.
	 * </p>
	 * <p><b>Threading.</b>This method is not thread-safe; the caller must ensure
	 * that the calling thread holds the lock on the flow engine monitor.</p>
	 * 
	 * @throws TCSRuntimeException
	 * 				if the current flow cannot be run
	 */
	private void runFlow() throws TCSRuntimeException {
		if (!whiteboxSimulationTesting) {
			// This relies on the caller having set currentRunningFlow. The state becomes RUNNING
			// only if this call returns without throwing.
			serverRunner.runFlow(currentRunningFlow);
		}
		engineState = EngineState.RUNNING;

		// Logged after the state change, so it reads the ID of the flow just assigned.
		LIFECYCLE_LOGGER.info(MessageFormat.format(EngineMessageBundle.FLOW_ENGINE_IS_RUNNING_FLOW, getCurrentFlowID()));
	}

	/**
	 * Stops the current flow, if any, and returns the engine to the idle state.
	 * <p>
	 * Does nothing if the engine is not initialized.
	 * </p>
	 */
	public void stopCurrentFlow() {
		// This method takes no lock of its own. The replace methods call it while holding the
		// monitor, but shutdown does not. This check also covers shutdown before init and repeated
		// shutdowns.
		if (engineState == EngineState.NEW) {
			return;
		}

		if (!whiteboxSimulationTesting) {
			// With no current flow, only the state is reset to IDLE.
			if (currentRunningFlow != null) {
				// The ID is read before currentRunningFlow is cleared, because afterwards
				// getCurrentFlowID would return NONE_TOKEN.
				String flowID = getCurrentFlowID();

				LIFECYCLE_LOGGER.info(MessageFormat.format(EngineMessageBundle.FLOW_ENGINE_IS_STOPPING_FLOW, flowID));
				serverRunner.stopFlow();
				currentRunningFlow = null;
				LIFECYCLE_LOGGER.info(MessageFormat.format(EngineMessageBundle.FLOW_ENGINE_IS_IDLE, flowID));
			}
		}
		else {
			// Whitebox mode has no server flow to stop, so only the ID is reset.
			whiteboxSimulationFlowID = EngineMessageBundle.NONE_TOKEN;
		}

		engineState = EngineState.IDLE;
	}
	
	/**
	 * @return the current state of the engine
	 */
	public EngineState getEngineState() {
		return engineState;
	}

	/**
	 * Getter for the flow config of this if a flow is running. 
	 * 
	 * @return the flow config of this engine if a flow is running, <code>null</code> otherwise
	 */
	public FlowConfig getCurrentRunningFlowConfig() {
		// Null when no flow is current, and always null in whitebox mode, where currentRunningFlow
		// is never set.
		return currentRunningFlow == null ? null : currentRunningFlow.getFlowConfig();
	}

	/**
	 * @return the current running flow
	 */
	FlowModule getCurrentRunningFlow() {
		return currentRunningFlow;
	}

	/**
	 * @return the current running flow ID, which may be <code>EngineMessageBundle.NONE_TOKEN</code>
	 */
	public String getCurrentFlowID() {
		// In whitebox mode this returns the last ID set by a run or replace, NONE_TOKEN after a
		// stop, or null if no flow has run yet.
		if (whiteboxSimulationTesting) {
			return whiteboxSimulationFlowID;
		}

		if (getCurrentRunningFlowConfig() != null) {
			return getCurrentRunningFlowConfig().getIdentification().getUniqueID();
		}
		return EngineMessageBundle.NONE_TOKEN;
	}

	/**
	 * INTERNAL USE ONLY
	 * <p>
	 * If true, will not execute any TCS-specific code dependent on StreamBase artifacts.
	 * If false, will proceed with normal operation, making use of StreamBase artifacts.
	 * <p>
	 * Only used for whitebox unit testing.
	 * 
	 * @param enabled
	 * 				set to true to disable code that depends on StreamBase artifacts, false to enable
	 */
	public void setWhiteboxSimulationTesting(boolean enabled) {
		// Set this before init, since init decides from it whether to create serverRunner and
		// flowFactory.
		whiteboxSimulationTesting = enabled;
	}
}
