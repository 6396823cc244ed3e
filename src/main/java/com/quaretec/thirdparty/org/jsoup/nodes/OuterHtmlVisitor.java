/*
 * Node visitor that writes HTML into accum using the given output settings. head writes a node's
 * opening part and tail writes its closing part.
 */
package com.quaretec.thirdparty.org.jsoup.nodes;

import com.quaretec.thirdparty.org.jsoup.select.NodeVisitor;

class OuterHtmlVisitor implements NodeVisitor {
  private StringBuilder accum;
  private Document.OutputSettings out;

  OuterHtmlVisitor(StringBuilder accum, Document.OutputSettings out) {
    this.accum = accum;
    this.out = out;
  }

  @Override
  public void head(Node node, int depth) {
    node.outerHtmlHead(accum, depth, out);
  }

  @Override
  public void tail(Node node, int depth) {
    // Nodes named "#text" get no closing part. Only head writes their content.
    if (!node.nodeName().equals("#text"))
      node.outerHtmlTail(accum, depth, out);
  }
}
