/*
 * Holds a single AdServer. The JVM creates it once, when this class is first initialised.
 */
package com.quaretec.services;

class AdServerHolder {
  static final AdServer adServer = new AdServer();
}
