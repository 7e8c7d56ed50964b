package com.tibco.ep.tcs.runtime.engine;

import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.block.BlockManager;
import com.tibco.ep.tcs.runtime.config.FlowConfig;
import com.tibco.ep.tcs.runtime.config.IFlow;
import com.typesafe.config.Config;

import java.text.MessageFormat;

/**
 * Factory for flow modules.
 */
public final class FlowFactory {
	
	/**
	 * Every module this factory creates gets this same name.
	 */
	private static final String TCS_FLOW_MODULE_NAME = "com.tibco.ep.tcs.runtime.flow.generated.TCSFlowModule";
	
	/**
	 * Every module this factory creates shares this environment for type checking.
	 */
	private final SBServerEnvironment typecheckCtx;

	private final BlockManager blockMgr;
 
	/**
	 * Constructs a flow factory that will use the current thread's context class loader.
	 * 
	 * @param typecheckCtx the StreamBase server env in which deployment will be type-checked
	 */
	public FlowFactory(SBServerEnvironment typecheckCtx) {
		this(typecheckCtx, Thread.currentThread().getContextClassLoader());
	}

	/**
	 * Constructs a flow factory
	 * 
	 * @param typecheckCtx the StreamBase server env in which deployment will be type-checked
	 * @param classLoader the class loader to use for locating blocks
	 */
	public FlowFactory(SBServerEnvironment typecheckCtx, ClassLoader classLoader) {
		assert typecheckCtx != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "typecheckCtx"); //$NON-NLS-1$
		assert classLoader != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "classLoader"); //$NON-NLS-1$
	
		this.typecheckCtx = typecheckCtx;
		// There is one block manager per factory, built from the given class loader and reused for
		// every flow.
		blockMgr = new BlockManager(classLoader);
	}

	//
	// Public methods
	//
	
	/**
	 * Prepares the block manager for flow deployment
	 * 
	 * @param problems a problem list, which is checked for errors after calling
	 */
	public void init(FlowValidationProblemList problems) {
		// Install builtins, and any from the standard location
		//
		blockMgr.addBuiltins(problems);
		// This runs even if the builtins reported errors, so problems from both steps are
		// collected in one pass.
		blockMgr.addAllFromStandardLocation(problems);
		
		// Validation is skipped when loading has already failed, so the caller sees only the
		// loading errors.
		if (problems.getErrorCount() == 0) {
			blockMgr.validate(problems);
		}
	}

	/**
	 * Creates a flow module using the flow configuration part of an {@link IFlow};
	 * 
	 * @param flowSource a flow source document
	 * @param problems a list for any detected problems
	 * @return the factory flow, or <code>null</code> in case of problems
	 */
	public FlowModule createFlowModuleFromIFlow(IFlow flowSource, FlowValidationProblemList problems) {
		assert flowSource != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flowSource");
		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

		// The IFlow is wrapped in a FlowConfig and then follows the same path as a FlowConfig
		// input.
		return createFlowModuleFromFlowConfig(new FlowConfig(flowSource), problems);
	}
	
	/**
	 * Creates a flow module using a HOCON config
	 * 
	 * @param hoconConfig a HOCON flow
	 * @param problems a list for any detected problems
	 * @return the factory flow, or <code>null</code> in case of problems
	 */
	public FlowModule createFlowModuleFromHOCON(Config hoconConfig, FlowValidationProblemList problems) {
		assert hoconConfig != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "hoconConfig");
		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");
		
		// Parsing checks the HOCON against the block manager's schema validator and reports into
		// problems.
		FlowConfig flowConfig = new FlowConfig(hoconConfig, problems, blockMgr.getSchemaValidator());
		// getErrorCount counts every error in the list, including ones present before the call. A
		// list that already holds errors therefore makes this return null.
		if (problems.getErrorCount() > 0) {
			return null;
		}
		
		return createFlowModuleFromFlowConfig(flowConfig, problems);
	}
	
	/**
	 * Creates a flow module using a flow config object
	 * 
	 * @param flowConfig a flow config object
	 * @param problems a list for any detected problems
	 * @return the factory flow, or <code>null</code> in case of problems
	 */
	public FlowModule createFlowModuleFromFlowConfig(FlowConfig flowConfig, FlowValidationProblemList problems) {
		assert flowConfig != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flow");
		assert flowConfig.getIdentification() != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flow.identification");
		assert flowConfig.getIdentification().getUniqueID() != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flow.identification.uniqueID");
		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");
		
		// Problems are collected during construction, and the module is dropped if any error is
		// recorded.
		FlowModule flowModule = new FlowModule(flowConfig, blockMgr, typecheckCtx, TCS_FLOW_MODULE_NAME, problems);
		if (problems.getErrorCount() > 0) {
			return null;
		}

		return flowModule;
	}
}
