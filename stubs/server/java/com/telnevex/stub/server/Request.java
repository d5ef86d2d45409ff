/*
 * Part of the restaurant server stand-in (see RestaurantServer): one parsed V1 or V2 request.
 * V1: root/Head{Method, OperatorID, Password, Type, DeviceType, Mode, DeviceID}/Body{params}.
 * V2: root{method, operator_id, account, password (MD5), client_type, mode, device_id, params};
 * a name may come twice (get_operator_info sends account and password from the session and again
 * from its own params).
 */
package com.telnevex.stub.server;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Request {
    public final String method;
    /** V1: the Head element; V2: the root. */
    public final Element head;
    /** V1: the Body element; V2: the root. */
    public final Element body;

    Request(Document document, boolean isV2) {
        Element root = document.getDocumentElement();
        if (isV2) {
            head = root;
            body = root;
            method = text(root, "method");
        } else {
            head = child(root, "Head");
            body = child(root, "Body");
            method = head == null ? null : text(head, "Method");
        }
    }

    /** First Head value of that name (V1), or first root value (V2); null when absent. */
    public String head(String name) {
        return text(head, name);
    }

    /** First body parameter of that name; null when absent. */
    public String param(String name) {
        return text(body, name);
    }

    /** Every value given under that name at the Head (V1) or root (V2) level, in order. */
    public List<String> all(String name) {
        List<String> values = new ArrayList<>();
        if (head != null) {
            for (Node n = head.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && name.equals(n.getNodeName())) {
                    values.add(n.getTextContent());
                }
            }
        }
        return values;
    }

    public static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    public static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent();
    }
}
