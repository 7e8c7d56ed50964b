package com.tibco.ep.tcs.runtime.block.builtin;

import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.config.DataInputPortConfig;
import com.tibco.ep.tcs.runtime.config.DataOutputPortConfig;
import com.tibco.ep.tcs.runtime.config.ICustomAdapterConfigProducer;
import com.tibco.ep.tcs.runtime.config.TupleSchemaFactory;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A producer for a Generic Adapter.
 */
public class GenericAdapterConfigProducer implements ICustomAdapterConfigProducer {

   /**
    * The URL of the schema for which this object produces configuration for generic input adapters.
    */
   static final String INPUT_ADAPTER_CONFIG_SCHEMA =
      "classpath:/com/tibco/ep/tcs/runtime/block/builtin/GenericInputAdapterConfig.schema"; //$NON-NLS-1$

   /**
    * The URL of the schema for which this object produces configuration for generic output
    * adapters.
    */
   static final String OUTPUT_ADAPTER_CONFIG_SCHEMA =
      "classpath:/com/tibco/ep/tcs/runtime/block/builtin/GenericOutputAdapterConfig.schema"; //$NON-NLS-1$

   /**
    * The key used in the HOCON representation for the list of adapter parameters.
    */
   private static final String ADAPTER_PARAMS_KEY = "adapterParameters"; //$NON-NLS-1$

   /**
    * The key used in the HOCON representation for an adapter's input ports.
    */
   private static final String INPUT_PORTS_KEY = "inputPorts"; //$NON-NLS-1$

   /**
    * The key used in the HOCON representation for a name.
    */
   private static final String NAME_KEY = "name"; //$NON-NLS-1$

   /**
    * The key used in the HOCON representation for an adapter's output ports.
    */
   private static final String OUTPUT_PORTS_KEY = "outputPorts"; //$NON-NLS-1$

   /**
    * The key used in the HOCON representation for a value.
    */
   private static final String VALUE_KEY = "value"; //$NON-NLS-1$


   /**
    * Returns <code>true</code> if the supplied schema names one of the schemas for which this
    * object produces configuration, <code> false</code> otherwise.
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

      // One producer serves both the input and the output adapter schemas, and every method below
      // reads the same keys for either.
      return INPUT_ADAPTER_CONFIG_SCHEMA.equals( schemaURL ) ||
             OUTPUT_ADAPTER_CONFIG_SCHEMA.equals( schemaURL );
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public Map< String, String > getEventFlowAdapterProperties( final Config config ) {
      assert config != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "config" ); //$NON-NLS-1$

      // Without adapterParameters the result is an empty, modifiable map.
      if ( config.hasPath( ADAPTER_PARAMS_KEY ) )
         return toPropertyBag( config.getList( ADAPTER_PARAMS_KEY ) );

      return new HashMap<>();
   }


   @Override
   public Map< String, DataInputPortConfig > getInputPorts( final Config config,
      final TupleSchemaFactory tupleSchemaFactory, final FlowValidationProblemList problems ) {
      assert config != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "config" ); //$NON-NLS-1$
      assert tupleSchemaFactory != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE,
         "tupleSchemaFactory" ); //$NON-NLS-1$
      assert problems != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "problems" ); //$NON-NLS-1$

      // Ports keep list order. When names repeat, the first port wins; without the merge function,
      // toMap would throw IllegalStateException.
      if ( config.hasPath( INPUT_PORTS_KEY ) )
         return config.getObjectList( INPUT_PORTS_KEY ).stream()
            .map( obj -> new DataInputPortConfig( obj.toConfig(), tupleSchemaFactory, problems ) )
            .collect( Collectors.toMap( inputPort -> inputPort.getName(), inputPort -> inputPort,
               ( a, b ) -> a, LinkedHashMap::new ) );

      // This empty map is immutable, unlike the one returned for missing adapter parameters.
      return Collections.emptyMap();
   }


   @Override
   public Map< String, DataOutputPortConfig > getOutputPorts( final Config config ) {
      assert config != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "config" ); //$NON-NLS-1$

      // The same rules apply as for input ports: list order is kept, the first of duplicate names
      // wins, and an absent key gives an immutable empty map.
      if ( config.hasPath( OUTPUT_PORTS_KEY ) )
         return config.getObjectList( OUTPUT_PORTS_KEY ).stream()
            .map( obj -> new DataOutputPortConfig( obj.toConfig() ) )
            .collect( Collectors.toMap( outputPort -> outputPort.getName(), outputPort -> outputPort,
               ( a, b ) -> a, LinkedHashMap::new ) );

      return Collections.emptyMap();
   }


   /**
    * Returns a map populated with the name-value pairs of the supplied list.
    *
    * @param nvPairs
    *           A list of objects, each holding a name and a value
    * @return Map<String,String> props
    */
   private Map< String, String > toPropertyBag( final List< ConfigValue > nvPairs ) {
      // Each list entry must be an object whose name and value are strings, or the casts throw
      // ClassCastException. A missing name or value, or a null value, throws NullPointerException.
      // For repeated names the first value is kept, and the HashMap does not keep list order.
      return nvPairs.stream()
         .collect( Collectors.toMap( nvPair -> (String) ( (ConfigObject) nvPair ).get( NAME_KEY ).unwrapped(),
            nvPair -> (String) ( (ConfigObject) nvPair ).get( VALUE_KEY ).unwrapped(),
            ( a, b ) -> a, HashMap::new ) );
   }
}
