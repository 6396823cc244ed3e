/*
 * Node visitor that sets each visited node's baseUri to the stored value in head. tail does
 * nothing.
 */
package com.quaretec.thirdparty.org.jsoup.nodes;

import com.quaretec.thirdparty.org.jsoup.select.NodeVisitor;

class BaseUriSetter implements NodeVisitor {
  private final String baseUri;

  final Node node;

  BaseUriSetter(Node node, String baseUri) {
    this.node = node;
    this.baseUri = baseUri;
  }

  @Override
  public void head(Node node, int depth) {
    node.baseUri = baseUri;
  }

  @Override
  public void tail(Node node, int depth) {
  }
}
