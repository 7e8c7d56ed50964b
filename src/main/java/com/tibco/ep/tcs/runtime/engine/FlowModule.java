package com.tibco.ep.tcs.runtime.engine;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.eventflow.EventFlowApplication;
import com.streambase.sb.ir.AppIr;
import com.streambase.sb.ir.TypeMetaDataIr;
import com.streambase.sb.runtime.AppParseContext;
import com.streambase.sb.runtime.ModuleParseContext;
import com.streambase.sb.util.Location;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.TypecheckUtils;
import com.tibco.ep.tcs.runtime.block.BlockManager;
import com.tibco.ep.tcs.runtime.block.IRManager;
import com.tibco.ep.tcs.runtime.config.FlowConfig;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flow representation suitable for compilation into a StreamBase module.
 * <p>
 * A module combines all block instances and edges defined by a flow configuration
 * managed object, plus all inlined blocks, into a flow graph that generates
 * StreamBase module IR, which is then typechecked.
 * <p>
 * Validation and typecheck failures are appended to the given problem collection.
 */
public class FlowModule
{
    /*
     * Debug only.
     */
    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(FlowFactory.class);

    /*
     * Managed object configuration except for inlined blocks.
     */
    private FlowConfig flowConfig;

    /*
     * EventFlow module name.
     */
    private String moduleName;

    /*
     * StreamBase internal representation of the flow.
     */
    private EventFlowApplication eventFlowApplication;

    /*
     * IRManager for the StreamBase internal representation of the flow.
     */
    private IRManager irMgr;

