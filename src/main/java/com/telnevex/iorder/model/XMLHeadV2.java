/*
 * Turns a V2 interface response string into a head object and lets callers walk the body under the
 * root element by slash-separated paths. parse reads root/result and root/result_msg by XPath. A
 * read exception becomes a failed head carrying the exception text, and a result other than "true"
 * in any letter case becomes a failed head carrying result_msg. Only a successful parse sets
 * rootNode, and every body accessor starts from rootNode, so those accessors need a head that
 * parse returned as successful.
 */
package com.telnevex.iorder.model;

import com.telnevex.iorder.utils.XPathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * V2版本接口字符串头部分
 */
public class XMLHeadV2 extends XMLHead {

    /**
     * Holds "1" or "0" as set by parse; isSuccess treats only "1" as success.
     */
    public String Result;
    public String ResultMsg;

    /**
     * Parent element of the result node, so the body nodes are its children; the constructors
     * leave it null.
     */
    public Node rootNode;

    public XMLHeadV2() {
    }

    public XMLHeadV2(String result, String resultMsg) {
        this.Result = result;
        this.ResultMsg = resultMsg;
    }

    /**
     * 根据xml字符串解析出XMLHeadV2对象
     */
    public static XMLHeadV2 parse(String result) {

        //获取result
        Node resultNode;
        Node resultMsgNode;

        try {
            resultNode = XPathUtils.readNode("//root/result", result);
            resultMsgNode = XPathUtils.readNode("//root/result_msg", result);
        } catch (Exception e) {
            // When the exception has no message, its simple class name is used, so the failed head
            // still carries some text.
            String errMsg = e.getMessage();

            if (errMsg == null) {
                errMsg = e.getClass().getSimpleName();
            }

            return new XMLHeadV2("0", errMsg);
        }

        String resultValue = resultNode.getTextContent();
        String resultMsgValue = resultMsgNode.getTextContent();

        // Comparison ignores case, so "TRUE" also succeeds; any other text, including empty, gives
        // Result "0" with result_msg as the message.
        if (!"true".equals(resultValue.toLowerCase())) {
            return new XMLHeadV2("0", resultMsgValue);
        }

        XMLHeadV2 xmlHead = new XMLHeadV2();
        xmlHead.rootNode = resultNode.getParentNode();
        xmlHead.Result = "1";
        xmlHead.ResultMsg = resultMsgValue;
        return xmlHead;
    }

    @Override
    public String getResultMsg() {
        return this.ResultMsg;
    }

    @Override
    public boolean isSuccess() {
        return "1".equals(this.Result);
    }

    @Override
    public NodeList getBodyNodeList() {
        return rootNode.getChildNodes();
    }

    @Override
    public NodeList getBodyNodeList(String nodePath) {
        return getNodeList(nodePath);
    }

    /**
     * 根据nodePath获取NodeList对象
     */
    public NodeList getNodeList(String nodePath) {
        // Splits the path on "/", so "a/b" gives the segments "a" and "b"; each segment moves one
        // level down, starting from the root's children.
        ArrayList<String> list = new ArrayList<String>();
        Collections.addAll(list, nodePath.split("/"));

        Iterator<String> iter = list.iterator();

        NodeList tempNodeList = rootNode.getChildNodes();

        for (; iter.hasNext(); ) {
            String name = iter.next();
            tempNodeList = getChildNodeList(tempNodeList, name);

            if (tempNodeList == null) {
                // Stops at the first segment with no matching node and names it, instead of
                // returning null.
                throw new RuntimeException("the " + name + " Node not exist in document.");
            }
        }

        if (tempNodeList == null) {
            throw new RuntimeException("can not get node list from[" + nodePath + "]");
        }

        return tempNodeList;
    }

    /**
     * 从NodeList中读取name指定的Node的NodeList
     */
    private NodeList getChildNodeList(NodeList nodeList, String name) {
        // Only the first child whose node name equals the segment is followed; later siblings with
        // the same name are ignored, and null means no match.
        int length = nodeList.getLength();

        for (int i = 0; i < length; i++) {
            Node tempNode = nodeList.item(i);

            if (name.equals(tempNode.getNodeName())) {
                return tempNode.getChildNodes();
            }
        }

        return null;
    }

}
