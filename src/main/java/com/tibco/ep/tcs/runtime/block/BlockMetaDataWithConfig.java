package com.tibco.ep.tcs.runtime.block;

import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationResult;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.config.BlockMetaDataWithAttachedHOCONsConfig;
import com.tibco.ep.tcs.runtime.config.TransformationConfig;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Block metadata whose definition carries attached HOCON configurations and substitution variable
 * transformations. The accessors below cast getConfig(), so the config must be a
 * BlockMetaDataWithAttachedHOCONsConfig.
 */
abstract class BlockMetaDataWithConfig extends BlockMetaData
{
  ////////////////////////////////////////////////////////////////////////////
  // Class - BlockWithConfigInstanceState
  ////////////////////////////////////////////////////////////////////////////
  
  abstract class BlockWithConfigInstanceState extends BlockInstanceState
  {
    /**
     * Filled by validate with one entry per attached configuration that produced a document, in
     * attached order. A configuration that produced no document is skipped, so an index here need
     * not match its index in the attached list.
     */
    private final List<Config> substitutedAttachedConfigs       = new ArrayList<>();
    /**
     * Maps a substitution variable name to the string form of its evaluated value. Every attached
     * configuration is validated against this whole set.
     */
    private final Properties   svarValues                       = new Properties();

    // Constructor
    protected BlockWithConfigInstanceState(BlockManager blockMgr, FlowElementInfo flowElementInfo, Config blockInstanceConfig)
    {
      super(blockMgr, flowElementInfo, blockInstanceConfig);
    }

    /**
     * Results build up in svarValues and substitutedAttachedConfigs, and neither is cleared here.
     */
    @Override
    protected void validate(FlowValidationProblemList problems)
    {
      assert(problems!=null): MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,"problems");
      super.validate(problems);
      
      // Must have instantiated an expr evaluatr (in super class) before validating and
      // processing the substitution variable transformations and attached configs
      if(getExprEval()==null)
        return;

      // Run through the substitution variable transformations defined on the block defn.  If a
      // transformation cannot be evaluated, evaluateTransformation returns null.
      // Otherwise the transformation result will be placed into a Java Properties object, which will be
      // used to resolve substitution variable references in the configuration when the instance
      // attached config is validated.
      // The evaluated result must be a primitive (bool, number, string) at present.  If  
      // this is not the case, an error is added and no more processing occurs after the loop.
      int startProblemCount=problems.getErrorCount();
      // The error count above is taken after super.validate. Only errors from the transformations
      // below stop attached-config processing. Null here means no transformations.
      List<TransformationConfig> tlist=BlockMetaDataWithConfig.this.getSubstitutionVariableTransformations();
      if(tlist!=null)
      {
        for(TransformationConfig t : tlist)
        {
          ConfigValue res;
          // The type check runs only on a non-null result. A failed transformation leaves its
          // variable unbound, but the loop goes on so every failing transformation is reported.
          if(((res=evaluateTransformation(t,problems))!=null) && 
              checkPrimitiveResultType(res.valueType(),t.getFieldName(),problems))
          {
            // Add a binding for the substitution variable, using the string form of the
            // unwrapped value.
            svarValues.setProperty(t.getFieldName(),res.unwrapped().toString());
          }
        }
      }
      
      // If there were errors at this point, don't go any further.
      if(problems.getErrorCount()>startProblemCount)
        return;
      
