/*
 * Runs ErrorInputEnricher and ErrorOutputDiminisher on single tuples, with no engine running. A
 * FlowFactory first creates the flow "errs", which holds filter f, so the enricher can look up who
 * owns an error by flow ID. host() supplies input schemas, typechecks, and records every (port,
 * tuple) pair in the shared sent list. The enricher's outputs come first in that list and the
 * diminisher's come after them.
 */
package com.tibco.ep.tcs.runtime.block;

import static org.junit.jupiter.api.Assertions.*;

import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.streambase.sb.Tuple;
import com.streambase.sb.TupleJSONUtil;
import com.streambase.sb.operator.Operator;
import com.streambase.sb.operator.TypecheckException;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.config.TupleSchemaFactory;
import com.tibco.ep.tcs.runtime.engine.FlowFactory;
import com.tibco.ep.tcs.runtime.engine.SBServerEnvironment;
import com.typesafe.config.ConfigFactory;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The error enricher and diminisher at tuple time; the test plays the host as the typecheck and the engine do. */
class ErrorOperatorsTest {
    /**
     * WIDE reuses TRADE's two fields and adds z, so a JSON tuple containing z fits WIDE but not
     * TRADE.
     */
    static final Schema TRADE = new Schema(null, Schema.createField(DataType.INT, "a"), Schema.createField(DataType.STRING,
        "s"));
    static final Schema WIDE = new Schema(null, TRADE.getFields()[0], TRADE.getFields()[1], Schema.createField(DataType.INT, "z"));
    final List<Object[]> sent = new ArrayList<>();

    /** Hands the operator its input schemas, typechecks it and collects what it sends. */
    Schema[] host(Operator op, Schema input) throws TypecheckException {
        // Input schemas must be set before typecheck, and the output schemas are read only after
        // it.
        op.setInputSchemas(new Schema[] {input});
        op.typecheck();
        op.setOutputHandler((port, tuple) -> sent.add(new Object[] {port, tuple}));
        return op.getOutputSchemas();
    }

    static Tuple error(String originalTuple, Timestamp time) throws Exception {
        Tuple t = Schema.getErrorSchema().createTuple();
        t.setString("originalTuple", originalTuple);
        t.setString("operatorName", "app.f");
        t.setInt("inputPort", 1);
        t.setString("description", "boom");
        t.setString("nodeName", "node1");
        t.setTimestamp("time", time);
        return t;
    }

    @Test
    void enricherRoutesByMatchSchemaAndDiminisherRestoresTheErrorSchema(@TempDir Path dir) throws Exception {
        // a flow registers its IR manager under its ID, with the owner info of filter box f (input port 1 "in")
        FlowFactory factory = new FlowFactory(new SBServerEnvironment("test", dir));
        FlowValidationProblemList p = new FlowValidationProblemList();
        factory.init(p);
        // If creating the flow fails, the message shows the collected problems.
        assertNotNull(factory.createFlowModuleFromHOCON(ConfigFactory.parseString("identification.uniqueID = errs, "
            + "blockInstances { in { blockID = StreamInput, configuration = \"tupleSchema.fields = [{name = a, sbType = int}]\" }"
            + ", f { blockID = Filter, configuration = \"\"\"inputPort.name = in, outputPorts = [{name = hi, predicate = \"a > 1"
            + "\"}]\"\"\" }, out { blockID = StreamOutput } }, edges = [{from = in, to = \"f:in\"}, {from = \"f:hi\", to = out}]"),
            p), p.toString());

        ErrorInputEnricher enricher = new ErrorInputEnricher();
        enricher.setFlowID("errs");
        // WIDE reads every JSON that TRADE reads: the first match schema that reads it wins
        enricher.setMatchSchemas(new String[] {TupleSchemaFactory.toSchemaXML(TRADE), TupleSchemaFactory.toSchemaXML(WIDE)});
        Schema[] out = host(enricher, Schema.getErrorSchema());
        // One output port per match schema in order (TRADE on 0, WIDE on 1), plus a last port that
        // keeps originalTuple as a string for JSON that no match schema reads.
        assertEquals(3, out.length);
        assertEquals(WIDE, out[1].getField("originalTuple").getSchema());
        assertEquals(DataType.STRING, out[2].getField("originalTuple").getDataType());

        Timestamp time = new Timestamp(1_600_000_000_000L);
        // Routing in this test: the TRADE JSON goes to port 0, {"zz": 1} matches nothing and goes
        // to port 2, and {"z": 2} fits only WIDE and goes to port 1.
        enricher.processTuple(0, error("{\"a\": 7, \"s\": \"x\"}", time));
        enricher.processTuple(0, error("{\"zz\": 1}", time));
        enricher.processTuple(0, error("{\"z\": 2}", time));
        assertEquals(0, sent.get(0)[0]);
        Tuple matched = (Tuple) sent.get(0)[1];
        assertEquals(7, ((Tuple) matched.getField("originalTuple")).getInt("a"));
        // The owner fields come from the registered flow: flow errs, element f, and input port 1
        // resolved to the port name "in", alongside the error's description and node name.
        assertEquals("errs f in boom node1", String.join(" ", matched.getString("flowUniqueID"),
            matched.getString("originatingElementID"), matched.getString("inputPortName"),
            matched.getString("errorMessage"), matched.getString("nodeName")));
        // The error's time is copied to the when field unchanged.
        assertEquals(time, matched.getTimestamp("when"));
        assertEquals(2, sent.get(1)[0]);
        assertEquals("{\"zz\": 1}", ((Tuple) sent.get(1)[1]).getString("originalTuple"));
        assertEquals(1, sent.get(2)[0]);
        assertEquals(2, ((Tuple) ((Tuple) sent.get(2)[1]).getField("originalTuple")).getInt("z"));

        // the diminisher turns the enriched tuple back into an error tuple holding it as JSON
        ErrorOutputDiminisher diminisher = new ErrorOutputDiminisher();
        // The diminisher takes the schema of the enricher's port 0 and always emits the standard
        // error schema.
        assertArrayEquals(new Schema[] {Schema.getErrorSchema()}, host(diminisher, out[0]));
        diminisher.processTuple(0, matched);
        // Index 3, because the diminisher's tuples follow the enricher's three in the shared list.
        Tuple restored = (Tuple) sent.get(3)[1];
        assertEquals(time, restored.getTimestamp("time"));
        assertEquals("ignore", restored.getString("action"));
        Tuple again = out[0].createTuple();
        // Reading originalTuple back as JSON into a port-0 tuple reproduces the enriched tuple
        // exactly.
        TupleJSONUtil.setTupleFromJSON(again, restored.getString("originalTuple"));
        assertEquals(matched.toString(), again.toString());

        // a flow ID is required
        assertThrows(TypecheckException.class, () -> host(new ErrorInputEnricher(), Schema.getErrorSchema()));
    }
}
