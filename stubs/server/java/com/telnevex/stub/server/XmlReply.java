/*
 * Part of the restaurant server stand-in (see RestaurantServer): a V1 or V2 reply being built.
 * V1: <root><Head><Type>Response</Type><Result>1|0</Result><ResultMsg/></Head><Body>..</Body></root>
 * V2: <root><result>true|false</result><result_msg/>..data..</root>
 * Records are written as one element per record, one child per field, as the app's XPathUtils
 * reads them; a list field becomes a child holding one element per item.
 */
package com.telnevex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class XmlReply {
    private final Document doc;
    /** Where the data goes: V1 Body, V2 root. */
    private final Element data;

    private XmlReply(boolean isV2, String result, String msg) {
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Element root = (Element) doc.appendChild(doc.createElement("root"));
        if (isV2) {
            add(root, "result", result);
            add(root, "result_msg", msg);
            data = root;
        } else {
            Element head = add(root, "Head", null);
            add(head, "Type", "Response");
            add(head, "Result", result);
            add(head, "ResultMsg", msg);
            data = add(root, "Body", null);
        }
    }

    public static XmlReply v1Ok(String msg) {
        return new XmlReply(false, "1", msg);
    }

    public static XmlReply v1Fail(String msg) {
        return new XmlReply(false, "0", msg);
    }

    public static XmlReply v2Ok(String msg) {
        return new XmlReply(true, "true", msg);
    }

    public static XmlReply v2Fail(String msg) {
        return new XmlReply(true, "false", msg);
    }

    /** The V1 Body or the V2 root. */
    public Element data() {
        return data;
    }

    /** Appends an element with that text (none when text is null). */
    public Element add(Element parent, String tag, String text) {
        Element e = (Element) parent.appendChild(doc.createElement(tag));
        if (text != null) {
            e.setTextContent(text);
        }
        return e;
    }

    /** Appends one record: an element named tag with a child per field, leaving out the skipped names. */
    public Element record(Element parent, String tag, JsonObject fields, String... skip) {
        Element e = add(parent, tag, null);
        fields(e, fields, skip);
        return e;
    }

    /** Appends a child per field to parent, leaving out the skipped names. */
    public void fields(Element parent, JsonObject fields, String... skip) {
        List<String> skipped = Arrays.asList(skip);
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            if (skipped.contains(field.getKey())) {
                continue;
            }
            JsonElement value = field.getValue();
            if (value.isJsonArray()) {
                records(add(parent, field.getKey(), null), itemTag(field.getKey()), value.getAsJsonArray());
            } else if (value.isJsonObject()) {
                record(parent, field.getKey(), value.getAsJsonObject());
            } else if (value.isJsonNull()) {
                add(parent, field.getKey(), null);
            } else {
                add(parent, field.getKey(), value.getAsString());
            }
        }
    }

    /** Appends every record of the list under parent, each as an element named tag. */
    public void records(Element parent, String tag, JsonArray list, String... skip) {
        for (JsonElement item : list) {
            if (item.isJsonObject()) {
                record(parent, tag, item.getAsJsonObject(), skip);
            } else {
                add(parent, tag, item.getAsString());
            }
        }
    }

    /** DishUnits gives DishUnit, authorities gives authority. */
    private static String itemTag(String listTag) {
        if (listTag.endsWith("ies")) {
            return listTag.substring(0, listTag.length() - 3) + "y";
        }
        if (listTag.endsWith("s")) {
            return listTag.substring(0, listTag.length() - 1);
        }
        return "item";
    }

    public byte[] toBytes() {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