      // Now, we will process each attached configuration one at a time by:
      // - performing schema validation using any substitution variable transformations performed
      //   above
      // - if a document was produced, cache off the substituted config that can be used by the block
      //   implementation when processing
      // - add appropriate problems to the validation output
      List<String> attachedConfigStrs=BlockMetaDataWithConfig.this.getAttachedConfigurationStrs();
      if(attachedConfigStrs!=null)
      {
        // The number is 1-based and advances for every configuration, whatever its outcome, so the
        // second attached configuration is described as 2.
        int confIdx=1;
        for(String rawConf : attachedConfigStrs)
        {
          // Perform schema validation, adding any problems to the problem list
          try(StringReader r=new StringReader(rawConf))
          {
            String sourceDesc=MessageFormat.format(BlockMessageBundle.BLOCK_ATTACHED_HOCON_CONFIG_SOURCE_DESC,BlockMetaDataWithConfig.this.getID(),confIdx++);
            
            // The substitution variables are passed so that references to them in the attached
            // text resolve to the transformed values.
            ValidationResult validationRes=getBlockManager().getSchemaValidator().validate(r,sourceDesc,svarValues);
            // Only Error keeps its severity, and every other level is reported as a Warning.
            validationRes.stream().forEach(
                p -> problems.add(
                  new FlowValidationProblem(
                    p.getSeverityLevel()==ValidationProblem.SeverityLevel.Error ?
                      FlowValidationProblem.SeverityLevel.Error : FlowValidationProblem.SeverityLevel.Warning,
                      FlowValidationProblem.ProblemType.BlockInvalidAttachedConfig,
                      FlowValidationProblem.EntityType.Block,
                      BlockMetaDataWithConfig.this.getID(),
                      p.getOrigin().toString(),
                      p.getDescription())));
            
            // With no document nothing is cached. The reasons have already been added to problems
            // above.
            if(validationRes.getDocument()!=null)
              substitutedAttachedConfigs.add(validationRes.getDocument());
          }
        }
      }
    }
    
    /**
     * Returns the live Properties filled by validate.
     */
    protected Properties getSvarValues()
    {
      return svarValues;
    }

    public List<Config> getSubstitutedAttachedConfigs()
    {
      // Empty until validate has run.
      return substitutedAttachedConfigs;
    }

    /**
     * Accepts STRING, BOOLEAN and NUMBER. Any other type, NULL, LIST and OBJECT included, adds an
     * Error naming the field and the allowed types, then returns false.
     */
    protected boolean checkPrimitiveResultType(ConfigValueType type, String fieldName, FlowValidationProblemList problems)
    {
      assert(type!=null): MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,"type");
      assert(fieldName!=null): MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,"fieldName");
      assert(problems!=null): MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,"problems");
      
      switch(type)
      {
        case STRING:
        case BOOLEAN:
        case NUMBER:
          return true;
          
        default:
          problems.add(
            new FlowValidationProblem(
              FlowValidationProblem.SeverityLevel.Error,
              FlowValidationProblem.ProblemType.BlockInvalidTransformResultType,
              FlowValidationProblem.EntityType.Block,
              BlockMetaDataWithConfig.this.getID(),
              fieldName,
              MessageFormat.format(
                BlockMessageBundle.BLOCK_INVALID_TRANSFORM_RESULT_TYPE,
                fieldName,
                type,
                Arrays.asList(
                  ConfigValueType.BOOLEAN,
                  ConfigValueType.NUMBER,
                  ConfigValueType.STRING))));
          return false;
      }
    }
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // BlockMetaDataWithConfig Members
  ////////////////////////////////////////////////////////////////////////////

  // Constructor
  BlockMetaDataWithConfig(String id, BlockMetaDataWithAttachedHOCONsConfig config)
  {
    super(id, config);
  }
  
  /**
   * Null when the definition has no transformations.
   */
  List<TransformationConfig> getSubstitutionVariableTransformations()
  {
    return ((BlockMetaDataWithAttachedHOCONsConfig)getConfig()).getSubstitutionVariableTransformations();
  }

  /**
   * Null when the definition has no attached configurations.
   */
  List<String> getAttachedConfigurationStrs()
  {
    return ((BlockMetaDataWithAttachedHOCONsConfig)getConfig()).getAttachedConfigurations();
  }
  
  /**
   * Adds to the set returned by super, so that set must be mutable. A null transformation list
   * adds nothing.
   */
  @Override
  protected Set<String> getTransformationExpressions()
  {
    Set<String> exprs=super.getTransformationExpressions();

    // Add all of the svar transformation expressions as well
    List<TransformationConfig> substitutionVariableTransformations=getSubstitutionVariableTransformations();
    if(substitutionVariableTransformations!=null)
      substitutionVariableTransformations.stream().forEach(svt -> exprs.add(svt.getExpression()));
    
    return exprs;
  }
}
