/*
 * Reads a ++Spicy mapping task from XML into a SpicyConfiguration. The whole document is parsed
 * into a DOM first, then the correspondences are read, and the source and target datasets last.
 * All lookups walk direct children only through child and children, so elements nested deeper are
 * never found.
 */
package de.valvoria.hpi.isg.efes.spicy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the relational source, target and correspondences of a ++Spicy mapping task file.
 */
public class SpicyParser {

    /**
     * Parses the mapping task and closes the stream.
     */
    public SpicyConfiguration parse(InputStream inputStream) throws SAXException, IOException {
        Element root;
        // try-with-resources closes the stream whether parsing succeeds or fails.
        try (InputStream in = inputStream) {
            // The default factory is not namespace aware, so tag names are compared as written.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException e) {
            // A parser configuration error is rethrown unchecked.
            throw new IllegalStateException(e);
        }

        List<SpicyConfiguration.Correspondence> correspondences = new ArrayList<>();
        Element correspondencesElement = child(root, "correspondences");
        // Without a correspondences element the list stays empty.
        if (correspondencesElement != null) {
            for (Element correspondence : children(correspondencesElement, "correspondence")) {
                List<String> sourcePaths = new ArrayList<>();
                Element sourcePathsElement = child(correspondence, "source-paths");
                if (sourcePathsElement != null) {
                    for (Element sourcePath : children(sourcePathsElement, "source-path")) {
                        sourcePaths.add(sourcePath.getTextContent().trim());
                    }
                }
                // A missing target-path leaves null as the target path.
                correspondences.add(new SpicyConfiguration.Correspondence(sourcePaths, text(correspondence, "target-path")));
            }
        }
        // source and target are required, so a file lacking either fails with SAXException here,
        // after the correspondences were read.
        return new SpicyConfiguration(parseDataset(root, "source"), parseDataset(root, "target"), correspondences);
    }

    private SpicyConfiguration.RelationalDataset parseDataset(Element root, String name) throws SAXException {
        Element relational = required(required(root, name), "relational");
        return new SpicyConfiguration.RelationalDataset(text(relational, "uri"), text(relational, "login"),
                text(relational, "password"));
    }

    /**
     * Turns a missing element into a SAXException naming both tags.
     */
    private static Element required(Element parent, String name) throws SAXException {
        Element element = child(parent, name);
        if (element == null) {
            throw new SAXException("Missing element <" + name + "> in <" + parent.getTagName() + ">.");
        }
        return element;
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        // Null for a missing element, trimmed text otherwise.
        return element == null ? null : element.getTextContent().trim();
    }

    private static Element child(Element parent, String name) {
        List<Element> children = children(parent, name);
        // Only the first matching child counts; later duplicates are ignored.
        return children.isEmpty() ? null : children.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Text, comment and other non-element nodes are skipped; matches keep document order.
            if (node instanceof Element && name.equals(((Element) node).getTagName())) {
                result.add((Element) node);
            }
        }
        return result;
    }
}
