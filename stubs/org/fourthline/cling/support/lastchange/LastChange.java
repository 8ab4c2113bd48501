// Stand-in for Cling's org.fourthline.cling.support.lastchange.LastChange (UPnP library): a parsed LastChange event,
// <Event><InstanceID val="0"><Variable val="..."/>...</InstanceID></Event>.
package org.fourthline.cling.support.lastchange;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Only reads an event; Cling's LastChange can also be built with setEventedValue and written back
 * to XML by toString, which this one cannot.
 */
public class LastChange {
    private final Map<Integer, List<EventedValue<?>>> instances = new HashMap<>();

    public LastChange(LastChangeParser parser, String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        if (!"Event".equals(root.getLocalName())) throw new Exception("not a LastChange event: " + root.getLocalName());
        for (Node i = root.getFirstChild(); i != null; i = i.getNextSibling()) {
            if (!(i instanceof Element) || !"InstanceID".equals(i.getLocalName())) continue;
            List<EventedValue<?>> values = new ArrayList<>();
            instances.put(Integer.valueOf(((Element) i).getAttribute("val")), values);
            for (Node v = i.getFirstChild(); v != null; v = v.getNextSibling()) {
                if (!(v instanceof Element)) continue;
                try {
                    EventedValue<?> ev = parser.createValue(v.getLocalName(), (Element) v);
                    if (ev != null) values.add(ev);
                } catch (Exception ignored) { // an invalid value leaves that variable out
                }
            }
        }
    }

    public <EV extends EventedValue<?>> EV getEventedValue(int instanceID, Class<EV> type) {
        for (EventedValue<?> v : instances.getOrDefault(instanceID, new ArrayList<>())) if (type.isInstance(v)) return type.cast(v);
        return null;
    }
}
