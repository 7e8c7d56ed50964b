package com.tibco.ep.tcs.runtime.engine;

import com.streambase.sb.containers.ContainerDescriptor;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.TCSRuntimeException;
import com.tibco.ep.tcs.runtime.block.IRManager;
import com.tibco.ep.tcs.runtime.config.FlowConfig;

import java.text.MessageFormat;

/**
 * Pairs a flow's configuration with the runner that executes it and the descriptor it is started
 * with.
 */
class ExecutableFlow
{
  /** The FlowConfig used to initialize the execution environment that this ExecutableFlow represents. */
  private final FlowConfig                  flowConfig;
  
  /** The SBServerRunner used to execute this ExecutableFlow. */
  private final SBServerRunner              serverRunner;
  
  /** The ContainerDescriptor passed to the SBServerRunner when the flow is started. */
  private final ContainerDescriptor         flowContainerDescriptor;

  /**
   * All three arguments are required, checked by assertions.
   */
  ExecutableFlow(FlowConfig flowConfig, SBServerRunner serverRunner, ContainerDescriptor flowContainerDescriptor)
  {
    assert(flowConfig!=null): MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,"flowConfig");
    assert(serverRunner!=null): MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,"serverRunner");
    assert(flowContainerDescriptor!=null): MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,"flowContainerDescriptor");

    this.flowConfig=flowConfig;
    this.serverRunner=serverRunner;
    this.flowContainerDescriptor=flowContainerDescriptor;
  }
 
  /** Return the FlowConfig for this ExecutableFlow.
   * 
   * @return
   *    The FlowConfig for this ExecutableFlow.
   */
  FlowConfig getFlowConfig()
  {
    return this.flowConfig;
  }
  
  /** Return the SBServerRunner for this ExecutableFlow.
   * 
   * @return
   *    The SBServerRunner for this ExecutableFlow.
   */
  SBServerRunner getServerRunner()
  {
    return this.serverRunner;
  }
  
  /** Run the this ExecutableFlow.
   * @throws TCSRuntimeException
   *    The runtime encountered an exception trying to start.
   */
  void run() throws TCSRuntimeException
  {
    try
    {
      // If start fails, the runner is cleaned up before the exception reaches the caller.
      // Registered IR managers are cleared only by cleanup(), not on this path.
      serverRunner.start(flowContainerDescriptor);
    }
    catch(TCSRuntimeException ex)
    {
      // cleanup and rethrow
      serverRunner.cleanup();
      // Rethrows the same exception, so callers see the original failure.
      throw ex;
    }
  }
  
  /** Cleanup any resources associated with this flow.
   */
  void cleanup()
  {
    // Clean up the server runner
    serverRunner.cleanup();
    
    // Clean up IRs
    IRManager.clearAllRegisteredManagers();
  }
}
