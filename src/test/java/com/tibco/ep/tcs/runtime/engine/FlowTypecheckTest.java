package com.tibco.ep.tcs.runtime.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.streambase.sb.runtime.Stream;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.typesafe.config.ConfigFactory;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlowTypecheckTest {
    static FlowFactory factory;

    @BeforeAll
    static void setUp(@TempDir Path dir) throws Exception {
        factory = new FlowFactory(new SBServerEnvironment("test", dir));
        FlowValidationProblemList p = new FlowValidationProblemList();
        factory.init(p);
        assertEquals(0, p.getErrorCount(), p.toString());
    }

    @Test
    void smoke() throws Exception {
        FlowValidationProblemList p = new FlowValidationProblemList();
        FlowModule m = factory.createFlowModuleFromHOCON(ConfigFactory.parseFile(new java.io.File("example/flow.conf")), p);
        System.out.println(p);
        for (Stream s : m.getEventFlowApplication().getInputStreams()) System.out.println(s);
        for (Stream s : m.getEventFlowApplication().getOutputStreams(true)) System.out.println(s);
        System.out.println(m.getEventFlowApplication().getAppIrXML());
    }
}
