/*
 * Names two kinds of resource location: classpath and web.
 */
package com.talnolio.jrebel.remoting.io;

public enum ResType {

  classpath, web
}
