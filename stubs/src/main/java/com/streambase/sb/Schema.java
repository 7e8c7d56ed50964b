// Stand-in for the engine's tuple schema: named, typed fields; equal by field names and complete types;
// written to and read from a plain XML form of its own.
package com.streambase.sb;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.streambase.sb.util.Xml;

public class Schema {
    public static final Schema EMPTY_SCHEMA = new Schema(null, new Field[0]);

    private static final Schema ERROR_SCHEMA = new Schema(null,
            createField(DataType.STRING, "originalTuple"),
            createField(DataType.STRING, "operatorName"),
            createField(DataType.INT, "inputPort"),
            createField(DataType.STRING, "type"),
            createField(DataType.STRING, "action"),
            createField(DataType.STRING, "description"),
            createField(DataType.STRING, "nodeName"),
            createField(DataType.TIMESTAMP, "time"));

    private final Field[] fields;

    /** A named, typed field of a schema. */
    public static class Field {
        private final String name;
        private final CompleteDataType type;
        private String description;

        public Field(String name, CompleteDataType type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public DataType getDataType() {
            return type.getDataType();
        }

        public CompleteDataType getCompleteDataType() {
            return type;
        }

        public CompleteDataType getElementType() {
            return type.getElementType();
        }

        public Schema getSchema() {
            return type.getSchema();
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return name + " " + type;
        }
    }

    /** The name is always null here and is not kept. */
    public Schema(String name, Field... fields) {
        this.fields = fields.clone();
    }

    public Schema(String name, Collection<? extends Field> fields) {
        this(name, fields.toArray(new Field[0]));
    }

    /** Reads the XML text that {@link #as_xml()} writes. */
    public Schema(String schemaText) throws StreamBaseException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(schemaText))).getDocumentElement();
        } catch (Exception e) {
            throw new StreamBaseException("cannot parse schema XML: " + e.getMessage(), e);
        }
        this.fields = fromXml(root).fields;
    }

    public static Field createField(DataType type, String name) {
        return new Field(name, CompleteDataType.forSimpleType(type));
    }

    public static Field createListField(String name, CompleteDataType elementType) {
        return new Field(name, CompleteDataType.forList(elementType));
    }

    public static Field createTupleField(String name, Schema schema) {
        return new Field(name, CompleteDataType.forTuple(schema));
    }

    /** The schema of the engine's error tuples. */
    public static Schema getErrorSchema() {
        return ERROR_SCHEMA;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(String fieldName) throws TupleException {
        return fields[indexOf(fieldName)];
    }

    int indexOf(String fieldName) throws TupleException {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(fieldName)) {
                return i;
            }
        }
        throw new TupleException("no field " + fieldName + " in schema " + this);
    }

    Field fieldAt(int index) {
        return fields[index];
    }

    public Tuple createTuple() {
        return new Tuple(this);
    }

    public Document as_xml() {
        Document doc = Xml.newDocument();
        doc.appendChild(toXml(doc));
        return doc;
    }

    private Element toXml(Document doc) {
        Element el = doc.createElement("schema");
        for (Field f : fields) {
            Element fe = doc.createElement("field");
            fe.setAttribute("name", f.getName());
            if (f.getDescription() != null) {
                fe.setAttribute("description", f.getDescription());
            }
            typeToXml(doc, fe, f.getCompleteDataType());
            el.appendChild(fe);
        }
        return el;
    }

    private static void typeToXml(Document doc, Element el, CompleteDataType type) {
        el.setAttribute("type", type.getDataType().getName());
        if (type.getDataType() == DataType.LIST) {
            Element ee = doc.createElement("element-type");
            typeToXml(doc, ee, type.getElementType());
            el.appendChild(ee);
        } else if (type.getDataType() == DataType.TUPLE) {
            el.appendChild(type.getSchema().toXml(doc));
        } else if (type.getDataType() == DataType.CAPTURE) {
            el.setAttribute("typeName", type.getCaptureName());
        }
    }

    private static Schema fromXml(Element el) {
        List<Field> list = new ArrayList<>();
        for (Element fe : children(el)) {
            Field f = new Field(fe.getAttribute("name"), typeFromXml(fe));
            if (fe.hasAttribute("description")) {
                f.setDescription(fe.getAttribute("description"));
            }
            list.add(f);
        }
        return new Schema(null, list);
    }

    private static CompleteDataType typeFromXml(Element el) {
        DataType type = DataType.valueOf(el.getAttribute("type").toUpperCase(Locale.ROOT));
        switch (type) {
            case LIST:
                return CompleteDataType.forList(typeFromXml(children(el).get(0)));
            case TUPLE:
                return CompleteDataType.forTuple(fromXml(children(el).get(0)));
            case CAPTURE:
                return CompleteDataType.forCapture(el.getAttribute("typeName"));
            default:
                return CompleteDataType.forSimpleType(type);
        }
    }

    private static List<Element> children(Element el) {
        List<Element> list = new ArrayList<>();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Schema)) {
            return false;
        }
        Field[] other = ((Schema) o).fields;
        if (other.length != fields.length) {
            return false;
        }
        for (int i = 0; i < fields.length; i++) {
            if (!fields[i].getName().equals(other[i].getName())
                    || !fields[i].getCompleteDataType().equals(other[i].getCompleteDataType())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (Field f : fields) {
            h = 31 * h + f.getName().hashCode() * 17 + f.getCompleteDataType().hashCode();
        }
        return h;
    }

    /** (a int, b list(string), c tuple(x double)). */
    @Override
    public String toString() {
        return "(" + String.join(", ", Arrays.stream(fields).map(Field::toString).toArray(String[]::new)) + ")";
    }
}
