// Stand-in for Cling's org.fourthline.cling.support.contentdirectory.DIDLParser (UPnP library): reads a DIDL-Lite
// document (containers, items, their first-level res elements); namespaces are matched by local name only.
package org.fourthline.cling.support.contentdirectory;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.VideoItem;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DIDLParser {
    public DIDLContent parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        if (!"DIDL-Lite".equals(root.getLocalName())) throw new Exception("not a DIDL-Lite document: " + root.getLocalName());
        DIDLContent didl = new DIDLContent();
        for (Element e : children(root)) {
            if ("container".equals(e.getLocalName())) {
                // Containers keep only their id and title here; Cling's parser also reads their
                // class, child count and other properties.
                didl.addContainer(new Container(e.getAttribute("id"), text(e, "title")));
            } else if ("item".equals(e.getLocalName())) {
                List<Res> res = new ArrayList<>();
                for (Element r : children(e)) {
                    if (!"res".equals(r.getLocalName())) continue;
                    String pi = r.getAttribute("protocolInfo");
                    res.add(new Res(pi.isEmpty() ? null : new ProtocolInfo(pi), number(r.getAttribute("size")),
                            attr(r, "duration"), number(r.getAttribute("bitrate")), attr(r, "resolution"), r.getTextContent().trim()));
                }
                String cls = text(e, "class");
                // Only videoItem classes get their own subclass here; every other item, music or
                // image included, becomes a plain Item, unlike Cling, which picks the item class
                // that matches upnp:class.
                if (cls != null && cls.startsWith("object.item.videoItem"))
                    didl.addItem(new VideoItem(e.getAttribute("id"), e.getAttribute("parentID"), text(e, "title"), res));
                else
                    didl.addItem(new Item(e.getAttribute("id"), e.getAttribute("parentID"), text(e, "title"), res));
            }
        }
        return didl;
    }

    private static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
        return l;
    }

    private static String text(Element e, String localName) {
        for (Element c : children(e)) if (localName.equals(c.getLocalName())) return c.getTextContent();
        return null;
    }

    private static String attr(Element e, String name) { return e.hasAttribute(name) ? e.getAttribute(name) : null; }

    private static Long number(String s) {
        try { return Long.valueOf(s); } catch (NumberFormatException ex) { return null; }
    }
}
