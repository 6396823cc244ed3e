package com.quaretec.thirdparty.org.jsoup.nodes;

import com.quaretec.thirdparty.org.jsoup.select.NodeVisitor;

class f implements NodeVisitor {
  private StringBuilder a;
  private Document.OutputSettings b;

  f(StringBuilder accum, Document.OutputSettings out) {
    this.a = accum;
    this.b = out;
  }

  @Override
  public void head(Node node, int depth) {
    node.outerHtmlHead(a, depth, b);
  }

  @Override
  public void tail(Node node, int depth) {
    // Text nodes have no closing part, so only other nodes write a tail.
    if (!node.nodeName().equals("#text"))
      node.outerHtmlTail(a, depth, b);
  }
}
