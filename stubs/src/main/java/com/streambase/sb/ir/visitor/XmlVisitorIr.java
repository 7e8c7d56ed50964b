// Stand-in for the engine's application XML reader/writer. Own plain form, one element per item:
// <application module=".."> <parameter name default/> <import from/> <named-schema name><schema/></named-schema>
// <input-stream name [schema]>[<schema/>]</input-stream> <output-stream name/> <error-input-stream name description/>
// <error-output-stream name/> <operator name type> <input port name stream/> <output port name stream/>
// <predicate>..</predicate> <java class start-with-app storage-method><param name value/></java>
// <section name selection prefix suffix><change action field expr/></section> <change action field expr/>
// </operator> <module-ref name module><param name value/><input/><output/></module-ref> </application>
package com.streambase.sb.ir.visitor;

import com.streambase.sb.Schema;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.client.internal.StorageMethod;
import com.streambase.sb.ir.AppIr;
import com.streambase.sb.ir.BaseOperatorOrRefIr;
import com.streambase.sb.ir.ErrorInputStreamIr;
import com.streambase.sb.ir.ErrorOutputStreamIr;
import com.streambase.sb.ir.ImportIr;
import com.streambase.sb.ir.InputStreamIr;
import com.streambase.sb.ir.ModuleRefIr;
import com.streambase.sb.ir.OperatorIr;
import com.streambase.sb.ir.OutputStreamIr;
import com.streambase.sb.ir.PortIr;
import com.streambase.sb.ir.PortList;
import com.streambase.sb.ir.SchemaIr;
import com.streambase.sb.ir.parameters.FilterParamsIr;
import com.streambase.sb.ir.parameters.JavaParamsIr;
import com.streambase.sb.ir.parameters.MapParamsIr;
import com.streambase.sb.ir.targetlist.TargetFieldChangeIr;
import com.streambase.sb.ir.targetlist.TargetListIr;
import com.streambase.sb.ir.targetlist.TargetListSectionIr;
import com.streambase.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.streambase.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.streambase.sb.util.LocatedString;
import com.streambase.sb.util.Location;
import com.streambase.sb.util.Xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlVisitorIr {
    /** Reads the XML form into IR. */
    public static class In {
        public static AppIr readApplicationDoc(Document doc) throws StreamBaseException {
            Element root = doc.getDocumentElement();
            if (!"application".equals(root.getTagName())) {
                throw new StreamBaseException("not an application document: <" + root.getTagName() + ">");
            }
            AppIr app = new AppIr(Location.NOWHERE);
            app.typeMetaData().fullyQualifiedName().set(attr(root, "module"));
            for (Element e : children(root, null)) {
                switch (e.getTagName()) {
                    case "parameter":
                        app.moduleParams().put(req(e, "name"), attr(e, "default"));
                        break;
                    case "import":
                        app.imports().add(readImport(e));
                        break;
                    case "named-schema":
                        app.namedSchemas().add(new SchemaIr(req(e, "name"), readSchema(e)));
                        break;
                    case "input-stream":
                        InputStreamIr in = new InputStreamIr(app);
                        in.name().set(req(e, "name"));
                        if (attr(e, "schema") != null) {
                            in.schemaRef().setSchemaName(attr(e, "schema"));
                        } else {
                            Schema s = readSchema(e);
                            in.schemaRef().setSchemaIr(s == null ? null : new SchemaIr(s));
                        }
                        app.inputStreams().add(in);
                        break;
                    case "output-stream":
                        OutputStreamIr out = new OutputStreamIr(app);
                        out.name().set(req(e, "name"));
                        app.outputStreams().add(out);
                        break;
                    case "error-input-stream":
                        ErrorInputStreamIr ein = new ErrorInputStreamIr(app);
                        ein.name().set(req(e, "name"));
                        ein.description().set(attr(e, "description"));
                        app.setErrorInputStream(ein);
                        break;
                    case "error-output-stream":
                        ErrorOutputStreamIr eout = new ErrorOutputStreamIr(app);
                        eout.name().set(req(e, "name"));
                        app.errorOutputStreams().add(eout);
                        break;
                    case "operator":
                        app.operators().add(readOperator(e));
                        break;
                    case "module-ref":
                        ModuleRefIr ref = new ModuleRefIr(app, req(e, "name"), req(e, "module"));
                        for (Element p : children(e, "param")) {
                            ref.parameterBindings().setParam(req(p, "name"), attr(p, "value"));
                        }
                        readPorts(e, ref);
                        app.moduleRefs().add(ref);
                        break;
                    default:
                        throw new StreamBaseException("unknown application element <" + e.getTagName() + ">");
                }
            }
            return app;
        }

        public static ImportIr readImport(Element e) throws StreamBaseException {
            ImportIr imp = new ImportIr();
            imp.from().set(req(e, "from"));
            return imp;
        }

        private static OperatorIr readOperator(Element e) throws StreamBaseException {
            OperatorIr op = new OperatorIr(req(e, "name"), req(e, "type"));
            readPorts(e, op);
            Object params = op.getOpParams();
            if (params instanceof FilterParamsIr) {
                List<String> predicates = new ArrayList<>();
                children(e, "predicate").forEach(p -> predicates.add(p.getTextContent()));
                ((FilterParamsIr) params).setPredicateList(predicates, Location.NOWHERE);
            } else if (params instanceof JavaParamsIr) {
                JavaParamsIr jp = (JavaParamsIr) params;
                for (Element j : children(e, "java")) {
                    jp.javaClass().set(attr(j, "class"));
                    jp.startWithApp().set(!"false".equals(attr(j, "start-with-app")));
                    jp.storageMethod().set(attr(j, "storage-method") == null ? null
                        : StorageMethod.parse(attr(j, "storage-method")));
                    for (Element p : children(j, "param")) {
                        jp.remainder().put(req(p, "name"), attr(p, "value"));
                    }
                }
            } else if (params instanceof MapParamsIr) {
                TargetListIr tl = ((MapParamsIr) params).getTargetList();
                for (Element s : children(e, "section")) {
                    TargetListSectionIr section = new TargetListSectionIr(tl);
                    section.name().set(attr(s, "name"));
                    section.selection().set(Selection.valueOf(attr(s, "selection")));
                    section.fieldPrefix().set(attr(s, "prefix"));
                    section.fieldSuffix().set(attr(s, "suffix"));
                    for (Element c : children(s, "change")) {
                        section.addFieldChange(readChange(c));
                    }
                    tl.addFieldSection(section);
                }
                for (Element c : children(e, "change")) {
                    tl.additionalExpressions().add(readChange(c));
                }
            }
            return op;
        }

        private static TargetFieldChangeIr readChange(Element c) throws StreamBaseException {
            return new TargetFieldChangeIr(Action.valueOf(req(c, "action")), LocatedString.wrap(req(c, "field")),
                LocatedString.wrap(attr(c, "expr") == null ? "" : attr(c, "expr")));
        }

        private static void readPorts(Element e, BaseOperatorOrRefIr box) {
            readPorts(e, "input", box.inputPorts());
            readPorts(e, "output", box.outputPorts());
        }

        private static <T extends PortIr> void readPorts(Element e, String tag, PortList<T> ports) {
            for (Element p : children(e, tag)) {
                T port = ports.newListMember();
                port.port1Based().set(Integer.valueOf(p.getAttribute("port")));
                port.name().set(attr(p, "name"));
                port.stream().set(attr(p, "stream"));
                ports.add(port);
            }
        }

        private static Schema readSchema(Element e) throws StreamBaseException {
            List<Element> s = children(e, "schema");
            return s.isEmpty() ? null : new Schema(Xml.toString(s.get(0)));
        }

        private static String req(Element e, String name) throws StreamBaseException {
            String v = attr(e, name);
            if (v == null) {
                throw new StreamBaseException("<" + e.getTagName() + "> lacks the attribute " + name);
            }
            return v;
        }
    }

    /** Writes IR in the XML form. */
    public static class Out {
        public static void visit(Element parent, Object unused, ImportIr imp) {
            Xml.addElement(parent, "import").setAttribute("from", imp.getFrom());
        }

        public static Document writeApplicationDoc(AppIr app) {
            Document doc = Xml.newDocument();
            Element root = Xml.addElement(doc, "application");
            set(root, "module", app.typeMetaData().fullyQualifiedName().get());
            app.moduleParams().forEach((k, v) -> set(set(Xml.addElement(root, "parameter"), "name", k), "default", v));
            for (ImportIr imp : app.imports()) {
                visit(root, null, imp);
            }
            for (SchemaIr s : app.namedSchemas()) {
                writeSchema(set(Xml.addElement(root, "named-schema"), "name", s.getName()), s.getSchema());
            }
            for (InputStreamIr in : app.inputStreams()) {
                Element e = set(Xml.addElement(root, "input-stream"), "name", in.getName());
                set(e, "schema", in.schemaRef().getSchemaName());
                if (in.schemaRef().getSchemaIr() != null) {
                    writeSchema(e, in.schemaRef().getSchemaIr().getSchema());
                }
            }
            app.outputStreams().forEach(o -> set(Xml.addElement(root, "output-stream"), "name", o.getName()));
            if (app.getErrorInputStream() != null) {
                set(set(Xml.addElement(root, "error-input-stream"), "name", app.getErrorInputStream().getName()),
                    "description", app.getErrorInputStream().description().get());
            }
            app.errorOutputStreams().forEach(o -> set(Xml.addElement(root, "error-output-stream"), "name", o.getName()));
            for (OperatorIr op : app.operators()) {
                writeOperator(set(set(Xml.addElement(root, "operator"), "name", op.getName()), "type", op.type().get()), op);
            }
            for (ModuleRefIr ref : app.moduleRefs()) {
                Element e = set(set(Xml.addElement(root, "module-ref"), "name", ref.getName()), "module",
                    ref.moduleName().get());
                ref.parameterBindings().getBoundValues()
                    .forEach((k, v) -> set(set(Xml.addElement(e, "param"), "name", k), "value", v));
                writePorts(e, ref);
            }
            return doc;
        }

        private static void writeOperator(Element e, OperatorIr op) {
            writePorts(e, op);
            Object params = op.getOpParams();
            if (params instanceof FilterParamsIr) {
                ((FilterParamsIr) params).getPredicateList().forEach(p -> Xml.addElement(e, "predicate").setTextContent(p));
            } else if (params instanceof JavaParamsIr) {
                JavaParamsIr jp = (JavaParamsIr) params;
                Element j = set(Xml.addElement(e, "java"), "class", jp.javaClass().get());
                set(j, "start-with-app", String.valueOf(jp.startWithApp().get()));
                set(j, "storage-method", jp.storageMethod().get() == null ? null : jp.storageMethod().get().name());
                jp.remainder().forEach((k, v) -> set(set(Xml.addElement(j, "param"), "name", k), "value", v));
            } else if (params instanceof MapParamsIr) {
                TargetListIr tl = ((MapParamsIr) params).getTargetList();
                for (TargetListSectionIr s : tl.getFieldSections()) {
                    Element se = set(Xml.addElement(e, "section"), "name", s.name().get());
                    set(se, "selection", s.selection().get().name());
                    set(se, "prefix", s.fieldPrefix().get());
                    set(se, "suffix", s.fieldSuffix().get());
                    s.fieldChanges().forEach(c -> writeChange(se, c));
                }
                tl.additionalExpressions().forEach(c -> writeChange(e, c));
            }
        }

        private static void writeChange(Element parent, TargetFieldChangeIr c) {
            Element e = set(Xml.addElement(parent, "change"), "action", c.getAction().name());
            set(set(e, "field", c.getFieldPath()), "expr", c.getExpression());
        }

        private static void writePorts(Element e, BaseOperatorOrRefIr box) {
            writePorts(e, "input", box.inputPorts());
            writePorts(e, "output", box.outputPorts());
        }

        private static void writePorts(Element e, String tag, List<? extends PortIr> ports) {
            for (PortIr p : ports) {
                Element pe = set(Xml.addElement(e, tag), "port", String.valueOf(p.port1Based().get()));
                set(set(pe, "name", p.name().get()), "stream", p.stream().get());
            }
        }

        private static void writeSchema(Element parent, Schema schema) {
            parent.appendChild(parent.getOwnerDocument().importNode(schema.as_xml().getDocumentElement(), true));
        }

        private static Element set(Element e, String name, String value) {
            if (value != null) {
                e.setAttribute(name, value);
            }
            return e;
        }
    }

    static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /** Child elements, all or those of one tag name. */
    static List<Element> children(Element e, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
