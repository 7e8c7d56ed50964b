package com.tibco.ep.tcs.runtime.config;

import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.typesafe.config.Config;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Base class for any blocks which supports attached HOCON (or HOCON-compatible) configuration.
 */
public abstract class BlockMetaDataWithAttachedHOCONsConfig extends BlockMetaDataConfig
{
  ////////////////////////////////////////////////////////////////////////////
  // Static Members
  ////////////////////////////////////////////////////////////////////////////

  private static final String ATTACHED_CONFIGURATIONS_PROP="attachedConfigurations";
  /**
   * These keys are read by the Config constructor and written by fillMap. Renaming one changes
   * both the read and the written form.
   */
  private static final String SVAR_TRANSFORMATIONS_PROP="substitutionVariableTransformations";

  ////////////////////////////////////////////////////////////////////////////
  // Members
  ////////////////////////////////////////////////////////////////////////////

  private List<String> attachedConfigurations;
  /**
   * Null means never set, which differs from an empty list, and fillMap omits a null list
   * entirely.
   */
  private List<TransformationConfig> substitutionVariableTransformations;
  
  ////////////////////////////////////////////////////////////////////////////
  // Methods
  ////////////////////////////////////////////////////////////////////////////

  /** Create an empty BlockMetaDataWithAttachedHOCONsConfig. */
  public BlockMetaDataWithAttachedHOCONsConfig()
  {
    // default values only
  }
  
  /** Create an BlockMetaDataWithAttachedHOCONsConfig from the specified IBlockMetaDataWithAttachedHOCONs. 
   * @param source
   *    The source from which to initialize the new BlockMetaDataWithAttachedHOCONsConfig
   */
  public BlockMetaDataWithAttachedHOCONsConfig(IBlockMetaDataWithAttachedHOCONs source)
  {
    // Arrays from the source are copied into new ArrayLists, so the add methods can append to
    // them. A null array stays a null list.
    super(source);

    String[] sourceAttachedConfigurations=source.getAttachedConfigurations();
    if(sourceAttachedConfigurations!=null)
      attachedConfigurations=Arrays.stream(sourceAttachedConfigurations).collect(Collectors.toCollection(ArrayList::new));
    else
      attachedConfigurations=null;

    ITransformation[] sourceSubstitutionVariableTransformations=source.getSubstitutionVariableTransformations();
    if(sourceSubstitutionVariableTransformations!=null)
      substitutionVariableTransformations=
        Arrays.stream(sourceSubstitutionVariableTransformations).
               map(t -> new TransformationConfig(t)).
               collect(Collectors.toCollection(ArrayList::new));
    else
      substitutionVariableTransformations=null;
  }
  
  /** Create an BlockMetaDataWithAttachedHOCONsConfig from the specified Config. 
   * @param config
   *    The Config object from which to initialize the new BlockMetaDataWithAttachedHOCONsConfig
   */
  public BlockMetaDataWithAttachedHOCONsConfig(Config config)
  {
    super(config);

    // Stored as returned, so this field may be null.
    attachedConfigurations=ConfigUtils.getStringList(config,ATTACHED_CONFIGURATIONS_PROP);
    
    List<? extends Config> sourceSubstitutionVariableTransformations=ConfigUtils.getConfigList(config,SVAR_TRANSFORMATIONS_PROP);
    // A missing transformation list leaves the field null rather than empty.
    if(sourceSubstitutionVariableTransformations!=null)
      substitutionVariableTransformations=
      sourceSubstitutionVariableTransformations.stream().
              map(t -> new TransformationConfig(t)).
              collect(Collectors.toCollection(ArrayList::new));
    else
      substitutionVariableTransformations=null;
  }
  
  /** Get the cofigurations attached to the block definition.
   *  
   * @return
   *    A list of strings representing the configurations attached to the block definition.
   */
  public List<String> getAttachedConfigurations()
  {
    // Returns the held list itself, which may be null.
    return attachedConfigurations;
  }
  
