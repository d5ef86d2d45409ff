/*
 * Maps XML into objects extending NTO by matching child element names to public fields, and also
 * extracts plain text lists. Each entry point evaluates an XPath expression over the XML string,
 * takes the matched node's children and hands them to format or formatList, which call
 * parseNodeList once per object. parseNodeList converts each child's text through
 * getValueFromText, which recurses back into format or formatList for nested NTO and List fields.
 * Field lookups come from a per-class cache filled by getFieldList.
 */
package com.telnevex.iorder.utils;

import com.telnevex.iorder.http.result.NTO;
import com.telnevex.iorder.http.result.NtoField;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XPathUtils {
	/**
	 * Per-class map from tag name to public field, filled lazily and never evicted; it is read and
	 * written only inside the synchronized getFieldList.
	 */
	private static final HashMap<Class, HashMap<String, Field>> cacheFieldList = new HashMap<>();

	/**
	 * Parses the whole string again on every call and returns the first node the expression
	 * selects; expression errors are rethrown with the XML text as the message.
	 */
	public static Node readNode(String expression, String xml) {
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			InputSource source = new InputSource(new StringReader(xml));
			Node node = (Node) xpath.evaluate(expression, source,
					XPathConstants.NODE);
			return node;
		} catch (XPathExpressionException e) {
			throw new RuntimeException(xml, e);
		}
	}

	/**
	 * Returns the matched node's children rather than the node itself; the expression must match,
	 * since the result is dereferenced directly.
	 */
	public static NodeList readNodeList(String expression, String xml) {
		Node node = readNode(expression, xml);
		return node.getChildNodes();
	}

	public static List<String> formatStringList(String expression, String xml,
			String nodeName) {
		NodeList nodeList = readNodeList(expression, xml);
		return formatStringList(nodeList, nodeName);
	}

	/**
	 * Keeps the text of direct children whose name equals nodeName exactly, in document order: for
	 * <a><id>1</id><x/><id>2</id></a> and "id" it yields ["1", "2"], while whitespace text nodes
	 * named #text are skipped.
	 */
	public static List<String> formatStringList(NodeList childNodes,
			String nodeName) {
		int len = childNodes.getLength();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < len; i++) {
			Node node = childNodes.item(i);
			if (nodeName.equals(node.getNodeName())) {
				items.add(node.getTextContent());
			}
		}
		return items;
	}

	public static <T extends NTO> List<T> formatList(Class<T> clazz,
			String expression, String xml) {
		return formatList(clazz, expression, xml, null);
	}

	public static <T extends NTO> List<T> formatList(Class<T> clazz,
			String expression, String xml, Progress progress) {
		NodeList nodeList = readNodeList(expression, xml);
		return formatList(clazz, nodeList, progress);
	}

	public static <T extends NTO> T format(Class<T> clazz, Node node) {
		return format(clazz, node.getChildNodes());
	}

	public static <T extends NTO> T format(Class<T> clazz, String expression,
			String xml) {
		NodeList nodeList = readNodeList(expression, xml);
		return format(clazz, nodeList);
	}

	public static <T extends NTO> T format(Class<T> clazz, NodeList childNodes) {
		HashMap<String, Field> fields = getFieldList(clazz);
		return parseNodeList(null, clazz, fields, childNodes);
	}

	public static <T extends NTO> List<T> formatList(Class<T> clazz,
			NodeList nodeList) {
		return formatList(clazz, nodeList, null);
	}

	public static <T extends NTO> List<T> formatList(Object parentObj,
			Class<T> clazz, NodeList nodeList) {
		return formatList(parentObj, clazz, nodeList, null);
	}

	public static <T extends NTO> List<T> formatList(Class<T> clazz,
			NodeList nodeList, Progress progress) {
		return formatList(null, clazz, nodeList, progress);
	}

	/**
	 * Builds one T from the children of each node in nodeList; a non-null parent is offered to
	 * each new instance's constructor.
	 */
	public static <T extends NTO> List<T> formatList(Object parentObj,
			Class<T> clazz, NodeList nodeList, Progress progress) {
		List<T> list = new ArrayList<>();
		HashMap<String, Field> fields = getFieldList(clazz);
		int length = nodeList.getLength();
		for (int i = 0; i < length; i++) {
			// Reported before each node with a 1-based index, and total counts every node,
			// including ones skipped below, so three elements with whitespace before, between and
			// after them report a total of 7.
			if (progress != null)
				progress.progress(i + 1, length);
			NodeList childNodes = nodeList.item(i).getChildNodes();
			// Nodes without children, such as whitespace text or empty elements, produce no
			// object.
			if (childNodes.getLength() > 0) {
				list.add(parseNodeList(parentObj, clazz, fields, childNodes));
			}
		}
		return list;
	}

	private static <T extends NTO> T parseNodeList(Object parentObj,
			Class<T> clazz, HashMap<String, Field> fields, NodeList childNodes) {
		T t = newInstance(parentObj, clazz);
		// Only public fields are mapped, so a class without any could hold no parsed data and is
		// rejected.
		if (fields == null || fields.isEmpty()) {
			throw new RuntimeException(clazz
					+ ": Do not have public field, you can make need parse field public");
		}
		for (int j = 0; j < childNodes.getLength(); j++) {
			Node node = childNodes.item(j);
			String tagName = node.getNodeName();
			// Tags with no matching field are ignored; if a tag repeats, the last occurrence's
			// value stays in the field.
			Field field = fields.get(tagName);
			if (field != null) {
				field.setAccessible(true);
				try {
					field.set(t, getValueFromText(t, field, node));
				} catch (Exception e) {
					String msg = "ClassName:"
							+ field.getDeclaringClass().getSimpleName()
							+ ",TagName:" + tagName + ",FieldName:"
							+ field.getName();
					throw ExceptionUtils.covertToRunTime(msg, e);
				}
			}
		}
		return t;
	}

	/**
	 * Chooses a conversion from the field's declared type, checked in this order; wrapper and
	 * primitive types share a branch by comparing the primitive's type name.
	 */
	private static Object getValueFromText(Object obj, Field field, Node node) {
		Class<?> type = field.getType();
		if (Integer.class.equals(type) || "int".equals(type.getName())) {
			String text = node.getTextContent();
			// Integer.valueOf, like the Long, Double and Float branches, throws on empty or
			// non-numeric text, and parseNodeList wraps that with the field details.
			return Integer.valueOf(text);
		} else if (String.class.equals(type)) {
			return node.getTextContent();
		} else if (Long.class.equals(type) || "long".equals(type.getName())) {
			String text = node.getTextContent();
			return Long.valueOf(text);
		} else if (Boolean.class.equals(type)
				|| "boolean".equals(type.getName())) {
			String text = node.getTextContent();
			// Boolean.valueOf gives true only for "true" in any letter case; every other text,
			// including empty, gives false.
			return Boolean.valueOf(text);
		} else if (Double.class.equals(type) || "double".equals(type.getName())) {
			String text = node.getTextContent();
			return Double.valueOf(text);
		} else if (Float.class.equals(type) || "float".equals(type.getName())) {
			String text = node.getTextContent();
			return Float.valueOf(text);
		} else if (Enum.class.isAssignableFrom(type)) {
			// Empty text and names matching no constant both become null instead of failing.
			String val = node.getTextContent();
			if (val == null || val.length() == 0)
				return null;
			@SuppressWarnings("unchecked")
			Class<Enum> typeClazz = (Class<Enum>) type;
			try {
				return Enum.valueOf(typeClazz, val);
			} catch (Exception e) {
				return null;
			}
		} else if (BigDecimal.class.equals(type)) {
			// Unparseable text yields null here instead of throwing, unlike the numeric branches.
			try {
				String text = node.getTextContent();
				return new BigDecimal(text);
			} catch (Exception e) {
				return null;
			}
		} else if (List.class.isAssignableFrom(type)) {
			// The element type comes from the field's declared type argument, and obj is passed as
			// parent so elements whose public constructor takes obj's class receive it.
			Class genericType = getFirstGenericType(field);
			return formatList(obj, genericType, node.getChildNodes());
		} else if (NTO.class.isAssignableFrom(type)) {
			@SuppressWarnings("unchecked")
			Class<? extends NTO> typeClass = (Class<? extends NTO>) type;
			// Nested objects are built with no parent, through the no-argument constructor.
			return format(typeClass, node.getChildNodes());
		}
		// Any other field type receives the raw text.
		return node.getTextContent();
	}

	/**
	 * Resolves the first type argument of a parameterized field, for example Item for List<Item>;
	 * a raw List field has none and is rejected.
	 */
	private static Class getFirstGenericType(Field field) {
		Type genericFieldType = field.getGenericType();
		Class fieldArgClass = null;
		if (genericFieldType instanceof ParameterizedType) {
			ParameterizedType aType = (ParameterizedType) genericFieldType;
			Type[] fieldArgTypes = aType.getActualTypeArguments();
			if (fieldArgTypes.length > 0) {
				fieldArgClass = (Class) fieldArgTypes[0];
			}
		}

		if (fieldArgClass == null) {
			throw new RuntimeException("the field[" + field.getName()
					+ "] is not generic type");
		}
		return fieldArgClass;
	}

	/**
	 * Calls are serialized on XPathUtils.class, so each class's map is built by the first caller
	 * and reused afterwards.
	 */
	private synchronized static HashMap<String, Field> getFieldList(
			Class clazz) {
		HashMap<String, Field> map = cacheFieldList.get(clazz);
		if (map != null)
			return map;
		map = new HashMap<String, Field>();
		// getFields returns public fields, inherited ones included.
		Field[] fields = clazz.getFields();
		// Walking backwards means that when two fields claim the same key, the one nearer the
		// start of the array is put last and wins.
		for (int i = fields.length - 1; i > -1; i--) {
			Field field = fields[i];
			// A field named _ID is matched by the tag ID instead of its own name.
			if ("_ID".equals(field.getName())) {
				map.put("ID", field);
			} else {
				map.put(field.getName(), field);
			}

			// An NtoField name adds a second key for the same field; the field's own name stays
			// mapped too.
			NtoField ntoField = field.getAnnotation(NtoField.class);
			if (ntoField != null) {
				map.put(ntoField.name(), field);
			}
		}
		cacheFieldList.put(clazz, map);
		return map;
	}

	/**
	 * With a parent, tries a public constructor taking exactly the parent's runtime class, as a
	 * non-static inner class receives its enclosing instance; any failure there falls back to the
	 * no-argument constructor.
	 */
	private static <T extends NTO> T newInstance(Object parentObj,
			Class<T> clazz) {
		if (parentObj == null) {
			try {
				return clazz.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			try {
				return clazz.getConstructor(parentObj.getClass()).newInstance(
						parentObj);
			} catch (Exception e) {
				try {
					return clazz.newInstance();
				} catch (Exception x) {
					throw new RuntimeException(x);
				}
			}
		}
	}

	/**
	 * Receives the 1-based position and total node count from formatList as each node is visited.
	 */
	public interface Progress {
		void progress(int current, int total);
	}
}
