package com.tibco.ep.tcs.runtime.block.builtin;

import com.streambase.sb.client.internal.StorageMethod;
import com.streambase.sb.ir.OperatorIr;
import com.streambase.sb.ir.parameters.JavaParamsIr;
import com.streambase.sb.operator.TypecheckException;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.config.DataInputPortConfig;
import com.tibco.ep.tcs.runtime.config.DataOutputPortConfig;
import com.tibco.ep.tcs.runtime.config.ICustomOperatorProducer;
import com.tibco.ep.tcs.runtime.config.TupleSchemaFactory;
import com.typesafe.config.Config;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A producer for a Java operator.
 */
public class JavaOperatorProducer implements ICustomOperatorProducer {

   /**
    * The URL of the schema for which this object produces configuration.
    */
   static final String JAVA_CONFIG_SCHEMA =
      "classpath:/com/tibco/ep/tcs/runtime/block/builtin/JavaConfig.schema"; //$NON-NLS-1$

   /**
    * The key used in the HOCON representation for an operator's input ports.
    */
   private static final String INPUT_PORTS_KEY = "inputPorts"; //$NON-NLS-1$

   /**
    * The key used in the HOCON representation for a name.
    */
   private static final String NAME_KEY = "name"; //$NON-NLS-1$

   /**
    * The key used in the HOCON representation for the list of operator parameters.
    */
   private static final String OPERATOR_PARAMETERS_KEY = "operatorParameters"; //$NON-NLS-1$

   /**
    * The key used in the HOCON representation for an operator's output ports.
    */
   private static final String OUTPUT_PORTS_KEY = "outputPorts"; //$NON-NLS-1$

   /**
    * The key used in the HOCON representation for a value.
    */
   private static final String VALUE_KEY = "value"; //$NON-NLS-1$


   /**
    * Returns <code>true</code> if the supplied schema names the schema for which this object
    * produces configuration, <code> false</code> otherwise.
    *
    * @param schemaURL
    *           the URL of the schema.
    * @return <code>true</code> if the schema is processed by this builder, <code> false</code>
    *         otherwise.
    */
   @Override
   public boolean canProcessConfigurationsFor( final String schemaURL ) {
      assert schemaURL != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE,
         "schemaURL" ); //$NON-NLS-1$

      return JAVA_CONFIG_SCHEMA.equals( schemaURL );
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public void validate( final Config config, final FlowValidationProblemList problems ) {
   }


   @Override
   public String getOperatorIRType( final Config config ) {
      assert config != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "config" ); //$NON-NLS-1$

      return "java"; //$NON-NLS-1$
   }


   @Override
   public void configureOperatorIR( final OperatorIr operatorIR, final Config config ) {
      assert operatorIR != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE,
         "operatorIR" ); //$NON-NLS-1$
      assert config != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "config" ); //$NON-NLS-1$

      // The cast relies on the operator carrying Java parameters, matching the "java" type
      // reported by getOperatorIRType; any other parameter kind fails with ClassCastException.
      final JavaParamsIr params = (JavaParamsIr) operatorIR.opParams().get();

      // Operator parameters are optional, but each entry needs both a name and a value or
      // getString throws. Numeric and boolean values are read in their string form.
      if ( config.hasPath( OPERATOR_PARAMETERS_KEY ) )
         for ( final Config param : config.getConfigList( OPERATOR_PARAMETERS_KEY ) ) {
            final String name = param.getString( NAME_KEY );
            final String value = param.getString( VALUE_KEY );

            // Three names fill typed fields; every other name is passed through unchanged in
            // remainder. For start:state, any value other than "true", ignoring case, means false.
            if ( "javaclass".equals( name ) ) //$NON-NLS-1$
               params.javaClass().set( value );
            else if ( "start:state".equals( name ) ) //$NON-NLS-1$
               params.startWithApp().set( Boolean.valueOf( value ) );
            else if ( "storage-method".equals( name ) ) //$NON-NLS-1$
               try {
                  params.storageMethod().set( StorageMethod.parse( value ) );
               } catch ( final TypecheckException e ) {
                  // configureOperatorIR declares no checked exceptions, so a storage method that
                  // does not parse is rethrown wrapped in InternalErrorException.
                  throw new InternalErrorException( e );
               }
            else
               params.remainder().put( name, value );
         }
   }


   @Override
   public Map< String, DataInputPortConfig > getInputPorts( final Config config,
      final TupleSchemaFactory tupleSchemaFactory, final FlowValidationProblemList problems ) {
      assert config != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "config" ); //$NON-NLS-1$
      assert tupleSchemaFactory != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE,
         "tupleSchemaFactory" ); //$NON-NLS-1$
      assert problems != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "problems" ); //$NON-NLS-1$

      final Map< String, DataInputPortConfig > inputPorts = new LinkedHashMap<>();
      // Unlike in the generic adapter, inputPorts is required here, and getConfigList throws when
      // it is missing. Ports keep list order, and a later port with a repeated name replaces the
      // earlier entry.
      for ( final Config portConfig : config.getConfigList( INPUT_PORTS_KEY ) ) {
         final DataInputPortConfig inputPort = new DataInputPortConfig( portConfig, tupleSchemaFactory, problems );
         inputPorts.put( inputPort.getName(), inputPort );
      }

      return inputPorts;
   }


   @Override
   public Map< String, DataOutputPortConfig > getOutputPorts( final Config config ) {
      assert config != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "config" ); //$NON-NLS-1$

      final Map< String, DataOutputPortConfig > outputPorts = new LinkedHashMap<>();
      // The same rules apply as for input ports: outputPorts is required, list order is kept, and
      // a repeated name keeps the later port.
      for ( final Config portConfig : config.getConfigList( OUTPUT_PORTS_KEY ) ) {
         final DataOutputPortConfig outputPort = new DataOutputPortConfig( portConfig );
         outputPorts.put( outputPort.getName(), outputPort );

      }
      return outputPorts;
   }
}
