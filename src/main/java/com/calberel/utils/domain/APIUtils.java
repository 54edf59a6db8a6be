package com.calberel.utils.domain;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class APIUtils {

    /**
     * An element of that name holding the text.
     */
    public static Element getElement(Document document, String name, String text) {
        Element element = document.createElement(name);
        element.appendChild(document.createTextNode(text));
        return element;
    }
}
