// Stand-in for the configuration library's reader that replaces ${name} with a property's value
// (names without a property stay as they are, for HOCON to resolve).
package com.tibco.ep.dtm.configuration.hocon.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Properties;

public class SubstitutingReader extends Reader {

    private final Reader substituted;

    public SubstitutingReader(Reader in, Properties substitutions, String sourceName) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            text.append(buf, 0, n);
        }
        StringBuilder out = new StringBuilder();
        int pos = 0;
        for (int start; (start = text.indexOf("${", pos)) >= 0;) {
            int end = text.indexOf("}", start);
            if (end < 0) {
                throw new IOException(sourceName + ": unterminated ${ at offset " + start);
            }
            String name = text.substring(start + 2, end);
            String value = substitutions.getProperty(name);
            out.append(text, pos, start).append(value != null ? value : text.substring(start, end + 1));
            pos = end + 1;
        }
        substituted = new StringReader(out.append(text, pos, text.length()).toString());
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return substituted.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException {
        substituted.close();
    }
}
