/*
 * Protocol version strings used in HTTP request and status lines.
 */
package com.tj.base.common.http;

public class HttpConstants {
  public final static String  VERSION_1_0 = "HTTP/1.0";
  public final static String  VERSION_1_1 = "HTTP/1.1";
}
