package com.tibco.ep.tcs.runtime.engine;

import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.streambase.sb.Schema.Field;
import com.streambase.sb.TupleException;
import com.streambase.sb.ir.OperatorIr;
import com.streambase.sb.ir.parameters.MapParamsIr;
import com.streambase.sb.ir.targetlist.TargetFieldChangeIr;
import com.streambase.sb.ir.targetlist.TargetListIr;
import com.streambase.sb.ir.targetlist.TargetListSectionIr;
import com.streambase.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.streambase.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.streambase.sb.util.LocatedString;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.TypecheckUtils;
import com.tibco.ep.tcs.runtime.block.FlowElementInfo;
import com.tibco.ep.tcs.runtime.block.IRManager;
import com.tibco.ep.tcs.runtime.config.AdditionalTransformationConfig;
import com.tibco.ep.tcs.runtime.config.EdgeConfig;
import com.tibco.ep.tcs.runtime.config.IAdditionalTransformation;
import com.tibco.ep.tcs.runtime.config.IInputTransformation;
import com.tibco.ep.tcs.runtime.config.IInputTransformations;
import com.tibco.ep.tcs.runtime.config.InputTransformationConfig;
import com.tibco.ep.tcs.runtime.config.InputTransformationsConfig;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edge instances represent the edge between two blocks in the designer graph. Edges
 * reference a block instance ID along with an optional port as their "from" (outbound) and
 * "to" (inbound) endpoints. Edges also contain optional transformations for the input
 * arriving from the preceding block and optional additional transformations for
 * intermediate tuple state. If no transformations are defined on the edge, TCS tries
 * to determine transformations. These edge transformations are converted to IR for
 * inclusion in the deployable flow.
 *
 */
public class Edge
{
    /**
     * Conversion templates keyed first by the target type and then by the source type. The "%s" is
     * replaced by the field path, so an INT field at path "price" converted to DOUBLE becomes
     * "double(price)". No entry maps a type to itself, because callers filter out equal types
     * before the lookup.
     */
    private static Map<DataType, Map<DataType, String>> SIMPLE_CONVERSIONS = new HashMap<>();

    /**
     * The string used to split a full endpoint reference into block instance ID and port.
     */
    private static final String ENDPOINT_SEPARATOR = ":";

    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger( Edge.class );

    /**
     * The edge configuration object this edge is built from
     */
    private final EdgeConfig config;

    /**
     * The identifier for this edge
     */
    private final String id;

    /**
     * The ID of the {@link Flow} this edge belongs to
     */
    private final String flowID;

    /**
     * The ID of the block instance at the "from" end of this edge
     */
    private String fromBlockInstanceID;

    /**
     * The name of the optional port at the "from" end of this edge
     */
    private String fromPort;

    /**
     * The ID of the block instance at the "to" end of this edge
     */
    private String toBlockInstanceID;

    /**
     * The name of the optional port at the "to" end of this edge
     */
    private String toPort;

    /**
     * Each target type gets its own inner map, and every inner map is registered before it is
     * filled. BLOB accepts only STRING as a source. TIMESTAMP appears only as a source, and only
     * for STRING, so no simple conversion produces a TIMESTAMP.
     */
    static
    {
        Map<DataType, String> exprMap = new HashMap<DataType, String>();
        SIMPLE_CONVERSIONS.put( DataType.BLOB, exprMap );
        exprMap.put( DataType.STRING, "blob(%s)" );

        exprMap = new HashMap<DataType, String>();
        final String boolExpr = "bool(%s)";
        SIMPLE_CONVERSIONS.put( DataType.BOOL, exprMap );
        exprMap.put( DataType.BLOB, boolExpr );
        exprMap.put( DataType.DOUBLE, boolExpr );
        exprMap.put( DataType.INT, boolExpr );
        exprMap.put( DataType.LONG, boolExpr );
        exprMap.put( DataType.STRING, boolExpr );

        exprMap = new HashMap<DataType, String>();
        final String doubleExpr = "double(%s)";
        SIMPLE_CONVERSIONS.put( DataType.DOUBLE, exprMap );
        exprMap.put( DataType.BOOL, doubleExpr );
        exprMap.put( DataType.BLOB, doubleExpr );
        exprMap.put( DataType.INT, doubleExpr );
        exprMap.put( DataType.LONG, doubleExpr );
        exprMap.put( DataType.STRING, doubleExpr );

        exprMap = new HashMap<DataType, String>();
        final String intExpr = "int(%s)";
        SIMPLE_CONVERSIONS.put( DataType.INT, exprMap );
        exprMap.put( DataType.BOOL, intExpr );
        exprMap.put( DataType.BLOB, intExpr );
        exprMap.put( DataType.DOUBLE, intExpr );
        exprMap.put( DataType.LONG, intExpr );
        exprMap.put( DataType.STRING, intExpr );

        exprMap = new HashMap<DataType, String>();
        final String longExpr = "long(%s)";
        SIMPLE_CONVERSIONS.put( DataType.LONG, exprMap );
        exprMap.put( DataType.BOOL, longExpr );
        exprMap.put( DataType.BLOB, longExpr );
        exprMap.put( DataType.DOUBLE, longExpr );
        exprMap.put( DataType.INT, longExpr );
        exprMap.put( DataType.STRING, longExpr );

        exprMap = new HashMap<DataType, String>();
        final String stringExpr = "string(%s)";
        SIMPLE_CONVERSIONS.put( DataType.STRING, exprMap );
        exprMap.put( DataType.BLOB, stringExpr );
        exprMap.put( DataType.BOOL, stringExpr );
        exprMap.put( DataType.DOUBLE, stringExpr );
        exprMap.put( DataType.INT, stringExpr );
        exprMap.put( DataType.LONG, stringExpr );
        exprMap.put( DataType.TIMESTAMP, stringExpr );
    }

