package com.tibco.ep.tcs.runtime.engine;

import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblem.ProblemType;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.block.BlockManager;
import com.tibco.ep.tcs.runtime.block.IRManager;
import com.tibco.ep.tcs.runtime.config.BlockInstanceConfig;
import com.tibco.ep.tcs.runtime.config.EdgeConfig;
import com.tibco.ep.tcs.runtime.config.ErrorInputBlockMetaDataConfig;
import com.tibco.ep.tcs.runtime.config.ExportedEndpointsConfig;
import com.tibco.ep.tcs.runtime.config.FlowConfig;
import com.tibco.ep.tcs.runtime.config.ModuleBlockPortConfig;
import com.tibco.ep.tcs.runtime.config.StreamInputBlockMetaDataConfig;
import com.tibco.ep.tcs.runtime.config.StreamOutputBlockMetaDataConfig;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of instances within a flow and validates the range of instances.
 */
final public class BlockInstanceManager {

    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(BlockInstanceManager.class);
   
    //NB: insertion order to simplify debugging and testing
    private final Map<String, BlockInstance> instances = new LinkedHashMap<>();
        
    private final List<BlockInstance> inputBlockInstances = new ArrayList<>();
    
    //block/module metadata manager
    private final BlockManager blockMgr;
    
    //flow edges
    private final List<EdgeConfig> edgeConfigs;
    
    //flow ID
    private final String flowID;

    /** Exported endpoint config */
    private final ExportedEndpointsConfig exportedEndpointsConfig;

    /**
     * Constructor
     * @param blockMgr block/module metadata
     * @param flowConfig flow configuration
     */
    public BlockInstanceManager(BlockManager blockMgr, FlowConfig flowConfig) {
        assert blockMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockMgr");
        assert flowConfig != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flow");

        flowID = flowConfig.getIdentification().getUniqueID();
        
        //first pass to setup basic block instance info
        if (flowConfig.getBlockInstances() != null) {
            for (Map.Entry<String, BlockInstanceConfig> ent : flowConfig.getBlockInstances().entrySet()) {
                // Every instance is built before any edge is examined, so edges can refer to
                // instances in any order.
                BlockInstance bi = new BlockInstance(ent.getKey(), ent.getValue(), flowID);
                instances.put(ent.getKey(), bi);
                if (bi.getInlineBlockMetaData() != null) {
                    // Inline metadata is registered on the shared block manager so that validate
                    // can resolve these instances like any other block.
                    blockMgr.add(bi.getInlineBlockMetaData());
                }
            }
        }
        
        this.blockMgr = blockMgr;
        edgeConfigs = flowConfig.getEdges();
        exportedEndpointsConfig = flowConfig.getExportedEndpoints();
    }
    
