package com.ixretia.ifwk.util;

import com.ixretia.ifwk.IfwkException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers for the distribution descriptor. The lookups take direct children only and accept a
 * null parent, which gives null.
 */
public class XMLUtils {

    public static Document parseFile(File file) throws IfwkException {
        try {
            return builder().parse(file);
        } catch (Exception e) {
            throw new IfwkException("Cannot read " + file + ": " + e.getMessage());
        }
    }

    /** Parses the entry <code>path</code> of the jar. */
    public static Document parseFile(JarFile jar, String path) throws IfwkException {
        ZipEntry entry = jar.getEntry(path);
        if (entry == null) throw new IfwkException(path + " not found in " + jar.getName());
        try (InputStream in = jar.getInputStream(entry)) {
            return builder().parse(in);
        } catch (Exception e) {
            throw new IfwkException("Cannot read " + path + ": " + e.getMessage());
        }
    }

    /** First child element named <code>name</code>, or null. */
    public static Element getSubelement(Element parent, String name) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) return (Element) n;
        }
        return null;
    }

    /** All child elements named <code>name</code> in document order; null for a null parent. */
    public static List getSubelements(Element parent, String name) {
        if (parent == null) return null;
        List list = new ArrayList();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) list.add(n);
        }
        return list;
    }

    /** Trimmed text of the first child element named <code>name</code>, or null. */
    public static String getSubelementText(Element parent, String name) {
        Element e = getSubelement(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    private static DocumentBuilder builder() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }
}
