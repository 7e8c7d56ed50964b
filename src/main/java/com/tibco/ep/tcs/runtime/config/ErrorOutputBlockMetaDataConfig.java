/*
 * Block metadata for an error output block whose configuration schema is fixed to one classpath
 * resource. Every constructor ignores its argument and installs that schema, and the setter
 * override discards any new value, so the schema stays fixed after construction.
 */
package com.tibco.ep.tcs.runtime.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValueFactory;

import java.util.Map;

public final class ErrorOutputBlockMetaDataConfig extends BlockMetaDataConfig {

	public static final String ERROR_OUTPUT_TYPE = "ERROR_OUTPUT"; //$NON-NLS-1$

	private static final String SCHEMA = "/com/tibco/ep/tcs/runtime/config/ErrorOutputConfig.schema"; //$NON-NLS-1$

	public ErrorOutputBlockMetaDataConfig() {
		// Calls the parent setter directly because this class's own override ignores its argument.
		super.setConfigurationSchema(SCHEMA);
	}

	public ErrorOutputBlockMetaDataConfig(IErrorOutputBlockMetaData source) {
		super(new IBlockMetaDataWithSchema() {
			@Override
			public String getConfigurationSchema() {
				return SCHEMA;
			}
		});
	}

	public ErrorOutputBlockMetaDataConfig(Config config) {
		super(ConfigFactory.empty()
				.withValue(CONFIGURATION_SCHEMA_PROP, ConfigValueFactory.fromAnyRef(SCHEMA)));
	}

	@Override
	public ErrorOutputBlockMetaDataConfig setConfigurationSchema(String configurationSchema) {
		return this;
	}

	@Override
	protected void fillMap(Map<String, Object> props) {
		// No new properties for this class
	}

}
