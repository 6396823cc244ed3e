/*
 * Node visitor that collects normalised text from text nodes into the builder. tail does nothing.
 */
package com.quaretec.thirdparty.org.jsoup.nodes;

import com.quaretec.thirdparty.org.jsoup.select.NodeVisitor;

class TextAccumulator implements NodeVisitor {
  final Element a;

  private final StringBuilder b;

  TextAccumulator(Element element, StringBuilder builder) {
    this.a = element;
    this.b = builder;
  }

  @Override
  public void head(Node node, int depth) {
    if ((node instanceof TextNode)) {
      TextNode textNode = (TextNode) node;
      Element.appendNormalisedText(b, textNode);
    } else if ((node instanceof Element)) {
      Element element = (Element) node;
      // A space goes before a block element or br only when text is already collected and does not
      // end in whitespace. For example, "<p>a</p><p>b</p>" gives "a b" rather than "ab".
      if ((b.length() > 0) && ((element.isBlock()) || (element.tag.getName().equals("br")))
          && (!TextNode.lastCharIsWhitespace(b)))
        b.append(" ");
    }
  }

  @Override
  public void tail(Node node, int depth) {
  }
}
