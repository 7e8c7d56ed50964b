package com.tibco.ep.tcs.runtime.engine;

import com.kabira.platform.Transaction;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.streambase.configuration.sbengine.SBDConfigGenerator;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the StreamBase Server configuration file for a server containing the TCS
 * runtime engine.
 */
public class FlowEngineConfigGenerator extends SBDConfigGenerator {
	
	/** A debug category specific to the specifics of config generation */
	private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(FlowEngineConfigGenerator.class);

	/**
	 * See: {@link SBDConfigGenerator#SBDConfigGenerator(SBDConfigGenerator.ConfigOptions)}
	 * 
	 * @param configOptions a set of configuration options for the generator
	 * @throws ValidationException if the given options fail validation
	 */
	public FlowEngineConfigGenerator(SBDConfigGenerator.ConfigOptions configOptions) throws ValidationException {
		super(configOptions);
	}

	/**
	 * Always false for this generator.
	 */
	protected boolean isGenerateSBDeploy() {
		return false;
	}
	
	@Override
	public SBDConfigGenerator.GenerateResult generate() throws IOException, ValidationException {
		
		// Generation runs inside a DTM transaction, starting a new one if none is active.
		
		if (Transaction.isActive()) {
			DEBUG_LOGGER.debug("generating SBConf XML file for StreamBaseServer while in existing DTM transaction");
			return super.generate(); 
		} else {
			DEBUG_LOGGER.debug("generating SBConf XML file for StreamBaseServer within new DTM transaction");
			return new Transaction() {
				private GenerateResult result;
				private IOException ioex;
				private ValidationException valex;
				@Override
				protected void run() throws com.kabira.platform.Transaction.Rollback {
					// run() may throw only Rollback, so checked exceptions are held in fields and
					// rethrown by getResult after execute returns.
					try {
						// This re-entry finds the transaction now active and takes the
						// super.generate() branch, so it recurses only once.
						result = FlowEngineConfigGenerator.this.generate();
					} catch (IOException e) {
						ioex = e;
					} catch (ValidationException e) {
						valex = e;
					}
				}
				GenerateResult getResult() throws IOException, ValidationException {
					execute();
					// The IOException is checked first; each run sets at most one of the two.
					if (ioex != null) throw ioex;
					if (valex != null) throw valex;
					return result;
				}
			}.getResult();
		}
	}	
}
