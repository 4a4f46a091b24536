/*
 * DOM helpers for finding elements and their text, building documents, parsing XML from paths,
 * files, URLs or streams, and serializing documents. Parsing goes through
 * parseDocumentOptionalBom, which turns off external entities and external DTD loading and,
 * through parseDocument, strips a leading UTF-8 byte order mark. Every writer ends in
 * transformDocument, which indents the output and can add a DOCTYPE or apply a stylesheet.
 */
package com.evdevel.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XmlUtils
{
  private XmlUtils()
  {
  }

  /**
   * Counts matches among all descendants of the root, in document order, not only direct children.
   * An out-of-range index gives null.
   */
  public static Element getElementByTagNameAt(Document document, String tagName, int index)
  {
    NodeList elements = document.getDocumentElement().getElementsByTagName(tagName);
    return (Element)elements.item(index);
  }

  /**
   * Uses the same descendant search, so nested matches are counted too.
   */
  public static int countElements(Document document, String tagName)
  {
    NodeList elements = document.getDocumentElement().getElementsByTagName(tagName);
    return elements.getLength();
  }

  /**
   * Reads only the first matching descendant. Child nodes with a null value, such as elements, are
   * skipped, and the first child that is not blank after trimming is returned. Example: <name>\n
   * Bob \n</name> gives Bob, and <name><b>x</b></name> gives null.
   */
  public static String getElementText(Element element, String tagName)
  {
    Node match = element.getElementsByTagName(tagName).item(0);
    if (match == null)
      return null;
    NodeList children = match.getChildNodes();
    if (children == null)
      return null;
    for (int i = 0; i < children.getLength(); i++)
    {
      Node child = children.item(i);
      if (child.getNodeValue() == null)
        continue;
      String text = child.getNodeValue().trim();
      if ((!text.equals("")) && (!text.equals("\r")))
        return text;
    }
    return null;
  }

  public static NodeList findElements(Element element, String tagName)
  {
    return element.getElementsByTagName(tagName);
  }

  public static void appendTextElement(Document document, Element parent, String tagName, String text)
  {
    Element element = document.createElement(tagName);
    // The element is attached to parent before it gets its text, so it becomes the parent's last
    // child.
    parent.appendChild(element);
    // The placeholder text is replaced before the node is attached, so only the given text
    // reaches the document.
    Text textNode = document.createTextNode("ignored");
    textNode.setNodeValue(text);
    element.appendChild(textNode);
  }

  public static Document loadDocumentFromPath(String path)
    throws Exception
  {
    return parseDocument(new FileInputStream(new File(path)));
  }

  public static Document loadDocumentFromFile(File file)
    throws Exception
  {
    return parseDocument(new FileInputStream(file));
  }

  public static Document loadDocumentFromUrl(URL url)
    throws Exception
  {
    return parseDocument(url.openStream());
  }

  /**
   * Searches descendants as well as children, and returns null when nothing matches.
   */
  public static Element findFirstElement(Element element, String tagName)
  {
    return (Element)element.getElementsByTagName(tagName).item(0);
  }

  public static InputStream skipUtf8Bom(InputStream in)
    throws IOException
  {
    // The returned stream wraps in. Callers must read from the result, not the original stream, or
    // bytes already buffered are lost.
    BufferedInputStream buffered = new BufferedInputStream(in);
    byte[] head = new byte[3];
    buffered.mark(0);
    // A short read leaves zeros in the unfilled part of head, which never match the mark, so such
    // a stream is rewound.
    buffered.read(head, 0, 3);
    // rewind unless the first three bytes are the UTF-8 byte order mark EF BB BF
    if ((head[0] != -17) || (head[1] != -69) || (head[2] != -65))
    {
      buffered.reset();
    }
    return buffered;
  }

  public static Document parseDocument(InputStream in)
    throws Exception
  {
    // Every loader goes through here, so a leading mark is always skipped when present.
    return parseDocumentOptionalBom(in, true);
  }

  public static Document parseDocumentOptionalBom(InputStream in, boolean skipBom)
    throws Exception
  {
    // setFeature throws ParserConfigurationException if the parser lacks a feature, and the load
    // then fails before any input is read.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // do not resolve external entities or load external DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document document = null;
    if (skipBom)
      document = builder.parse(skipUtf8Bom(in));
    else
      document = builder.parse(in);
    return document;
  }

  /**
   * Builds an empty document with the factory's default settings. Nothing is parsed, so no entity
   * features are set.
   */
  public static Document createDocument()
    throws ParserConfigurationException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document document = builder.newDocument();
    return document;
  }

  /**
   * The file at path is created or overwritten, using an identity copy with no DOCTYPE.
   */
  public static void saveDocument(Document document, String path)
    throws TransformerFactoryConfigurationError, TransformerException
  {
    File file = new File(path);
    StreamResult result = new StreamResult(file);
    writeDocumentToResult(document, result);
  }

  /**
   * Applies the stylesheet named by its system ID and writes the result to out, with the optional
   * DOCTYPE.
   */
  public static void writeDocumentToStreamWithDoctype(Document document, OutputStream out, String doctypeSystem, String stylesheet)
    throws TransformerFactoryConfigurationError, TransformerException
  {
    StreamResult result = new StreamResult(out);
    transformDocument(document, result, doctypeSystem, stylesheet);
  }

  public static void writeDocumentToStream(Document document, OutputStream out, String doctypeSystem)
    throws TransformerFactoryConfigurationError, TransformerException
  {
    StreamResult result = new StreamResult(out);
    transformDocument(document, result, doctypeSystem, null);
  }

  public static void writeDocumentToResult(Document document, Result result)
    throws TransformerFactoryConfigurationError, TransformerException
  {
    transformDocument(document, result, null, null);
  }

  /**
   * stylesheet is the system ID of a stylesheet, and null means an identity copy. doctypeSystem,
   * when non-null, becomes the DOCTYPE system identifier. Output is always indented.
   */
  public static void transformDocument(Document document, Result result, String doctypeSystem, String stylesheet)
    throws TransformerFactoryConfigurationError, TransformerException
  {
    DOMSource source = new DOMSource(document);
    Transformer transformer = null;
    if (stylesheet == null)
      transformer = TransformerFactory.newInstance().newTransformer();
    else
      transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(stylesheet));
    // indent yes asks only for line breaks. The indent width is left to the transformer.
    transformer.setOutputProperty("indent", "yes");
    if (doctypeSystem != null)
      transformer.setOutputProperty("doctype-system", doctypeSystem);
    transformer.transform(source, result);
  }

  public static String documentToString(Document document)
    throws TransformerFactoryConfigurationError, TransformerException
  {
    // Serializes into a StringWriter and returns its content, indented and with no DOCTYPE.
    StreamResult result = new StreamResult(new StringWriter());
    writeDocumentToResult(document, result);
    return result.getWriter().toString();
  }
}
