/*
 * Holds a connector's scheme and port and formats them as a base URL, or as null when the scheme
 * is unknown.
 */
package com.company.product.utils.tomcat;

import java.text.MessageFormat;

public class ListeningUrls {
  private final String scheme;
  private final int port;

  public ListeningUrls(String scheme, int port) {
    this.scheme = scheme;
    this.port = port;
  }

  public String getUrlForHost(String host) {
    return scheme == null ? null : MessageFormat.format("{0}://{1}:{2,number,#####}/", scheme, host, port);
  }

  public String getLocalUrl() {
    return getUrlForHost("127.0.0.1");
  }

  public String getScheme() {
    return scheme;
  }

  public int getPort() {
    return port;
  }
}
