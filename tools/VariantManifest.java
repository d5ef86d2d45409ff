import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Writes the manifest of a variant (a program built from the same code and resources under
 * another package name, src/variants/PACKAGE.properties): the app's manifest under the package
 * PACKAGE, its relative class names made absolute with the app's package (where the code stays),
 * and the launcher moved to the variant's activity. aapt builds the variant's resources from it
 * with the same ids as the app's R, in a resource table named PACKAGE (as Android's build does for
 * an applicationId), so resources looked up by the running package's name are found.
 *
 * Usage: java tools/VariantManifest.java src/main/AndroidManifest.xml PACKAGE.properties OUT.xml
 * The properties: launcher = the activity class; categories = the launcher's intent categories
 * (LAUNCHER, HOME, DEFAULT ...).
 */
public class VariantManifest {
    static final String NS = "http://schemas.android.com/apk/res/android";

    public static void main(String[] args) throws Exception {
        Properties variant = new Properties();
        try (FileInputStream in = new FileInputStream(args[1])) {
            variant.load(in);
        }
        String launcher = variant.getProperty("launcher").trim();
        String[] categories = variant.getProperty("categories", "LAUNCHER").trim().split("[\\s,]+");

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new File(args[0]));

        Element manifest = doc.getDocumentElement();
        String codePackage = manifest.getAttribute("package");
        String pkg = new File(args[1]).getName().replaceFirst("\\.properties$", "");
        manifest.setAttribute("package", pkg);
        for (String tag : new String[] {"application", "activity", "activity-alias", "service", "receiver", "provider"}) {
            NodeList nodes = doc.getElementsByTagName(tag);
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                String name = e.getAttributeNS(NS, "name");
                if (name.startsWith(".")) {
                    e.setAttributeNS(NS, "android:name", codePackage + name);
                }
                String target = e.getAttributeNS(NS, "targetActivity");
                if (target.startsWith(".")) {
                    e.setAttributeNS(NS, "android:targetActivity", codePackage + target);
                }
            }
        }

        // the app's own launcher entries go
        NodeList filters = doc.getElementsByTagName("intent-filter");
        List<Element> drop = new ArrayList<>();
        for (int i = 0; i < filters.getLength(); i++) {
            Element filter = (Element) filters.item(i);
            NodeList cats = filter.getElementsByTagName("category");
            for (int j = 0; j < cats.getLength(); j++) {
                if ("android.intent.category.LAUNCHER".equals(((Element) cats.item(j)).getAttributeNS(NS, "name"))) {
                    drop.add(filter);
                }
            }
        }
        for (Element filter : drop) {
            filter.getParentNode().removeChild(filter);
        }

        Element activity = null;
        NodeList activities = doc.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element a = (Element) activities.item(i);
            if (launcher.equals(a.getAttributeNS(NS, "name"))) {
                activity = a;
            }
        }
        if (activity == null) {
            throw new IllegalArgumentException("no <activity> " + launcher + " in " + args[0]);
        }
        activity.setAttributeNS(NS, "android:exported", "true");
        Element filter = doc.createElement("intent-filter");
        Element action = doc.createElement("action");
        action.setAttributeNS(NS, "android:name", "android.intent.action.MAIN");
        filter.appendChild(action);
        for (String c : categories) {
            Element category = doc.createElement("category");
            category.setAttributeNS(NS, "android:name", "android.intent.category." + c);
            filter.appendChild(category);
        }
        activity.appendChild(filter);

        File out = new File(args[2]);
        out.getAbsoluteFile().getParentFile().mkdirs();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        t.transform(new DOMSource(doc), new StreamResult(out));
    }
}
