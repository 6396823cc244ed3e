package com.quaretec.thirdparty.org.jsoup.nodes;

import com.quaretec.thirdparty.org.jsoup.select.NodeVisitor;

class e implements NodeVisitor {
  private final String b;

  final Node a;

  e(Node node, String baseUri) {
    this.a = node;
    this.b = baseUri;
  }

  @Override
  public void head(Node node, int depth) {
    // Every visited node gets the same base URI. Nothing is needed on tail.
    node.baseUri = b;
  }

  @Override
  public void tail(Node node, int depth) {
  }
}