    /**
     * Validate block instances which make up a flow.
     * 
     * Checks performed include: references to blocks or provided module metadata, no cycles etc.
     *  
     * @param problems problem list to add validation issues to 
     */
    public void validate(FlowValidationProblemList problems) {
        assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

        DEBUG_LOGGER.debug("block instance manager validating {} block instances", instances.size());
        
        // Later steps are gated on no new errors in this call, not on an empty list, so problems
        // already in the list do not block them.
        final int startProblemCount = problems.getErrorCount();
        
        //check edges
        //TODO: check more than one incoming edge to a target port
        DEBUG_LOGGER.trace("validating flow edges");
        if (edgeConfigs != null) {
            // Duplicates are decided by Edge equality. Only the first of equal edges is validated;
            // each later one is reported once.
            LinkedHashSet<Edge> edges = new LinkedHashSet<>(edgeConfigs.size());
            for (EdgeConfig edgeConfig : edgeConfigs) {
                Edge edge = new Edge(edgeConfig, flowID);
                if (!edges.add(edge)) {
                    problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error, ProblemType.GraphError,
                            FlowValidationProblem.EntityType.Edge, edge.getID(), null, 
                            MessageFormat.format(EngineMessageBundle.EDGE_DUPLICATE_ID, edge.getID(), flowID)));
                } else {
                    edge.validate(this, problems);
                }
            }
        }

        // validate the block instances themselves
        List<String> errorInputBlockInstances = new ArrayList<>();
        // Edges are handled above, before this loop reads each instance's inbound edges.
        for (BlockInstance bi : instances.values()) {
            bi.validate(blockMgr, problems);

            // check for any errorInputBlock instances and add them to a list so we can check that
            // only one exists in the flow
            if (bi.getBlockMetaData() != null && bi.getBlockMetaData().getType().equals(ErrorInputBlockMetaDataConfig.ERROR_INPUT_TYPE)) {
                errorInputBlockInstances.add(bi.getInstanceID());
            }

            //check for inputs - blocks with no inbound edges
            if (bi.getInboundEdges().size() == 0) {
                // This list is what detectCycles and createGraphs walk, so validate must run
                // before createGraphs.
                inputBlockInstances.add(bi);
            }
        }

        if (errorInputBlockInstances.size() > 1) {
            // expect to have one instance.  If there's more than one then record all but one as a problem
            for (int i = 1; i < errorInputBlockInstances.size(); i++) {
                problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error, ProblemType.GraphError,
                        FlowValidationProblem.EntityType.BlockInstance, errorInputBlockInstances.get(i), null, 
                        MessageFormat.format(EngineMessageBundle.BLOCK_INSTANCE_TOO_MANY_ERROR_STREAMS, 
                        		errorInputBlockInstances.get(i))));
            }
        }

        // Endpoint types are looked up on resolved instance metadata, so this check runs only when
        // nothing has failed yet.
        if (problems.getErrorCount() == startProblemCount) {
            //if no issues so far then check exported endpoints
            if (exportedEndpointsConfig != null) {
                validateExportedEndpoints(exportedEndpointsConfig.getInputs(), 
                	StreamInputBlockMetaDataConfig.STREAM_INPUT_TYPE, problems);
                validateExportedEndpoints(exportedEndpointsConfig.getOutputs(), 
                	StreamOutputBlockMetaDataConfig.STREAM_OUTPUT_TYPE, problems);
            }
        }
        
        //check for flow with no inputs
        if (inputBlockInstances.size() == 0) {
            problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error, ProblemType.GraphError,
                    FlowValidationProblem.EntityType.Flow, flowID, null, 
                    MessageFormat.format(EngineMessageBundle.FLOW_NO_INPUTS, flowID)));
        }

        //detect cycles etc
        if (problems.getErrorCount() == startProblemCount) {
        	//only if no problems so far 
            detectCycles(problems);
        }
    }

    private void validateExportedEndpoints(List<ModuleBlockPortConfig> endpoints, 
    	String wantBlockType, FlowValidationProblemList problems) {
        if (endpoints == null) {
            return;
        }
        
        Set<String> uniqueInstanceIDs = new HashSet<>();
        for (ModuleBlockPortConfig endpoint : endpoints) {
            //first verify that instance ID exists
            BlockInstance blockInstance = getInstance(endpoint.getStreamName());
            if (blockInstance == null) {
                problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error, ProblemType.FlowInvalidMetaData,
                        FlowValidationProblem.EntityType.Flow, flowID, endpoint.getStreamName(), 
                        MessageFormat.format(EngineMessageBundle.FLOW_NO_SUCH_ENDPOINT, flowID, endpoint.getStreamName())));
            } else if (!blockInstance.getBlockMetaData().getType().equals(wantBlockType)) {
                problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error, ProblemType.FlowInvalidMetaData,
                        FlowValidationProblem.EntityType.Flow, flowID, endpoint.getStreamName(), 
                        MessageFormat.format(EngineMessageBundle.FLOW_INVALID_ENDPOINT_TYPE, 
                        	flowID, endpoint.getStreamName(), wantBlockType, blockInstance.getBlockMetaData().getType())));
            }

            //verify that the endpoint hasn't been seen yet
            if (!uniqueInstanceIDs.add(endpoint.getStreamName())) {
                problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error, ProblemType.FlowInvalidMetaData,
                        FlowValidationProblem.EntityType.Flow, flowID, endpoint.getStreamName(), 
                        MessageFormat.format(EngineMessageBundle.FLOW_DUPLICATE_ENDPOINT, flowID, endpoint.getStreamName())));
            }
        }
        
    }

    /**
     * Detect cycles in the graph of input blocks.
     * @param problems problem tracker
     */
    private void detectCycles(FlowValidationProblemList problems) {
        //chase graphs rooted at inputs for cycles
        inputBlockInstances.stream().forEach(b -> {
            DEBUG_LOGGER.debug("detecting cycles for graph starting at instance {}", b);
            chaseGraph(b, problems, new LinkedHashSet<>());
        });
    }
    
    /**
     * Recursively work through the graph of input blocks looking for cycles.
     * @param blockInstance current instance to validate
     * @param problems problem tracker
     * @param visited the instances visited so far with the given graph root
     */
    private void chaseGraph(BlockInstance blockInstance, FlowValidationProblemList problems, LinkedHashSet<String> visited) {
            //recurse through tree looking for cycles
            for (Edge edge : blockInstance.getOutboundEdges()) {
                DEBUG_LOGGER.trace("checking edge destination {}", edge.getTo());
                // The root itself is never added, but a root has no inbound edges, so no cycle can
                // lead back to it.
                if (!visited.add(edge.getTo())) {
                    //has already been seen in the current path traced - have a cycle
                    final String cycleInfo = visited.stream().collect(Collectors.collectingAndThen(
                            Collectors.joining(" -> "), s -> s + " -> " + edge.getTo()));
                    DEBUG_LOGGER.debug("cycle detected, no further processing: {}", cycleInfo);
                    problems.add(new FlowValidationProblem(
                            FlowValidationProblem.SeverityLevel.Error,
                            ProblemType.GraphError,
                            FlowValidationProblem.EntityType.BlockInstance, blockInstance.getInstanceID(), null,  
                            MessageFormat.format(EngineMessageBundle.FLOW_INSTANCE_CYCLE, cycleInfo)));
                    // Stops the rest of this block's outbound edges. The callers still backtrack
                    // and go on with their own remaining edges.
                    return;
                }
                
                BlockInstance toBlock = instances.get(edge.getToBlockInstanceID());
                // Reached only when validate found no errors, so every edge target is expected to
                // name a known instance.
                assert toBlock != null;
                 
                DEBUG_LOGGER.trace("checking edges belonging to {}", toBlock);
                chaseGraph(toBlock, problems, visited);

                DEBUG_LOGGER.trace("removing edge destination {} from check list", edge.getTo());
                visited.remove(edge.getTo());
            }
    }
    
    /**
     * Get a block instance from the instance ID.
     * @param instanceID the ID to lookup.
     * @return the instance, or null if not present.
     */
    BlockInstance getInstance(String instanceID) {
    	assert instanceID != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "instanceID");
    	return instances.get(instanceID);
    }
    
    /**
     * Get the block instances
     * @return the block instances
     */
    public Collection<BlockInstance> getInstances() {
    	// A live view of the map, in the insertion order of the flow's block instance config.
    	return instances.values();
    }
 
    /**
     * Create execution graphs rooted at input blocks.
     * @param irMgr IR manager
     * @param problems problem list
     */
    public void createGraphs(IRManager irMgr, FlowValidationProblemList problems) {
    	assert irMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "irMgr");
    	assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");
    	
    	DEBUG_LOGGER.debug("creating graphs rooted at all input blocks");
    	// Empty until validate has run, so no graphs are built before validation.
    	inputBlockInstances.stream().forEach(b -> b.createGraph(blockMgr, this, irMgr, problems));
    }
}
