// Stand-in for the configuration library's renderer: a Config as HOCON text.
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigRenderOptions;

public class ConfigRenderer {

    public static class RenderOptions {

        private boolean withEnvelope = true;

        /** With the envelope the text is enclosed in braces. */
        public RenderOptions setWithEnvelope(boolean withEnvelope) {
            this.withEnvelope = withEnvelope;
            return this;
        }
    }

    /** The config as HOCON text, or null for a null config. */
    public String render(Config config, RenderOptions options) {
        if (config == null) {
            return null;
        }
        String text = config.root()
                .render(ConfigRenderOptions.defaults().setOriginComments(false).setComments(false).setJson(false));
        return options.withEnvelope ? "{\n" + text + "}\n" : text;
    }
}
