/*
 * Represents one block instance in a flow: it resolves the instance's block metadata, parses and
 * schema-checks its HOCON configuration, and wires its operator IR into the flow graph. validate
 * sets blockMetaData, blockConfig and instanceState, and createGraph and its helpers rely on all
 * three. createGraph starts at a root instance; generateGraphNodeState builds box IRs and union
 * operators for ports with several inputs, then processGraphNode crawls outbound edges
 * depth-first, inserting map IRs and union inputs along the way. Inbound edge lists are shared
 * mutable state: each connected edge is removed from its downstream instance, and a node only
 * propagates once that list is empty.
 */
package com.tibco.ep.tcs.runtime.engine;

import com.streambase.sb.Schema;
import com.streambase.sb.ir.OperatorIr;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaReference;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.block.BlockFactory;
import com.tibco.ep.tcs.runtime.block.BlockManager;
import com.tibco.ep.tcs.runtime.block.BlockMessageBundle;
import com.tibco.ep.tcs.runtime.block.BlockMetaData;
import com.tibco.ep.tcs.runtime.block.FlowElementInfo;
import com.tibco.ep.tcs.runtime.block.IRManager;
import com.tibco.ep.tcs.runtime.block.InputPort;
import com.tibco.ep.tcs.runtime.block.OutputPort;
import com.tibco.ep.tcs.runtime.block.SchemaMap;
import com.tibco.ep.tcs.runtime.config.BlockInstanceConfig;
import com.tibco.ep.tcs.runtime.config.StreamOutputBlockMetaDataConfig;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal implementation of a block instance.
 */
public class BlockInstance {

    /**
     * Flow-local name of this instance; used by toString, in the generated inline block ID, in
     * union operator names and as the entity name in reported problems.
     */
    private final String instanceID;
    /**
     * Source of the block ID or inline metadata, the raw configuration string, and the description
     * and label passed to FlowElementInfo.
     */
    private final BlockInstanceConfig blockInstanceSourceConfig;
    /**
     * Built once in the constructor when the source config carries its own metadata, otherwise
     * null; validate uses it only when there is no block ID.
     */
    @SuppressWarnings("deprecation")
    private final BlockMetaData inlineBlockMetaData;
    /**
     * Returned live by getInboundEdges, so callers can populate it; processGraphNode removes each
     * edge once it is connected, and only an empty list lets the crawl continue past this node.
     */
    private final List<Edge> inboundEdges = new ArrayList<>();
    private final List<Edge> outboundEdges = new ArrayList<>();

    /**
     * Set by validate to the parsed instance configuration, with the metadata's defaults as
     * fallback; null until then.
     */
    private Config blockConfig;
    /**
     * Set by validate, either from the block manager or from the inline metadata.
     */
    private BlockMetaData blockMetaData;
    /**
     * Created by validate only when validation added no new errors; otherwise it stays null.
     */
    private BlockMetaData.BlockInstanceState instanceState;
    private final String flowID;

    /**
     * Union operators keyed by canonical input port name; an entry means edges into that port are
     * routed through the union rather than directly to the box IR.
     */
    private final Map<String, UnionState> unionIRs = new LinkedHashMap<>();

    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(BlockInstance.class);

