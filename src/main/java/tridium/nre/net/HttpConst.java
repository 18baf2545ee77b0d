/*
 * Maps an HTTP/1.1 status code to its reason phrase with a single switch, and returns null for any
 * code it does not list, so callers must supply their own text in that case.
 */
package tridium.nre.net;

/**
 * HttpConst holds the reason phrases of the HTTP/1.1 status codes.
 */
public class HttpConst
{

////////////////////////////////////////////////////////////////
// Status codes
////////////////////////////////////////////////////////////////

  /**
   * Get the reason phrase of a status code ("Not Found"
   * for 404), or null if the code is not a known one.
   */
  public static String getReasonPhrase(int code)
  {
    // The match is on exact codes with no range fallback, so 299 gets null rather than a phrase
    // for the 2xx class.
    switch (code)
    {
      case 100: return "Continue";
      case 101: return "Switching Protocols";
      case 200: return "OK";
      case 201: return "Created";
      case 202: return "Accepted";
      case 203: return "Non-Authoritative Information";
      case 204: return "No Content";
      case 205: return "Reset Content";
      case 206: return "Partial Content";
      case 300: return "Multiple Choices";
      case 301: return "Moved Permanently";
      case 302: return "Found";
      case 303: return "See Other";
      case 304: return "Not Modified";
      case 305: return "Use Proxy";
      // 306 has no case, so getReasonPhrase(306) falls through to the default and returns null.
      case 307: return "Temporary Redirect";
      case 400: return "Bad Request";
      case 401: return "Unauthorized";
      case 402: return "Payment Required";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 405: return "Method Not Allowed";
      case 406: return "Not Acceptable";
      case 407: return "Proxy Authentication Required";
      case 408: return "Request Timeout";
      case 409: return "Conflict";
      case 410: return "Gone";
      case 411: return "Length Required";
      case 412: return "Precondition Failed";
      case 413: return "Request Entity Too Large";
      case 414: return "Request-URI Too Long";
      case 415: return "Unsupported Media Type";
      case 416: return "Requested Range Not Satisfiable";
      case 417: return "Expectation Failed";
      case 500: return "Internal Server Error";
      case 501: return "Not Implemented";
      case 502: return "Bad Gateway";
      case 503: return "Service Unavailable";
      case 504: return "Gateway Timeout";
      case 505: return "HTTP Version Not Supported";
      // Every code not listed above, such as 418 or a negative number, ends here.
      default:  return null;
    }
  }
}