  /** Set the list of configurations attached to the block definition. 
   * @param attachedConfigurations
   *    The list of configurations attached to the block definition.
   * @return
   *    This BlockMetaDataWithAttachedHOCONsConfig
   */
  public BlockMetaDataWithAttachedHOCONsConfig setAttachedConfigurations(List<String> attachedConfigurations)
  {
    // Keeps the caller's list, so later changes by the caller show through. Passing null clears
    // the attached configurations.
    this.attachedConfigurations=attachedConfigurations;
    return this;
  }
  
  /** Add an entry to the list of configurations attached to the block definition.  If the
   * list doesn't yet exist, a new one will be created.  
   * 
   * @param attachedConfiguration
   *    The entry to add to the list of attached configurations.
   * @return
   *    This BlockMetaDataWithAttachedHOCONsConfig
   */
  public BlockMetaDataWithAttachedHOCONsConfig addAttachedConfiguration(String attachedConfiguration)
  {
    assert(attachedConfiguration!=null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,"attachedConfiguration");
    
    // Created on first add, so a definition that never adds anything keeps null.
    if(attachedConfigurations==null)
      attachedConfigurations=new ArrayList<>();
      
    attachedConfigurations.add(attachedConfiguration);
    return this;
  }

  /** Get all of the configuration substitution variables transformations added to the block definition.
   *  
   * @return
   *    A list of TransformationConfigs representing the configuration substitution variables transformations 
   *    added to the block definition.  Null will be returned if no substitution variable transformations 
   *    have been added.
   */
  public List<TransformationConfig> getSubstitutionVariableTransformations()
  {
    return substitutionVariableTransformations;
  }

  /** Set the listof configuration substitution variables transformations used by the block definition. 
   * @param substitutionVariableTransformations
   *    The list of configuration substitution variables transformations used by the block definition. 
   * @return
   *    This BlockMetaDataWithAttachedHOCONsConfig
   */
  public BlockMetaDataWithAttachedHOCONsConfig setSubstitutionVariableTransformations(List<TransformationConfig> substitutionVariableTransformations)
  {
    // Keeps the caller's list as is, and null clears the transformations.
    this.substitutionVariableTransformations=substitutionVariableTransformations;
    return this;
  }

  /** Add a configuration substitution variable transformation to the block definition.
   * 
   * @param substitutionVariableTransformation
   *    The new configuration substitution variable transformation to add to the block definition.
   * @return
   *    This BlockMetaDataWithAttachedHOCONsConfig
   */
  public BlockMetaDataWithAttachedHOCONsConfig addSubstitutionVariableTransformation(TransformationConfig substitutionVariableTransformation)
  {
    assert(substitutionVariableTransformation!=null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,"substitutionVariableTransformation");
    
    // Created on first add, matching addAttachedConfiguration.
    if(substitutionVariableTransformations==null)
      substitutionVariableTransformations=new ArrayList<>();
      
    substitutionVariableTransformations.add(substitutionVariableTransformation);
    return this;
  }

  /** Set the schema used to validate the HOCON-based configuration for the block.
   * @param configurationSchema
   *    The schema used to validate the HOCON-based configuration for the block.
   * @return
   *    This BlockMetaDataWithAttachedHOCONsConfig
   */
  @Override
  public BlockMetaDataWithAttachedHOCONsConfig setConfigurationSchema(String configurationSchema)
  {
    // Overridden only to narrow the return type for chained calls.
    super.setConfigurationSchema(configurationSchema);
    return this;
  }
  
  /**
   * Writes under the same keys the Config constructor reads. Null fields are left out rather than
   * written as empty lists.
   */
  @Override
  protected void fillMap(Map<String,Object> props)
  {
    super.fillMap(props);

    if(attachedConfigurations!=null)
      props.put(ATTACHED_CONFIGURATIONS_PROP,attachedConfigurations);
    
    if(substitutionVariableTransformations!=null)
    {
      // One map per transformation in list order, each filled by TransformationConfig.fillMap.
      List<Map<String,Object>> propList=new ArrayList<>();
      
      for(TransformationConfig substitutionVariableTransformation : substitutionVariableTransformations)
      {
        Map<String,Object> transformationProps=new HashMap<>();
        substitutionVariableTransformation.fillMap(transformationProps);
        propList.add(transformationProps);
      }
      
      props.put(SVAR_TRANSFORMATIONS_PROP,propList);
    }
  }
}