    /**
     * Arguments must be non-null; the asserts only check this when assertions are enabled. For
     * example, flow "f1" and instance "b2" give the inline block ID "f1-b2".
     */
    BlockInstance(String instanceID, BlockInstanceConfig sourceConfig, String owningFlowID) {
        assert instanceID != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "instanceID");
        assert sourceConfig != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "configSource");
        assert owningFlowID != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "owningFlowID");

        this.flowID = owningFlowID;
        this.instanceID = instanceID;
        this.blockInstanceSourceConfig = sourceConfig;

        // construct anonymous / inline block metadata if present
        if (sourceConfig.getBlockMetaData() != null) {

            // use flowID to guarantee the generated ID is globally unique
            String inlineBlockID = String.format("%s-%s", owningFlowID, this.instanceID);

            inlineBlockMetaData = BlockFactory.fromAnonymousBlockMetaData(sourceConfig.getBlockMetaData(), inlineBlockID);
        } else {
            inlineBlockMetaData = null;
        }
    }

    @Override
    public String toString() {
        return instanceID;
    }

    String getInstanceID() {
        return instanceID;
    }

    // returns null if inline/anonymous block meta data
    String getBlockID() {
        return blockInstanceSourceConfig.getBlockID();
    }

    @SuppressWarnings("deprecation")
    Config getConfig() { return blockConfig; }

    @SuppressWarnings("deprecation")
    String getConfigStr() { return blockInstanceSourceConfig.getConfiguration(); }

    @SuppressWarnings("deprecation")
    BlockMetaData getInlineBlockMetaData() {
        return inlineBlockMetaData;
    }

    BlockMetaData getBlockMetaData() {
        return blockMetaData;
    }

    List<Edge> getOutboundEdges() {
        return outboundEdges;
    }

    List<Edge> getInboundEdges() {
        return inboundEdges;
    }

    public BlockMetaData.BlockInstanceState getInstanceState() {
        return instanceState;
    }

    /**
     * Resolves metadata, builds the configuration, schema-validates it and creates the instance
     * state, appending every issue to problems. An unknown block ID or unparsable HOCON ends
     * validation early, leaving instanceState null.
     */
    void validate(BlockManager blockMgr, FlowValidationProblemList problems) {
        assert blockMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockMgr");
        assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

        if (getBlockID() != null) {
            // use Block Manager to resolve the blockID into an BlockMetaData instance
            blockMetaData = blockMgr.getBlock(getBlockID());
            if (blockMetaData == null) {
                problems.add(new FlowValidationProblem(
                        FlowValidationProblem.SeverityLevel.Error,
                        FlowValidationProblem.ProblemType.BlockUnknownID,
                        FlowValidationProblem.EntityType.BlockInstance,
                        instanceID,
                        null,
                        MessageFormat.format(BlockMessageBundle.BLOCK_MGR_UNKNOWN_ID, getBlockID())
                ));
                return;  // cannot continue validation without a block
            }
        } else {
            // use inline block metadata
            blockMetaData = inlineBlockMetaData;
        }

        // using the config Source, parse the HOCON into Config
        int startProblemCount = problems.getErrorCount();

        String sourceDesc = MessageFormat.format(BlockMessageBundle.BLOCK_INSTANCE_HOCON_CONFIG_SOURCE_DESC, instanceID);
        if (getConfigStr() != null) {
            try (StringReader r = new StringReader(getConfigStr())) {
                // withFallback keeps every key set in the instance text and takes missing keys
                // from the metadata defaults.
                blockConfig = ConfigUtils.parseReader(r, BlockMessageBundle.BLOCK_INSTANCE_HOCON_CONFIG_SOURCE_FLAVOR, sourceDesc)
                        .withFallback(blockMetaData.getDefaultBlockInstanceConfig());

            } catch (ConfigException e) {
                problems.add(new FlowValidationProblem(
                        FlowValidationProblem.SeverityLevel.Error,
                        FlowValidationProblem.ProblemType.BlockInstanceInvalidConfig,
                        FlowValidationProblem.EntityType.BlockInstance,
                        instanceID,
                        null,
                        e.getMessage()
                ));
                return;  // config invalid, can't continue
            }
        } else {
            // supply default block instance configuration, if there is no configuration source
            blockConfig = ConfigFactory.empty()
                    .withFallback(blockMetaData.getDefaultBlockInstanceConfig());
        }

        // use HOCON Schema Validator to validate the block instance config
        SchemaReference blockConfigSchema = blockMetaData.getSchemaNavigator().getRootSchema().getRootSchemaReference();
        // Error-level validator problems stay errors; any other severity is reported as a warning,
        // with the problem origin recorded as its location.
        ValidationProblemList schemaValidatorProblems = blockMgr.getSchemaValidator().validate(blockConfig, blockConfigSchema);
        schemaValidatorProblems.stream()
                .forEach(p -> problems.add(new FlowValidationProblem(
                        p.getSeverityLevel() == ValidationProblem.SeverityLevel.Error ?
                                FlowValidationProblem.SeverityLevel.Error :
                                FlowValidationProblem.SeverityLevel.Warning,
                        FlowValidationProblem.ProblemType.BlockInstanceInvalidConfig,
                        FlowValidationProblem.EntityType.BlockInstance,
                        instanceID,
                        p.getOrigin().toString(),
                        p.getDescription()
                )));

        if (startProblemCount == problems.getErrorCount()) {
            @SuppressWarnings("deprecation")
            FlowElementInfo flowElementInfo =
                    new FlowElementInfo(
                            flowID,
                            instanceID,
                            blockInstanceSourceConfig.getDescription(),
                            blockInstanceSourceConfig.getLabel()
                    );

            // Passes the set of ports targeted by inbound edges and the set used by outbound
            // edges; toSet collapses duplicates, so two edges into one port yield a single entry.
            instanceState = blockMetaData.createBlockInstanceState(blockMgr, flowElementInfo,
                    inboundEdges.stream()
                            .map( edge -> edge.getToPort())
                            .collect(Collectors.toSet()),
                    outboundEdges.stream()
                            .map( edge -> edge.getFromPort())
                            .collect(Collectors.toSet()),
                    blockConfig, problems);
        }
    }

    /**
     * Entry point for a root instance; no union is forced at the root, and crawling starts only if
     * the root's IR state was generated without new errors.
     */
    void createGraph(BlockManager blockMgr, BlockInstanceManager blockInstanceMgr, IRManager irMgr, /* out var */ FlowValidationProblemList problems) {
        assert blockMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockMgr");
        assert blockInstanceMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockInstanceMgr");
        assert irMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "irMgr");
        assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

        DEBUG_LOGGER.debug("creating graph rooted at \"{}\"", this);

        // start of algorithm to generate the graph rooted at the current node
        if (generateGraphNodeState(blockMgr, irMgr, false, problems)) {
            processGraphNode(blockMgr, blockInstanceMgr, irMgr, problems);
        }
    }

    /**
     * Builds this node's box IRs and any needed union operators, returning false if errors were
     * added. Repeat calls for an already generated node return true at once, so a node reached
     * through several upstream edges gets its IRs only once.
     */
    private boolean generateGraphNodeState(BlockManager blockMgr, IRManager irMgr, boolean forceUnionIR, /* out var */ FlowValidationProblemList problems) {
        DEBUG_LOGGER.trace("generating graph node state for \"{}\", force union IR={}", this, forceUnionIR);

        // if we have already generated the state, we have seen this node before and graph processing is complete
        if (instanceState.getInputBoxIR() != null) {
            DEBUG_LOGGER.trace("already seen, nothing done");
            return true;
        }

        DEBUG_LOGGER.trace("generating box IR");

        // algorithm step 1: create IR
        int startProblemCount = problems.getErrorCount();
        // Success is judged by comparing error counts before and after, not by a return value.
        instanceState.createInstanceBoxIRs(irMgr, problems);
        if (startProblemCount != problems.getErrorCount()) {
            DEBUG_LOGGER.debug("box IR generate failed, no further processing");
            return false;
        }

        // algorithm step 2: generate union IR for any multiple inbound edges on the same canonical port

        Set<String> unionIRPortNames = new LinkedHashSet<>();

        // The first edge into a port only records its name; a second edge into the same port makes
        // add return false and creates the union. With edges A and B both into "in", A records
        // "in" and B triggers one union for "in". When forced, the union is created on the first
        // edge.
        for (Edge edge : inboundEdges) {
            // get canonical port name for the toPort just once
            final InputPort inputPort = instanceState.getInputPorts().get(edge.getToPort());
            // The edge's target port is looked up among the instance's input ports, and that
            // port's name becomes the key for union tracking.
            final String canonicalPortName = inputPort.getName();

            // a union IR is needed if forced, or if this port has been seen before
            if (forceUnionIR || !unionIRPortNames.add(canonicalPortName)) {
                // skip ports that already have a union IR
                if (!unionIRs.containsKey(canonicalPortName)) {
                    if (forceUnionIR) {
                        DEBUG_LOGGER.debug("port {} forced by caller to have a union operator", canonicalPortName);
                    } else {
                        DEBUG_LOGGER.debug("port {} has multiple inbound edges to it, creating union operator for it", canonicalPortName);
                    }
                    int portNumber = inputPort.getPortNumber();
                    UnionState unionState = new UnionState(irMgr, canonicalPortName);

                    // Union output port 1 feeds the block's input port; if the connection fails,
                    // false is returned before the union is recorded in unionIRs.
                    if (!irMgr.connectIRs(instanceID, unionState.getBoxIR(), 1, instanceState.getInputBoxIR(), portNumber, problems)) {
                        return false;
                    }

                    unionIRs.put(canonicalPortName, unionState);
                }
            }
        }
        DEBUG_LOGGER.trace("graph node state generated");

        return true;
    }

    /**
     * Propagates from this node once all its inbound edges are connected: it type-checks this
     * block's outputs, then for each outbound edge prepares the downstream node, inserts a map IR
     * if one is generated, connects through the downstream union or directly, and recurses. Any
     * failure returns without processing the remaining edges.
     */
    private void processGraphNode(BlockManager blockMgr, BlockInstanceManager blockInstanceMgr, IRManager irMgr, FlowValidationProblemList problems) {
        DEBUG_LOGGER.trace("processing graph node at \"{}\"", this);

        // typecheck to get the block's output schemas
        DEBUG_LOGGER.trace("getting box IR output schemas via typecheck");

        // algorithm step 3: if this node has all of its inbound edges satisfied, process the downstream nodes
        if (inboundEdges.size() > 0) {
            // there are inbound edges remaining, nothing to do
            DEBUG_LOGGER.trace("inbound edges remain for \"{}\", no further graph crawling until they have been processed", this);
            return;
        }

        // A null result means type checking added problems, so nothing downstream can be
        // connected.
        SchemaMap fromBlockSchemas = instanceState.getInstanceOutputSchemas(irMgr, problems);
        if (fromBlockSchemas == null) {
            DEBUG_LOGGER.trace("errors getting output schemas for \"{}\", no further crawling from this point: {}", this, problems);
            return;
        }

        // algorithm step 4: for each outbound edge, crawl its graph
        if (outboundEdges.size() > 0) {
            for (Edge edge : outboundEdges) {
                DEBUG_LOGGER.trace("processing edge \"{}\"", edge);

                // recursive call to process downstream nodes
                BlockInstance toBlock = blockInstanceMgr.getInstance(edge.getToBlockInstanceID());
                assert toBlock != null;
                // Forcing a union lets several edges from one output port into a stream-output
                // block share a union operator.
                boolean forceUnionIR = isUnionIRRequired(edge, toBlock);
                if (!toBlock.generateGraphNodeState(blockMgr, irMgr, forceUnionIR, problems)) {
                    return;
                }

                // step 4a: generate this edge's map IR if it has one

                // get canonical port name for output and input, and port number for output port
                OutputPort fromBoxIROutputPort = instanceState.getOutputPorts().get(edge.getFromPort());
                InputPort toBoxIRInputPort = toBlock.instanceState.getInputPorts().get(edge.getToPort());

                // explicit or default transform generation
                OperatorIr mapIR;
                // Default transforms map the upstream schema of the source port onto the
                // downstream input tuple schema; a null result routes the edge without any map
                // operator.
                if (edge.hasExplicitTransforms()) {
                    DEBUG_LOGGER.trace("generating map IR for explicit transform along \"{}\"", edge);
                    mapIR = edge.generateExplicitTransforms(irMgr);

                } else {
                    DEBUG_LOGGER.trace("generating map IR for default transform along \"{}\"", edge);
                    mapIR = edge.generateDefaultTransforms(irMgr, fromBlockSchemas.get(fromBoxIROutputPort.getName()),
                            toBoxIRInputPort.getTupleSchema(), problems);
                }

                if (mapIR != null) {
                    // step 4aa: connect the map IR into the current block
                    if (!irMgr.connectIRs(instanceID, instanceState.getOutputBoxIR(), fromBoxIROutputPort.getPortNumber(), mapIR, 1, problems)) {
                        return;
                    }

                    // get the output schema via type check
                    DEBUG_LOGGER.trace("getting map IR output schema via typecheck");
                    // The map's output stream schema must be set before its output feeds the union
                    // or the downstream box; failures are reported against the edge.
                    if (!setOutputSchema(irMgr, mapIR, FlowValidationProblem.ProblemType.EdgeTransformGenerateError, FlowValidationProblem.EntityType.Edge, edge.getID(), problems)) {
                        DEBUG_LOGGER.trace("errors getting output schemas for \"{}\", no further processing: {}", mapIR.name().get(), problems);
                        return;
                    }

                    // step 4ab: if any, connect to union IR of downstream block, otherwise connect to downstream block
                    UnionState unionState = toBlock.unionIRs.get(toBoxIRInputPort.getName());
                    if (unionState != null) {

                        // union IR exists, connect it
                        int unionInputPort = unionState.getCurrentInputPortAndIncrement();
                        OperatorIr unionIR = unionState.getBoxIR();
                        irMgr.addInputPort(unionIR, null, unionInputPort, null);
                        if (!irMgr.connectIRs(instanceID, mapIR, 1, unionIR, unionInputPort, problems)) {
                            return;
                        }

                        // get the output schema via type check
                        DEBUG_LOGGER.trace("getting union IR output schema via typecheck");
                        // Union type-check failures are attributed to the downstream block
                        // instance rather than to the edge.
                        if (!setOutputSchema(irMgr, unionIR, FlowValidationProblem.ProblemType.BlockInstanceGenerateError, FlowValidationProblem.EntityType.BlockInstance, toBlock.instanceID, problems)) {
                            DEBUG_LOGGER.trace("errors getting output schemas for \"{}\", no further processing: {}", unionIR.name().get(), problems);
                            return;
                        }

                    } else {

                        // connect the map IR to the to block directly
                        if (!irMgr.connectIRs(instanceID, mapIR, 1, toBlock.instanceState.getInputBoxIR(), toBoxIRInputPort.getPortNumber(), problems)) {
                            return;
                        }
                    }
                } else {
                    // no map IR, connect into a union IR if required, otherwise directly
                    UnionState unionState = toBlock.unionIRs.get(toBoxIRInputPort.getName());
                    if (unionState != null) {

                        // union IR exists, connect it
                        int unionInputPort = unionState.getCurrentInputPortAndIncrement();
                        OperatorIr unionIR = unionState.getBoxIR();
                        irMgr.addInputPort(unionIR, null, unionInputPort, null);
                        if (!irMgr.connectIRs(instanceID, instanceState.getOutputBoxIR(), fromBoxIROutputPort.getPortNumber(), unionIR, unionInputPort, problems)) {
                            return;
                        }

                        // get the output schema via type check
                        DEBUG_LOGGER.trace("getting union IR output schema via typecheck");
                        if (!setOutputSchema(irMgr, unionIR, FlowValidationProblem.ProblemType.BlockInstanceGenerateError, FlowValidationProblem.EntityType.BlockInstance, toBlock.instanceID, problems)) {
                            DEBUG_LOGGER.trace("errors getting output schemas for \"{}\", no further processing: {}", unionIR.name().get(), problems);
                            return;
                        }

                    } else {

                        // directly connect the upstream and downstream block instances
                        if (!irMgr.connectIRs(instanceID, instanceState.getOutputBoxIR(), fromBoxIROutputPort.getPortNumber(), toBlock.instanceState.getInputBoxIR(), toBoxIRInputPort.getPortNumber(), problems)) {
                            return;
                        }

                    }
                }

                // step 4b: edge has been processed, remove it from the downstream edges
                toBlock.getInboundEdges().remove(edge);

                // step 4b: continue recursive call to process downstream nodes
                toBlock.processGraphNode(blockMgr, blockInstanceMgr, irMgr, problems);
            }
        } else {
            DEBUG_LOGGER.trace("no outbound edges, processing complete for {}", this);
        }

    }

    /**
     * True only when the target is a stream-output block and this block has more than one outbound
     * edge leaving the same port as the given edge. For example, edges e1 and e2 both from port
     * "out" give a count of 2, so a union is required.
     */
    private boolean isUnionIRRequired(Edge edge, BlockInstance toBlock) {
        // only required for output stream nodes...
        if (!toBlock.getBlockMetaData().getType().equals(StreamOutputBlockMetaDataConfig.STREAM_OUTPUT_TYPE)) {
            return false;
        }
        // ... if multiple outbound edges leave the same output port
        int[] count = new int[1];
        // The count includes the given edge itself and every other edge from that port, whatever
        // its destination.
        outboundEdges.stream().filter(e -> e.getFromPort().equals(edge.getFromPort()))
                .forEach(e -> count[0]++);

        return count[0] > 1;
    }

    /**
     * Returns false when type checking reported a failure by returning null. An empty schema array
     * still counts as success but sets nothing; otherwise the first schema is applied to output
     * stream 1.
     */
    private boolean setOutputSchema(IRManager irMgr, OperatorIr operatorIR, FlowValidationProblem.ProblemType problemType,
                                    FlowValidationProblem.EntityType entityType, String entityName,
                                    FlowValidationProblemList problems) {
        Schema[] outputSchemas = irMgr.getOutputSchemasForOperator(operatorIR, problemType, entityType, entityName, problems);
        if (outputSchemas == null) {
            return false;
        }
        if (outputSchemas.length > 0) {
            irMgr.setStreamSchema(operatorIR, 1, outputSchemas[0]);  // set the single output schema
        }
        return true;
    }

    /**
     * Tracks one union operator for a single canonical input port of this instance, together with
     * the next free union input port number.
     */
    private class UnionState {

        int currentInputPortNumber;
        final OperatorIr unionIR;

        private UnionState(IRManager irMgr, String targetPortName) {
            currentInputPortNumber = 1;  // IR operators start at 1

            // For instance "b2" and port "in" this yields "union_for_b2_in", whose single output
            // port is named "out:union_for_b2_in_1".
            String opName = String.format("union_for_%s_%s", instanceID, targetPortName);
            this.unionIR = irMgr.createOperatorIR(opName, "union", instanceState.getFlowElementInfo());

            irMgr.addOutputPort(unionIR, null, 1, null, String.format("out:%s_1", opName));
        }

        private OperatorIr getBoxIR() {
            return unionIR;
        }

        private int getCurrentInputPortAndIncrement() {
            // Post-increment returns the port to use now and advances the counter, so successive
            // connections never reuse a union input port.
            return currentInputPortNumber++;
        }
    }
}
