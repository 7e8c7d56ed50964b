/*
 * Declares the two properties that StreamBase tooling exposes for ErrorInputEnricher: a required
 * flowID and an optional list of match schemas. Both are bound by name to the enricher's getter
 * and setter pairs.
 */
package com.tibco.ep.tcs.runtime.block;

import com.streambase.sb.operator.parameter.SBPropertyDescriptor;
import com.streambase.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * BeanInfo for the error input enricher adapter.
 */
public class ErrorInputEnricherBeanInfo extends SBSimpleBeanInfo {

   // ////////////////////////////////////////////////////////////////////////////////////
   // CONSTANTS
   // ////////////////////////////////////////////////////////////////////////////////////

   private static final String FLOW_ID = "flowID";
   /**
    * These strings must match the bean property names behind setFlowID/getFlowID and
    * setMatchSchemas/getMatchSchemas, because the descriptors bind by JavaBeans property name.
    */
   private static final String MATCH_SCHEMAS = "matchSchemas";

   // ////////////////////////////////////////////////////////////////////////////////////
   // CONSTRUCTORS
   // ////////////////////////////////////////////////////////////////////////////////////

   public ErrorInputEnricherBeanInfo() {
      super();
   }

   // ////////////////////////////////////////////////////////////////////////////////////
   // SBBEANINFO INSTANCE METHODS
   // ////////////////////////////////////////////////////////////////////////////////////

   @Override
   public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

      // There is no optional() call here, so flowID is required, and the enricher's typecheck also
      // rejects a null flowID.
      SBPropertyDescriptor flowIDProp = new SBPropertyDescriptor(FLOW_ID,
            ErrorInputEnricher.class)
         .displayName("This adapter's flow identifier")
         .description("This adapter's flow identifier");

      // optional() lets matchSchemas stay unset; ErrorInputEnricher.typecheck then creates only
      // the single string-typed fallback port.
      SBPropertyDescriptor matchSchemasProp = new SBPropertyDescriptor(MATCH_SCHEMAS,
            ErrorInputEnricher.class)
        .displayName("List of schemas to match against")
        .description("List of schemas to match against")
        .optional();

      return new SBPropertyDescriptor[] {
         flowIDProp,
         matchSchemasProp
      };
   }
}
