/*
 * Wraps an XML reply laid out as root/Head plus root/Body. parse reads Type, Result and ResultMsg
 * and keeps the owning DOM Document; malformed input gives a failed head instead of an exception.
 * The body lookups then walk that Document by slash-separated element names. getTextContent and
 * hasBodyNodeList turn lookup failures into null or false.
 */
package com.telnevex.iorder.model;

import com.telnevex.iorder.utils.XPathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLHead {
	public Document document;
	public String ResultCode;
	public XMLHead() {
	}
	public XMLHead(String result, String resultMsg, String type) {
		this.Result = result;
		this.ResultMsg = resultMsg;
		this.Type = type;
	}
	public String ResultMsg;
	public String Type;
	public String Result;

	public static XMLHead parse(String xml){
		NodeList list;
		try {
			list = XPathUtils.readNodeList("//root/Head", xml);
		} catch (Exception e) {
			//有时候返回的xml数据不是规定的格式，这个时候parse会失败，捕获掉，把错误信息拼进去，返回的成功状态为0。
			String msg = e.getMessage();
			if(msg == null){msg = e.getClass().getSimpleName();}
			// A failure becomes a head with Result "0", so isSuccess is false. It carries the
			// exception message or, when that is null, the exception's class name.
			return new XMLHead("0",msg, "0");
		}
		XMLHead xmlHead = new XMLHead();
		
		for (int i=0,length=list.getLength();i<length;i++) {
			Node node = list.item(i);
			// Keeps the DOM from the first returned node. If nothing is returned, the document
			// stays null and later body lookups throw.
			if(xmlHead.document == null){
				xmlHead.document = node.getOwnerDocument();
			}
			if("Type".equals(node.getNodeName())){
				xmlHead.Type = node.getTextContent();
			}else if("Result".equals(node.getNodeName())){
				xmlHead.Result = node.getTextContent();
			}else if("ResultMsg".equals(node.getNodeName())){
				xmlHead.ResultMsg = node.getTextContent();
			}
		}
		
		return xmlHead;
	}
	
	public NodeList getBodyNodeList() {
		Document d = document;
		if(d == null){
			throw new RuntimeException("document is null");
		}
		Element root = d.getDocumentElement();
		NodeList nodeList = root.getChildNodes();
		for (int i=0,length=nodeList.getLength();i<length;i++) {
			Node node = nodeList.item(i);
			if("Body".equals(node.getNodeName())){
				return node.getChildNodes();
			}
		}
		// A missing Body, like a null document, throws a plain RuntimeException, which
		// hasBodyNodeList does not catch.
		throw new RuntimeException("the Body Node not exist in document.");
	}

	public String getTextContent(String path)  {
		try {
			// Resolves the path's children and returns the text of the first child node. An empty
			// child list gives an empty string, and any exception gives null.
			NodeList nodeList = getBodyNodeList(path);
			if (nodeList != null) {
				String txt = "";
				Node node = nodeList.item(0);
				if (node != null) {
					txt = node.getTextContent();
				}
				return txt;
			}
		} catch (Exception e) {
		}
		return null;
	}

	public boolean hasBodyNodeList(String path) {
		try {
			return getBodyNodeList(path) != null;
		} catch (XMLHeadException e) {
			return false;
		}
	}

	/**
	 * 用/来隔开
	 * 如
	 * <root>
	 * 		<Body>
	 * 			<Result>
	 * 
	 * 			</Result>
	 * 		</Body>
	 * </root>
	 * 
	 * 解析Result的情况为(已去开头的Body)：
	 * Result/
	 * @param path
	 * @return
	 */
	public NodeList getBodyNodeList(String path) {
		NodeList bodyNodeList = getBodyNodeList();
		if(bodyNodeList == null){
			throw new XMLHeadException("the Body Node not exist in document.");
		}
		
		List<String> nodeNameList = new ArrayList<>();
		// split drops trailing empty strings, so "Result/" yields one step, while "/" yields none
		// and ends at the check below.
		Collections.addAll(nodeNameList, path.split("/"));
		
		NodeList nodeList = null;
		for (Iterator<String> iterator = nodeNameList.iterator(); iterator
				.hasNext();) {
			String nodeName = iterator.next();
			// Each step descends into the first node with that name among the current children.
			// For "Result/Item" that is the first Result under Body, then the first Item inside
			// it, whose children are returned.
			nodeList = getChildNodeList(nodeList == null ? bodyNodeList : nodeList, nodeName);
			if(nodeList == null){
				throw new XMLHeadException("the "+nodeName+" Node not exist in document.");
			}
		}
		if(nodeList == null){
			throw new XMLHeadException("can not get node list from["+path+"]");
		}
		return nodeList;
	}
	
	private NodeList getChildNodeList(NodeList nodeList,String childName){
		int length = nodeList.getLength();
		for (int i = 0; i < length; i++) {
			Node node = nodeList.item(i);
			if(childName.equals(node.getNodeName())){
				return node.getChildNodes();
			}
		}
		return null;
	}

	public String getResultMsg() {
		return ResultMsg;
	}

	public boolean isSuccess(){
		return "1".equals(Result);
	}

	/*可能会出现这种情况：<Body><Result><Result>SYSTEM_ERROR</Result></Result></Body>*/
	public boolean isSystemError(){
		return !isSuccess() && "SYSTEM_ERROR".equals(ResultCode);
	}

}