    /**
     * Create a new flow module from a top-level flow.
     *
     * @param flowConfig flow configuration
     * @param blockMgr block manager
     * @param typecheckCtx typecheck context
     * @param moduleName EventFlow module name
     * @param problems problem collection
     */
    FlowModule(FlowConfig flowConfig, BlockManager blockMgr, SBServerEnvironment typecheckCtx,
        String moduleName, FlowValidationProblemList problems)
    {
        assert flowConfig != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flowConfig");
        assert blockMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockMgr");
        assert typecheckCtx != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "typecheckCtx");
        assert moduleName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "moduleName");
        assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

        DEBUG_LOGGER.debug("creating new main flow module with flow ID {} and EventFlow module name {}",
            flowConfig.getIdentification().getUniqueID(), moduleName);
        // A top-level flow gets a fresh app parse context from the server environment and its own
        // module parse context. Nested flows reuse these through the parent's IR manager.
        init(flowConfig, blockMgr, moduleName, typecheckCtx.createAppParseContext(),
            new ModuleParseContext(6), problems);
    }

    /**
     * Create a new flow module representing a nested flow block instance.
     *
     * @param flowConfig managed object configuration, for a Flow configuration type
     * @param blockMgr block manager
     * @param moduleName EventFlow module name
     * @param parentIRManager parent flow's IR manager, to address nested flow blocks
     * @param problems problem collection to append to
     */
    public FlowModule(FlowConfig flowConfig, BlockManager blockMgr, String moduleName,
        IRManager parentIRManager, FlowValidationProblemList problems)
    {
        assert flowConfig != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flowConfig");
        assert blockMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockMgr");
        assert moduleName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "moduleName");
        assert parentIRManager != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "parentIRManager");
        assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

        DEBUG_LOGGER.debug("creating new child flow module with flow ID {} and EventFlow module name {}",
            flowConfig.getIdentification().getUniqueID(), moduleName);
        // A nested flow parses in its parent's app and module parse contexts rather than creating
        // its own, so it resolves against the same environment as the top-level flow.
        init(flowConfig, blockMgr, moduleName,
            parentIRManager.getModule().getAppParseContext(),
            parentIRManager.getModule().getModuleParseContext(),
            problems);
    }

    /**
     * Initialize the module.
     *
     * @param flowConfig flow configuration
     * @param blockMgr block manager
     * @param moduleName EventFlow module name
     * @param appParseCtx App parse context
     * @param moduleParseCtx Module parse context
     * @param problems problem collection
     */
    private void init(FlowConfig flowConfig, BlockManager blockMgr, String moduleName,
        AppParseContext appParseCtx, ModuleParseContext moduleParseCtx,
        FlowValidationProblemList problems)
    {
        final String flowID = flowConfig.getIdentification().getUniqueID();
        final int startErrorCount = problems.getErrorCount();

        // save configuration
        this.flowConfig = flowConfig;
        this.moduleName = moduleName;

        // construct block manager for inlined blocks
        final BlockManager childBlockMgr = new BlockManager(blockMgr);

        // construct block instance manager
        final BlockInstanceManager blockInstanceMgr =
            new BlockInstanceManager(childBlockMgr, flowConfig);

        // validate inline block types
        DEBUG_LOGGER.trace("validating inline block types");
        // Each stage stops when it has added an error to the problem list.
        childBlockMgr.validate(problems);

        if (problems.getErrorCount() > startErrorCount)
        {
            // After any early return, eventFlowApplication and irMgr stay null, so both getters
            // return null for a flow with validation errors.
            return;
        }

        // validate block instances and flow edges
        DEBUG_LOGGER.trace("validating block instances and flow edges");
        // Block instances and edges are checked only after the inline block types have passed
        // validation.
        blockInstanceMgr.validate(problems);

        if (problems.getErrorCount() > startErrorCount)
        {
            return;
        }

        // construct IR
        AppIr app = new AppIr(Location.NOWHERE);
        // The module name is set as the fully qualified name before the IR is wrapped in an
        // application, and both constructions below see it.
        app.typeMetaData().fullyQualifiedName().set(moduleName);
        app.typeMetaData().type().set(TypeMetaDataIr.Type.MODULE);
        EventFlowApplication untypecheckedModule;
        try
        {
            // This first application is built while the app IR is still empty and is handed to the
            // IR manager. A failure here is an internal error, not a flow problem.
            untypecheckedModule =
                new EventFlowApplication(app, null, appParseCtx, moduleParseCtx, false, null);
        }
        catch (StreamBaseException e)
        {
            throw new InternalErrorException(e);
        }
        irMgr = new IRManager(app, untypecheckedModule);
        // The manager is registered under the flow ID before the graphs are built, so it stays
        // registered even if graph construction or typecheck later reports errors.
        IRManager.registerManager(flowID, irMgr);

        // construct IR instance sub-graphs of block instances and edges
        DEBUG_LOGGER.trace("converting flow graph into app IR");
        // Block instances add their sub-graphs into the shared app IR through irMgr, so the IR is
        // complete only after this call.
        blockInstanceMgr.createGraphs(irMgr, problems);

        if (problems.getErrorCount() > startErrorCount)
        {
            return;
        }

        // construct the typechecked EventFlowApplication from the app IR
        // and persist in this instance
        DEBUG_LOGGER.trace("typechecking flow graph");
        try
        {
            // This second construction runs over the same app IR, now populated with the graph,
            // and produces the typechecked application kept by this module.
            eventFlowApplication =
                new EventFlowApplication(app, null, appParseCtx, moduleParseCtx, false, null);

            // generate typecheck errors and warnings into problem collections
            TypecheckUtils.addTypecheckWarnings(FlowValidationProblem.ProblemType.FlowGenerateError,
                FlowValidationProblem.EntityType.Flow, flowID, eventFlowApplication.getErrors(), problems);
            // The same getErrors() result is passed to both helpers, one adding its warnings and
            // the other its errors.
            TypecheckUtils.addTypecheckErrors(FlowValidationProblem.ProblemType.FlowGenerateError,
                FlowValidationProblem.EntityType.Flow, flowID, eventFlowApplication.getErrors(), problems);
        }
        catch (StreamBaseException e)
        {
            // On a parse failure the exception and its stack trace become an error problem, and
            // eventFlowApplication stays null.
            problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error,
                FlowValidationProblem.ProblemType.FlowGenerateError, FlowValidationProblem.EntityType.Flow, flowID,
                null, LoggingHelpers.throwableToString(e, true, null)));
        }

        DEBUG_LOGGER.debug("flow module created");
    }

    /**
     * Return the EventFlow module name.
     *
     * @return module name
     */
    public String getModuleName()
    {
        return moduleName;
    }

    /**
     * Return the flow configuration.
     *
     * @return flow configuration
     */
    public FlowConfig getFlowConfig()
    {
        return flowConfig;
    }

    /**
     * Return the EventFlow application representing this module.
     *
     * @return EventFlow application, or null if not created
     */
    public EventFlowApplication getEventFlowApplication()
    {
        return eventFlowApplication;
    }

    /**
     * Return the IR manager for this flow module.
     *
     * @return IR manager
     */
    IRManager getIRManager()
    {
        return irMgr;
    }

    @Override
    public String toString()
    {
        // Used in debug messages such as "running {}". Assumes flowConfig was set, which every
        // constructor does through init.
        return String.format("flow module for %s", flowConfig.getIdentification().getUniqueID());
    }
}
