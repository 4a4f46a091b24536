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
   * Searches all descendants of the root in document order. An index past the end returns null.
   */
  public static Element getElementByTagNameAt(Document paramDocument, String paramString, int paramInt)
  {
    NodeList localNodeList = paramDocument.getDocumentElement().getElementsByTagName(paramString);
    return (Element)localNodeList.item(paramInt);
  }

  public static int countElements(Document paramDocument, String paramString)
  {
    NodeList localNodeList = paramDocument.getDocumentElement().getElementsByTagName(paramString);
    return localNodeList.getLength();
  }

  /**
   * Looks only at the first matching descendant. It returns the first child whose trimmed value is
   * non-empty, or null when there is none.
   */
  public static String getElementText(Element paramElement, String paramString)
  {
    Node localNode1 = paramElement.getElementsByTagName(paramString).item(0);
    if (localNode1 == null)
      return null;
    NodeList localNodeList1 = localNode1.getChildNodes();
    if (localNodeList1 == null)
      return null;
    for (int i = 0; i < localNodeList1.getLength(); i++)
    {
      Node localNode2 = localNodeList1.item(i);
      if (localNode2.getNodeValue() == null)
        continue;
      String str = localNode2.getNodeValue().trim();
      if ((!str.equals("")) && (!str.equals("\r")))
        return str;
    }
    return null;
  }

  public static NodeList findElements(Element paramElement, String paramString)
  {
    return paramElement.getElementsByTagName(paramString);
  }

  public static void appendTextElement(Document paramDocument, Element paramElement, String paramString1, String paramString2)
  {
    Element localElement = paramDocument.createElement(paramString1);
    paramElement.appendChild(localElement);
    // The placeholder text is replaced before the node is attached, so only paramString2 reaches
    // the document.
    Text localText = paramDocument.createTextNode("ignored");
    localText.setNodeValue(paramString2);
    localElement.appendChild(localText);
  }

  public static Document loadDocumentFromPath(String paramString)
    throws Exception
  {
    return parseDocument(new FileInputStream(new File(paramString)));
  }

  public static Document loadDocumentFromFile(File paramFile)
    throws Exception
  {
    return parseDocument(new FileInputStream(paramFile));
  }

  public static Document loadDocumentFromUrl(URL paramURL)
    throws Exception
  {
    return parseDocument(paramURL.openStream());
  }

  public static Element findFirstElement(Element paramElement, String paramString)
  {
    return (Element)paramElement.getElementsByTagName(paramString).item(0);
  }

  /**
   * Callers must read from the returned stream, because it may already have consumed bytes from
   * the one passed in.
   */
  public static InputStream skipUtf8Bom(InputStream paramInputStream)
    throws IOException
  {
    BufferedInputStream localBufferedInputStream = new BufferedInputStream(paramInputStream);
    byte[] arrayOfByte = new byte[3];
    // The mark lets the three peeked bytes be pushed back if they are not a BOM. A stream shorter
    // than three bytes leaves zeros in the array, so it never matches and is rewound.
    localBufferedInputStream.mark(0);
    localBufferedInputStream.read(arrayOfByte, 0, 3);
    // rewind unless the first three bytes are the UTF-8 byte order mark EF BB BF
    if ((arrayOfByte[0] != -17) || (arrayOfByte[1] != -69) || (arrayOfByte[2] != -65))
    {
      localBufferedInputStream.reset();
    }
    return localBufferedInputStream;
  }

  public static Document parseDocument(InputStream paramInputStream)
    throws Exception
  {
    // The default parse always strips a leading UTF-8 BOM.
    return parseDocumentOptionalBom(paramInputStream, true);
  }

  public static Document parseDocumentOptionalBom(InputStream paramInputStream, boolean paramBoolean)
    throws Exception
  {
    DocumentBuilderFactory localDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
    // do not resolve external entities or load external DTDs
    localDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    localDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // This feature name is parser-specific. setFeature throws ParserConfigurationException when
    // the underlying parser does not support it.
    localDocumentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder localDocumentBuilder = localDocumentBuilderFactory.newDocumentBuilder();
    Document localDocument = null;
    if (paramBoolean)
      localDocument = localDocumentBuilder.parse(skipUtf8Bom(paramInputStream));
    else
      localDocument = localDocumentBuilder.parse(paramInputStream);
    return localDocument;
  }

  public static Document createDocument()
    throws ParserConfigurationException
  {
    // Uses the factory defaults, so the builder is not namespace-aware.
    DocumentBuilderFactory localDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder localDocumentBuilder = localDocumentBuilderFactory.newDocumentBuilder();
    Document localDocument = localDocumentBuilder.newDocument();
    return localDocument;
  }

  public static void saveDocument(Document paramDocument, String paramString)
    throws TransformerFactoryConfigurationError, TransformerException
  {
    File localFile = new File(paramString);
    StreamResult localStreamResult = new StreamResult(localFile);
    writeDocumentToResult(paramDocument, localStreamResult);
  }

  public static void writeDocumentToStreamWithDoctype(Document paramDocument, OutputStream paramOutputStream, String paramString1, String paramString2)
    throws TransformerFactoryConfigurationError, TransformerException
  {
    StreamResult localStreamResult = new StreamResult(paramOutputStream);
    transformDocument(paramDocument, localStreamResult, paramString1, paramString2);
  }

  public static void writeDocumentToStream(Document paramDocument, OutputStream paramOutputStream, String paramString)
    throws TransformerFactoryConfigurationError, TransformerException
  {
    StreamResult localStreamResult = new StreamResult(paramOutputStream);
    transformDocument(paramDocument, localStreamResult, paramString, null);
  }

  public static void writeDocumentToResult(Document paramDocument, Result paramResult)
    throws TransformerFactoryConfigurationError, TransformerException
  {
    transformDocument(paramDocument, paramResult, null, null);
  }

  /**
   * paramString2 is a stylesheet system ID, and null means an identity copy. paramString1, when
   * non-null, becomes the DOCTYPE system identifier. Output is always indented.
   */
  public static void transformDocument(Document paramDocument, Result paramResult, String paramString1, String paramString2)
    throws TransformerFactoryConfigurationError, TransformerException
  {
    DOMSource localDOMSource = new DOMSource(paramDocument);
    Transformer localObject = null;
    if (paramString2 == null)
      localObject = TransformerFactory.newInstance().newTransformer();
    else
      localObject = TransformerFactory.newInstance().newTransformer(new StreamSource(paramString2));
    localObject.setOutputProperty("indent", "yes");
    if (paramString1 != null)
      localObject.setOutputProperty("doctype-system", paramString1);
    localObject.transform(localDOMSource, paramResult);
  }

  public static String documentToString(Document paramDocument)
    throws TransformerFactoryConfigurationError, TransformerException
  {
    StreamResult localStreamResult = new StreamResult(new StringWriter());
    writeDocumentToResult(paramDocument, localStreamResult);
    return localStreamResult.getWriter().toString();
  }
}
