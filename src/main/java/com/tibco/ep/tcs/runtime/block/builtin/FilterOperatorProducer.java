package com.tibco.ep.tcs.runtime.block.builtin;

import com.streambase.sb.ir.OperatorIr;
import com.streambase.sb.ir.parameters.FilterParamsIr;
import com.streambase.sb.util.Location;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.config.DataInputPortConfig;
import com.tibco.ep.tcs.runtime.config.DataOutputPortConfig;
import com.tibco.ep.tcs.runtime.config.ICustomOperatorProducer;
import com.tibco.ep.tcs.runtime.config.TupleSchemaFactory;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A producer for a Filter operator.
 */
public class FilterOperatorProducer implements ICustomOperatorProducer {

   /**
    * The URL of the schema for which this object produces configuration.
    */
   static final String FILTER_CONFIG_SCHEMA =
      "classpath:/com/tibco/ep/tcs/runtime/block/builtin/FilterConfig.schema"; //$NON-NLS-1$

   /**
    * The key used in the HOCON representation for the operator's default output port.
    */
   private static final String DEFAULT_OUTPUT_PORT_NAME_KEY = "defaultOutputPortName"; //$NON-NLS-1$

   /**
    * The key used in the HOCON representation for the operator's input port.
    */
   private static final String INPUT_PORT_KEY = "inputPort"; //$NON-NLS-1$

   /**
    * The key used in the HOCON representation for the operator's output port.
    */
   private static final String OUTPUT_PORTS_KEY = "outputPorts"; //$NON-NLS-1$

   /**
    * The key used in the HOCON representation for the operator's predicate.
    */
   private static final String PREDICATE_KEY = "predicate"; //$NON-NLS-1$

   /**
    * The always true filter predicate.
    */
   private static final String TRUE_PREDICATE = "true"; //$NON-NLS-1$


   /**
    * Returns <code>true</code> if the supplied schema names the schema for which this object
    * produces configuration, <code> false</code> otherwise.
    *
    * @param schemaURL
    *           The URL of the schema.
    * @return <code>true</code> if the schema is processed by this builder, <code> false</code>
    *         otherwise.
    */
   @Override
   public boolean canProcessConfigurationsFor( final String schemaURL ) {
      assert schemaURL != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE,
         "schemaURL" ); //$NON-NLS-1$

      return FILTER_CONFIG_SCHEMA.equals( schemaURL );
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public void validate( final Config config, final FlowValidationProblemList problems ) {
   }


   /**
    * The returned type does not depend on config, which only has to be non-null.
    */
   @Override
   public String getOperatorIRType( final Config config ) {
      assert config != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "config" ); //$NON-NLS-1$

      return "filter"; //$NON-NLS-1$
   }


   @Override
   public void configureOperatorIR( final OperatorIr operatorIR, final Config config ) {
      assert operatorIR != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE,
         "operatorIR" ); //$NON-NLS-1$
      assert config != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "config" ); //$NON-NLS-1$

      // The cast relies on the operator carrying filter parameters, matching the "filter" type
      // reported by getOperatorIRType; any other parameter kind fails with ClassCastException.
      final FilterParamsIr params = (FilterParamsIr) operatorIR.opParams().get();

      // Predicates are listed in the same order in which getOutputPorts numbers the ports, so
      // predicate i belongs to port i+1; reordering either loop pairs predicates with the wrong
      // ports. The outputPorts key is required, since getConfigList throws when it is absent.
      final List< String > predicates = new ArrayList<>();
      for ( final Config portConfig : config.getConfigList( OUTPUT_PORTS_KEY ) )
         predicates.add( ConfigUtils.getString( portConfig, PREDICATE_KEY ) );

      // The default port matches everything and comes last in both methods. Example: two
      // configured ports plus a default give predicates [p1, p2, "true"] for ports 1, 2 and 3.
      if ( config.hasPath( DEFAULT_OUTPUT_PORT_NAME_KEY ) )
         predicates.add( TRUE_PREDICATE );

      params.setPredicateList( predicates, Location.NOWHERE );
   }


   @Override
   public Map< String, DataInputPortConfig > getInputPorts( final Config config,
      final TupleSchemaFactory tupleSchemaFactory, final FlowValidationProblemList problems ) {
      assert config != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "config" ); //$NON-NLS-1$
      assert tupleSchemaFactory != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE,
         "tupleSchemaFactory" ); //$NON-NLS-1$
      assert problems != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "problems" ); //$NON-NLS-1$

      // When no inputPort config is returned, an empty config is used instead, so the operator
      // always has exactly one input port, numbered 1 and required.
      final Config inputPortConfig = ConfigUtils.getConfig( config, INPUT_PORT_KEY );
      final DataInputPortConfig inputPort =
         new DataInputPortConfig( inputPortConfig == null ? ConfigFactory.empty()
            : inputPortConfig, tupleSchemaFactory, problems )
            .setPortNumber( 1 )
            .setRequired( true );

      final Map< String, DataInputPortConfig > inputPorts = new LinkedHashMap<>();
      inputPorts.put( inputPort.getName(), inputPort );

      return inputPorts;
   }


   @Override
   public Map< String, DataOutputPortConfig > getOutputPorts( final Config config ) {
      assert config != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "config" ); //$NON-NLS-1$

      final Map< String, DataOutputPortConfig > outputPorts = new LinkedHashMap<>();
      // Port numbers start at 1. After the loop, currPort is one past the last configured port,
      // which is the number the default port takes.
      int currPort = 1;

      for ( final Config portConfig : config.getConfigList( OUTPUT_PORTS_KEY ) ) {
         final DataOutputPortConfig outputPort =
            new DataOutputPortConfig( portConfig )
               .setPortNumber( currPort++ )
               .setRequired( true );
         outputPorts.put( outputPort.getName(), outputPort );
      }

      // The default port has only a name and no predicate of its own; its "true" predicate is
      // appended by configureOperatorIR.
      if ( config.hasPath( DEFAULT_OUTPUT_PORT_NAME_KEY ) ) {
         final DataOutputPortConfig outputPort =
            new DataOutputPortConfig()
               .setName( ConfigUtils.getString( config, DEFAULT_OUTPUT_PORT_NAME_KEY ) )
               .setPortNumber( currPort )
               .setRequired( true );
         outputPorts.put( outputPort.getName(), outputPort );
      }

      return outputPorts;
   }
}
