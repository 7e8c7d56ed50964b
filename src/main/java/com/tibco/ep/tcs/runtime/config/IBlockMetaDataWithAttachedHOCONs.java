package com.tibco.ep.tcs.runtime.config;

/**
 * Source for the BlockMetaDataWithAttachedHOCONsConfig copy constructor. Either array may be null,
 * and that constructor keeps a null array as a null list.
 */
public interface IBlockMetaDataWithAttachedHOCONs extends IBlockMetaDataWithSchema
{
  /** Get the configurations HOCONs attached to the block definition.
   *  
   * @return
   *    An array of strings representing the configurations attached to the block definition.
   */
  String[] getAttachedConfigurations();

  /** Get the configuration substitution variable transformations added to the block definition.
   *  
   * @return
   *    An array of ITransformations representing the configuration substitution variable transformations 
   *    added to the block definition.  Null will be returned if no substitution variable transformations 
   *    have been added.
   */
  ITransformation[] getSubstitutionVariableTransformations();
}