    /**
     * Creates a new edge for the specified configuration.
     *
     * @param config
     *            The edge configuration this engine edge is built from. Must not be
     *            <code>null</code>. Must have a <code>from</code> and <code>to</code>
     *            value.
     * @param flowID
     *            The ID of the {@link Flow} this edge belongs to. Must not be
     *            <code>null</code>.
     */
    Edge( final EdgeConfig config, final String flowID )
    {
        assert config != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "source" ); //$NON-NLS-1$
        assert config.getFrom() != null : MessageFormat
            .format( RuntimeMessageBundle.TCS_NULL_VALUE, "source.from" ); //$NON-NLS-1$
        assert config.getTo() != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "source.to" ); //$NON-NLS-1$
        assert flowID != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "flowID" ); //$NON-NLS-1$

        this.config = config;
        // The ID joins the raw endpoint references, so from "a:out" and to "b" give "a:out->b". It
        // does not depend on validate having split the endpoints.
        this.id = String.format( "%s->%s", config.getFrom(), config.getTo() ); //$NON-NLS-1$
        this.flowID = flowID;
    }

    /**
     * Returns the identifier for this edge in the form "[from]-&gt;[to]", where both
     * endpoints are the configured endpoint references.
     *
     * @return The identifier for this edge. Never <code>null</code>.
     */
    public String getID()
    {
        return this.id;
    }

    @Override
    public String toString()
    {
        if( hasExplicitTransforms() )
        {
            return String.format( "edge %s, contains explicit transformations", this.id ); //$NON-NLS-1$
        }
        return String.format( "edge %s, no explicit transformations", this.id ); //$NON-NLS-1$
    }

    /**
     * Edges are equal when their raw from and to strings match, whatever transformations they
     * carry. Two configurations that connect the same endpoints therefore count as one edge.
     */
    @Override
    public boolean equals( final Object edge )
    {
        if( this == edge )
        {
            return true;
        }
        else if( !(edge instanceof Edge) )
        {
            return false;
        }

        // if to and from are the same, edges are the same.
        return Objects.equals( getFrom(), ((Edge) edge).getFrom() ) &&
            Objects.equals( getTo(), ((Edge) edge).getTo() );
    }

    @Override
    public int hashCode()
    {
        // This matches equals, since it uses only the from and to strings. Both must be non-null,
        // as the constructor asserts. Because XOR is symmetric, "a->b" and "b->a" share a hash
        // code but are not equal.
        return getFrom().hashCode() ^ getTo().hashCode();
    }

    String getFrom()
    {
        return this.config.getFrom();
    }

    String getFromBlockInstanceID()
    {
        return this.fromBlockInstanceID;
    }

    String getFromPort()
    {
        return this.fromPort;
    }

    String getTo()
    {
        return this.config.getTo();
    }

    String getToBlockInstanceID()
    {
        return this.toBlockInstanceID;
    }

    String getToPort()
    {
        return this.toPort;
    }

    InputTransformationsConfig getInputTransformations()
    {
        return this.config.getInputTransformations();
    }

    List<AdditionalTransformationConfig> getAdditionalTransformations()
    {
        return this.config.getAdditionalTransformations();
    }

    /**
     * Validates the edge against the specified block instances and collects any
     * problems. If an edge endpoint is malformed or not part of the flow, a problem is added
     * to <code>problems</code>. If both endpoints are part of the flow, the edge is added to
     * the {@link BlockInstance#getOutboundEdges() outbound} list of the "from" block
     * instance and the {@link BlockInstance#getInboundEdges() inbound} list of the "to"
     * block instance.
     *
     * @param blockInstanceMgr
     *            The block instances to validate against. Must not be
     *            <code>null</code>.
     * @param problems
     *            The current list of problems for this validation. New problems will be
     *            appended to this list. Must not be <code>null</code>.
     *
     */
    void validate( final BlockInstanceManager blockInstanceMgr, final FlowValidationProblemList problems )
    {
        assert blockInstanceMgr != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "blockInstances" ); //$NON-NLS-1$
        assert problems != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "problems" ); //$NON-NLS-1$

        // Start by checking the "from" endpoint
        BlockInstance fromBlock = null;
        // String.split with no limit drops trailing empty parts. So "blk:out" gives two parts,
        // "blk:" gives one part, and "blk:a:b" gives three parts. Three or more parts is an error,
        // and the block ID and port fields stay as they were.
        String[] fromParts = getFrom().split( ENDPOINT_SEPARATOR );
        if( fromParts.length > 2 )
        {
            problems
                .add( new FlowValidationProblem( FlowValidationProblem.SeverityLevel.Error,
                    FlowValidationProblem.ProblemType.GraphError, FlowValidationProblem.EntityType.Edge, this.id, null,
                    MessageFormat.format( EngineMessageBundle.EDGE_INVALID_FROM_ENDPOINT, getFrom() ) ) );
        }
        else
        {
            // Don't look for the "from" block instance if the endpoint reference is not valid
            this.fromBlockInstanceID = fromParts[0];
            // The ID and port are still recorded when the block is unknown. Checking continues to
            // the "to" endpoint, so one pass reports problems for both ends.
            fromBlock = blockInstanceMgr.getInstance( this.fromBlockInstanceID );
            if( fromBlock == null )
            {
                problems.add( new FlowValidationProblem( FlowValidationProblem.SeverityLevel.Error,
                    FlowValidationProblem.ProblemType.BlockInstanceUnknownID, FlowValidationProblem.EntityType.Edge,
                    this.id, null,
                    MessageFormat.format( EngineMessageBundle.BLOCK_INSTANCE_UNKNOWN_ID, this.fromBlockInstanceID ) ) );
            }
            if( fromParts.length == 2 )
            {
                this.fromPort = fromParts[1];
            }
            else
            {
                // An empty string rather than null marks "no port". After a successful parse the
                // port is therefore never null.
                this.fromPort = ""; //$NON-NLS-1$
            }
        }

        // Now check the "to" endpoint
        BlockInstance toBlock = null;
        // The same splitting rules as for the "from" endpoint apply here.
        String[] toParts = getTo().split( ENDPOINT_SEPARATOR );
        if( toParts.length > 2 )
        {
            problems.add( new FlowValidationProblem( FlowValidationProblem.SeverityLevel.Error,
                FlowValidationProblem.ProblemType.GraphError, FlowValidationProblem.EntityType.Edge, this.id, null,
                MessageFormat.format( EngineMessageBundle.EDGE_INVALID_TO_ENDPOINT, getTo() ) ) );
        }
        else
        {
            // Don't look for the "to" block if the endpoint reference is not valid
            this.toBlockInstanceID = toParts[0];
            toBlock = blockInstanceMgr.getInstance( this.toBlockInstanceID );
            if( toBlock == null )
            {
                problems.add( new FlowValidationProblem( FlowValidationProblem.SeverityLevel.Error,
                    FlowValidationProblem.ProblemType.BlockInstanceUnknownID, FlowValidationProblem.EntityType.Edge,
                    this.id, null,
                    MessageFormat.format( EngineMessageBundle.BLOCK_INSTANCE_UNKNOWN_ID, this.toBlockInstanceID ) ) );
            }
            if( toParts.length == 2 )
            {
                this.toPort = toParts[1];
            }
            else
            {
                this.toPort = ""; //$NON-NLS-1$
            }
        }

        // If both edge endpoints were valid, add the edge to the from block's outbound
        // list and to the to block's inbound list
        if( (fromBlock != null) && (toBlock != null) )
        {
            // This runs only when both endpoints resolved to block instances. An edge with a
            // problem on either end is attached to neither block.
            fromBlock.getOutboundEdges().add( this );
            toBlock.getInboundEdges().add( this );
        }
    }

    /**
     * Returns <code>true</code> if the edge is configured with any input or additional
     * transformations.
     */
    boolean hasExplicitTransforms()
    {
        // A present input transformations object makes the edge explicit even if it defines
        // nothing. An empty additional transformations list does not.
        return getInputTransformations() != null ||
            ((getAdditionalTransformations() != null) && (getAdditionalTransformations().size() > 0));
    }

    /**
     * Creates a map operator that holds the explicit transformations configured on this
     * edge. The operator is named "from_[from]_to_[to]" and gets one input port and one
     * output port named "out:[operator name]_1".<br>
     * <br>
     * The input transformations are saved in a field section named "input", together with
     * the configured selection, field prefix and field suffix where present. A
     * <code>null</code> field name or expression is replaced by an empty string. The
     * additional transformations are added to the additional expressions of the target
     * list.
     *
     * @param irMgr
     *            The {@link IRManager} to use for generating the new operator.
     *
     * @return a new {@link OperatorIr} representing the map operator.
     */
    OperatorIr generateExplicitTransforms( final IRManager irMgr )
    {
        assert irMgr != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "app" ); //$NON-NLS-1$

        // derive the operator name from both edge endpoints
        final String mapName = String.format( "from_%s_to_%s", //$NON-NLS-1$
            TypecheckUtils.toValidStreamBaseIdentifier( getFrom() ),
            TypecheckUtils.toValidStreamBaseIdentifier( getTo() ) );
        // The default operator name adds a "_default" suffix, so the explicit and default maps for
        // one edge never share a name.
        final OperatorIr map = irMgr.createOperatorIR( mapName, "map", //$NON-NLS-1$
            new FlowElementInfo( this.flowID, this.id, this.config.getDescription(), this.config.getLabel() ) );
        final MapParamsIr params = (MapParamsIr) map.getOpParams();
        final TargetListIr targetList = params.getTargetList();
        // save all field definitions in a single field section
        final TargetListSectionIr section = new TargetListSectionIr( targetList );

        DEBUG_LOGGER.debug( "generating explicit transformations for {}", this ); //$NON-NLS-1$

        // The "input" section is added only when input transformations exist. Otherwise the map
        // holds only the additional expressions.
        if( getInputTransformations() != null )
        {
            section.name().set( "input" ); //$NON-NLS-1$
            if( getInputTransformations().getStartFieldSet() != null )
            {
                section.selection().set( toSelection( getInputTransformations().getStartFieldSet() ) );
                DEBUG_LOGGER.trace( "selection is {}", section.selection().get() ); //$NON-NLS-1$
            }
            else
            {
                DEBUG_LOGGER.trace( "no selection, using default" ); //$NON-NLS-1$
            }
            if( getInputTransformations().getFieldPrefix() != null )
            {
                section.fieldPrefix().set( getInputTransformations().getFieldPrefix() );
                DEBUG_LOGGER.trace( "field prefix is {}", section.fieldPrefix().get() ); //$NON-NLS-1$
            }
            else
            {
                DEBUG_LOGGER.trace( "no field prefix" ); //$NON-NLS-1$
            }
            if( getInputTransformations().getFieldSuffix() != null )
            {
                section.fieldSuffix().set( getInputTransformations().getFieldSuffix() );
                DEBUG_LOGGER.trace( "field suffix is {}", section.fieldSuffix().get() ); //$NON-NLS-1$
            }
            else
            {
                DEBUG_LOGGER.trace( "no field suffix" ); //$NON-NLS-1$
            }

            if( getInputTransformations().getTransformations() != null )
            {
                for( InputTransformationConfig transformation : getInputTransformations().getTransformations() )
                {
                    final Action action = toAction( transformation.getOperation() );
                    // A null name or expression is passed on as an empty string, so every field
                    // change gets a non-null string.
                    final String fieldName = transformation.getFieldName() == null ? "" : transformation.getFieldName(); //$NON-NLS-1$
                    final String expression =
                        transformation.getExpression() == null ? "" : transformation.getExpression(); //$NON-NLS-1$
                    section
                        .addFieldChange( new TargetFieldChangeIr( action,
                            LocatedString.wrap( fieldName, section ),
                            LocatedString.wrap( expression, section ) ) );
                    DEBUG_LOGGER.trace( "input transformation {} {}: <{}>", action, fieldName, expression ); //$NON-NLS-1$
                }
            }
            else
            {
                DEBUG_LOGGER.trace( "no input transformations" ); //$NON-NLS-1$
            }

            // add the section with the input transformations and prefix etc...
            targetList.addFieldSection( section );
        }

        if( getAdditionalTransformations() != null )
        {
            // Additional transformations keep their configured order. They go into the target
            // list's additional expressions rather than the section, and their location is the
            // target list.
            for( AdditionalTransformationConfig transformation : this.config.getAdditionalTransformations() )
            {
                final Action action = toAction( transformation.getOperation() );
                final String fieldName = transformation.getFieldName() == null ? "" : transformation.getFieldName(); //$NON-NLS-1$
                final String expression =
                    transformation.getExpression() == null ? "" : transformation.getExpression(); //$NON-NLS-1$
                targetList.additionalExpressions().add( new TargetFieldChangeIr( action,
                    LocatedString.wrap( fieldName, targetList ),
                    LocatedString.wrap( expression, targetList ) ) );
                DEBUG_LOGGER.trace( "additional transformation {} {}: <{}>", action, fieldName, expression ); //$NON-NLS-1$
            }
        }
        else
        {
            DEBUG_LOGGER.trace( "no additional transformations" ); //$NON-NLS-1$
        }

        // add one input port and one output port after the field definitions
        irMgr.addInputPort( map, null, 1, null );
        irMgr.addOutputPort( map, null, 1, null, String.format( "out:%s_1", mapName ) ); //$NON-NLS-1$

        // This count covers only the input section, not the additional expressions.
        DEBUG_LOGGER.trace( "generated {} explicit transformations", section.fieldChanges().size() ); //$NON-NLS-1$

        return map;
    }

    /**
     * Converts the configured start field set to the target list selection.
     */
    private Selection toSelection( final IInputTransformations.StartFieldSetType startFieldSet )
    {
        switch( startFieldSet )
        {
            case ALL:
            {
                return Selection.ALL;
            }
            case NONE:
            {
                return Selection.NONE;
            }
            default:
            {
                // With assertions disabled, an unrecognised value falls through and becomes
                // Selection.NONE.
                assert false;
            }
        }
        return Selection.NONE;
    }

    /**
     * Converts the configured input transformation operation to the target list action.
     */
    private Action toAction( final IInputTransformation.OperationType operation )
    {
        switch( operation )
        {
            case DECLARE:
            {
                return Action.DECLARE;
            }
            case INCLUDE:
            {
                return Action.INCLUDE;
            }
            case REMOVE:
            {
                return Action.REMOVE;
            }
            case REPLACE:
            {
                return Action.REPLACE;
            }
            default:
            {
                assert false;
            }
        }
        // This is reached only for an unrecognised operation when assertions are disabled, and it
        // then yields DECLARE.
        return Action.DECLARE;
    }

    /**
     * Converts the configured additional transformation operation to the target list
     * action.
     */
    private Action toAction( final IAdditionalTransformation.OperationType operation )
    {
        switch( operation )
        {
            case ADD:
            {
                // ADD has no action of its own and is expressed as INCLUDE.
                return Action.INCLUDE;
            }
            case DECLARE:
            {
                return Action.DECLARE;
            }
            case REMOVE:
            {
                return Action.REMOVE;
            }
            case REPLACE:
            {
                return Action.REPLACE;
            }
            default:
            {
                assert false;
            }
        }
        // This is reached only for an unrecognised operation when assertions are disabled, and it
        // then yields DECLARE.
        return Action.DECLARE;
    }

    /**
     * Creates a map operator that converts tuples of {@code fromSchema} to
     * {@code toSchema}. The operator is named "from_[from]_to_[to]_default" and gets one
     * input port and one output port named "out:[operator name]_1". The derived
     * transformations are saved in a field section named "input" with selection ALL.<br>
     * <br>
     * No operator is generated if either schema is missing, the schemas are identical,
     * {@code toSchema} contains a capture field, or some field cannot be converted.
     *
     * @param irMgr
     *            The {@link IRManager} to use for generating the new operator.
     * @param fromSchema
     *            The schema from the upstream output port.
     * @param toSchema
     *            The schema that the upstream output tuples must conform to.
     * @param problems
     *            The list of problems for the current validation. If type conversion is
     *            not possible, a problem will be added to this list.
     *
     * @return a new {@link OperatorIr} representing the map operator or {@code null} if no
     *         transformations are required or no transformations could be determined.
     */
    OperatorIr generateDefaultTransforms( final IRManager irMgr, final Schema fromSchema, final Schema toSchema,
        final FlowValidationProblemList problems )
    {
        assert irMgr != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "irMgr" ); //$NON-NLS-1$
        assert problems != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "problems" ); //$NON-NLS-1$

        DEBUG_LOGGER.debug( "generating default transformations for {}", this ); //$NON-NLS-1$

        if( fromSchema == null )
        {
            DEBUG_LOGGER.debug( "no from schema, no default transformations can be generated" ); //$NON-NLS-1$
            return null;
        }

        if( toSchema == null )
        {
            DEBUG_LOGGER.debug( "no to schema, no default transformations can be generated" ); //$NON-NLS-1$
            return null;
        }

        // All early exits happen before any operator is created. Identical schemas need no map at
        // all.
        if( fromSchema.equals( toSchema ) )
        {
            DEBUG_LOGGER.debug( "from and to schemas are identical, no default transformations required" ); //$NON-NLS-1$
            return null;
        }

        // check to see if receiving schema has a capture field
        if( containsCaptureField( toSchema ) )
        {
            DEBUG_LOGGER
                .debug( "to schema contains a capture field, no default transformations will be generated" ); //$NON-NLS-1$
            return null;
        }

        // derive the operator name from both edge endpoints
        final String mapName = String.format( "from_%s_to_%s_default", //$NON-NLS-1$
            TypecheckUtils.toValidStreamBaseIdentifier( getFrom() ),
            TypecheckUtils.toValidStreamBaseIdentifier( getTo() ) );
        final OperatorIr map = irMgr.createOperatorIR( mapName, "map", //$NON-NLS-1$
            new FlowElementInfo( this.flowID, this.id, this.config.getDescription(), this.config.getLabel() ) );
        final MapParamsIr params = (MapParamsIr) map.getOpParams();
        final TargetListIr targetList = params.getTargetList();
        // save all field definitions in a single field section
        final TargetListSectionIr section = new TargetListSectionIr( targetList );

        // The empty path marks the top-level tuple. On failure the problems have already been
        // recorded, and the caller gets null.
        if( !doTupleTransform( fromSchema, toSchema, "", section, problems ) ) //$NON-NLS-1$
        {
            return null;
        }

        section.name().set( "input" ); //$NON-NLS-1$
        // Fields whose types already match get no field change. The ALL selection is what carries
        // them into the output.
        section.selection().set( Selection.ALL );

        // add the section with the default transformations
        targetList.addFieldSection( section );

        // add one input port and one output port after the field definitions
        irMgr.addInputPort( map, null, 1, null );
        irMgr.addOutputPort( map, null, 1, null, String.format( "out:%s_1", mapName ) ); //$NON-NLS-1$

        DEBUG_LOGGER.trace( "generated {} default transformations", section.fieldChanges().size() ); //$NON-NLS-1$

        return map;
    }

    /**
     * Determines if schema contains a capture field. No default transformations are
     * determined for schemas with capture fields.
     */
    private boolean containsCaptureField( final Schema schema )
    {
        // Only top-level fields are examined. A capture field inside a nested tuple is not found
        // here.
        for( final Field f : schema.getFields() )
        {
            if( f.getDataType().equals( DataType.CAPTURE ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the fields of {@code fromSchema} and {@code toSchema} by name. Fields only
     * present in {@code toSchema} are included with a null value of their type, fields only
     * present in {@code fromSchema} are removed. For fields present in both with different
     * types, a conversion is added to {@code section} if possible; nested tuples are
     * processed recursively. Fields that cannot be converted result in a problem being
     * added to {@code problems}.
     *
     * @param fromSchema
     *            The schema from the upstream output port. Must not be {@code null}.
     * @param toSchema
     *            The schema that the upstream output tuples must conform to. Must not be
     *            {@code null}.
     * @param currentPath
     *            The path of the tuple containing the current fields.
     * @param section
     *            The section to add transformations to.
     * @param problems
     *            The flow validation problems that will be updated if a type cannot be
     *            converted.
     *
     * @return {@code true} if no new errors were added to {@code problems};
     *         {@code false} otherwise.
     */
    private boolean doTupleTransform( final Schema fromSchema, final Schema toSchema, final String currentPath,
        final TargetListSectionIr section, final FlowValidationProblemList problems )
    {
        boolean success = true;

        DEBUG_LOGGER.debug( "generating default transformations for schemas" ); //$NON-NLS-1$

        // Success is judged by comparing error counts before and after. Errors added by recursive
        // calls for nested tuples are included, and errors from before this call do not count.
        final int startProblemCount = problems.getErrorCount();
        // look for fields on to schema that are missing from from schema
        for( Field toField : toSchema.getFields() )
        {
            try
            {
                // we are looking to see if the field exists
                fromSchema.getField( toField.getName() );
            }
            catch( TupleException e )
            {
                // the field is missing from the from schema, include it with a null
                // value of its type
                final Action action = Action.INCLUDE;
                // The path is built from the enclosing tuple's path, so a nested field is
                // addressed from the top-level tuple.
                final String fieldPath = ConfigUtils.appendToPath( currentPath, toField.getName() );
                // The null value is typed by lowercasing the DataType's string form. A type whose
                // string form is "INT" gives "int(null)".
                final String expression = String.format( "%s(null)", toField.getDataType().toString().toLowerCase() ); //$NON-NLS-1$
                section
                    .addFieldChange( new TargetFieldChangeIr( action,
                        LocatedString.wrap( fieldPath ),
                        LocatedString.wrap( expression ) ) );
                DEBUG_LOGGER.trace( "from schema is missing field present in to schema, adding {} {}: <{}>", action, //$NON-NLS-1$
                    fieldPath,
                    expression );
            }
        }

        // loop through the from schema attempting to find corresponding to schema
        // fields
        for( Field fromField : fromSchema.getFields() )
        {
            final String fieldPath = ConfigUtils.appendToPath( currentPath, fromField.getName() );
            Field toField = null;
            try
            {
                // look the field up by name
                toField = toSchema.getField( fromField.getName() );
            }
            catch( TupleException e )
            {
                // the field is missing from the to schema, remove it
                final Action action = Action.REMOVE;
                // A REMOVE needs no expression, so an empty one is passed.
                section
                    .addFieldChange( new TargetFieldChangeIr( action,
                        LocatedString.wrap( fieldPath ),
                        LocatedString.wrap( "" ) ) ); //$NON-NLS-1$
                DEBUG_LOGGER.trace( "to schema is missing field present in from schema, adding {} {}", action, //$NON-NLS-1$
                    fieldPath );

                // skip over to next field if exists
                continue;
            }

            final DataType fromType = fromField.getDataType();

            // Comparing the complete types catches differences that the base type alone hides.
            // Examples are two tuples with different nested schemas, or two lists with different
            // element types.
            if( toField.getCompleteDataType().equals( fromField.getCompleteDataType() ) )
            {
                DEBUG_LOGGER.trace(
                    "from schema and to schema have identical field {} type {}, no transformations", //$NON-NLS-1$
                    fromField.getName(),
                    fromType );
            }
            else
            {
                // create a single replace action for the matched field if both can
                // be converted otherwise add a problem
                switch( toField.getDataType() )
                {
                    // Only these targets are handled through the conversion table. A missing table
                    // entry for the source type still produces a problem there.
                    case BLOB:
                    case BOOL:
                    case DOUBLE:
                    case INT:
                    case LONG:
                    case STRING:
                    {
                        doSimpleTransform( fromField, toField, fieldPath, section, problems );
                        break;
                    }
                    case TUPLE:
                    {
                        // a tuple can only be derived from another tuple
                        if( !fromField.getDataType().equals( DataType.TUPLE ) )
                        {
                            DEBUG_LOGGER.trace(
                                "to schema field {} type is TUPLE and from schema type is {}, no transformation possible", //$NON-NLS-1$
                                fromField.getName(),
                                fromField.getDataType() );
                            addCannotTransformProblem( problems, fieldPath, fromField.getDataType(),
                                toField.getDataType() );
                        }
                        else
                        {
                            // The return value is ignored. Any nested errors raise the error count
                            // that is checked at the end of the outer call.
                            doTupleTransform( fromField.getCompleteDataType().getSchema(),
                                toField.getCompleteDataType().getSchema(), fieldPath, section, problems );
                        }
                        break;
                    }
                    // These target types are never derived. This includes two LIST fields that
                    // differ only in element type and a TIMESTAMP field fed from any other type.
                    case CAPTURE:
                    case FUNCTION:
                    case LIST:
                    case TIMESTAMP:
                    {
                        DEBUG_LOGGER.trace(
                            "from schema field {} type is {}, no transformation possible", //$NON-NLS-1$
                            fromField.getName(),
                            fromField.getDataType() );

                        addCannotTransformProblem( problems, fieldPath, fromField.getDataType(),
                            toField.getDataType() );
                        break;
                    }
                    default:
                    {
                        DEBUG_LOGGER.trace( "unknown from schema field {} type {}, ignoring", //$NON-NLS-1$
                            fromField.getName(),
                            fromField.getDataType() );
                        // With assertions disabled, an unknown type is skipped without adding a
                        // problem, so it does not make the transform fail.
                        assert false;
                        break;
                    }
                }
            }
        }

        // A false result means at least one error was added during this call or its nested calls.
        if( startProblemCount != problems.getErrorCount() )
        {
            DEBUG_LOGGER.debug( "{} errors during default transformation generation", //$NON-NLS-1$
                problems.getErrorCount() - startProblemCount );
            success = false;
        }

        return success;
    }

    /**
     * Checks to see if {@code fromField} can be converted to {@code toField} and if so
     * adds the default field transformation to section. If not possible, a problem is
     * added to {@code problems}.
     *
     * @param fromField
     *            The field on the sending schema. Should be a non-complex type such as a
     *            numeric type. Must not be {@code null}.
     * @param toField
     *            The field on the receiving schema. Should be a non-complex type such as a
     *            numeric type. Must not be {@code null}.
     * @param currentPath
     *            The fully qualified path to the field.
     * @param section
     *            The section to add the default transformation to.
     * @param problems
     *            The problem list to update if the field cannot be converted.
     */
    private void doSimpleTransform( final Field fromField, final Field toField, final String currentPath,
        final TargetListSectionIr section, final FlowValidationProblemList problems )
    {
        final DataType fromType = fromField.getDataType();

        if( fromType.equals( toField.getDataType() ) )
        {
            DEBUG_LOGGER.trace(
                "from schema and to schema have identical field {} type {}, no transformations", //$NON-NLS-1$
                fromField.getName(),
                fromType );
        }
        else
        {
            // The outer key is the target type, matching how the table is built. A target type
            // with no inner map is treated the same as a missing source entry.
            final Map<DataType, String> exprMap = SIMPLE_CONVERSIONS.get( toField.getDataType() );
            String exprTemplate;
            if( exprMap == null || (exprTemplate = exprMap.get( fromType )) == null )
            {
                DEBUG_LOGGER.trace( "no mapping from field {} {} to {}, no transformation possible", //$NON-NLS-1$
                    fromField.getName(),
                    fromField.getDataType(),
                    toField.getDataType() );
                addCannotTransformProblem( problems, currentPath, fromField.getDataType(), toField.getDataType() );
            }
            else
            {
                final Action action = Action.REPLACE;
                // The field is converted in place under its own path. For example, a LONG field
                // "ts" becoming STRING gives "string(ts)" for path "ts".
                String expression = String.format( exprTemplate, currentPath );
                section
                    .addFieldChange( new TargetFieldChangeIr( Action.REPLACE,
                        LocatedString.wrap( currentPath ),
                        LocatedString.wrap( expression ) ) );
                DEBUG_LOGGER.trace( "adding {} {}: <{}>", action, currentPath, expression ); //$NON-NLS-1$
            }
        }
    }

    /**
     * Add a problem to the specified problem list indicating that the edge cannot be
     * transformed when converting from {@code fromDataType} to {@code toDataType}.
     */
    private void addCannotTransformProblem( final FlowValidationProblemList problems, final String currentPath,
        final DataType fromDataType, final DataType toDataType )
    {
        // Error severity matters here. doTupleTransform counts only errors, so this entry is what
        // makes the default transform fail.
        problems.add( new FlowValidationProblem( FlowValidationProblem.SeverityLevel.Error,
            FlowValidationProblem.ProblemType.BlockInstanceSchemaMismatch, FlowValidationProblem.EntityType.Edge,
            this.id, currentPath, MessageFormat.format( EngineMessageBundle.EDGE_CANNOT_TRANSFORM, this.id,
                currentPath,
                fromDataType,
                toDataType ) ) );
    }
}
