/*
 * Turns a failed download result into an explanation the user can read. describeFailure picks the
 * text by the result's numeric fail code. It fills placeholders from the result's parameter map
 * through getParamOrEmpty and formatByteCount. Connection errors go through
 * describeConnectionError, which rewrites known exception text into plain advice. printAllMessages
 * renders the same set of messages against a placeholder result and an empty map, so every wording
 * can be read on the console. The class keeps no state and cannot be instantiated.
 */
package draravik.parse;

import java.util.HashMap;
import java.util.Map;

import org.talnovik.wfdownloader.DownloadResult;

public final class FailureMessages {

  private FailureMessages() {
  }

  /**
   * Returns null for a null or successful result, so a caller can treat null as "nothing to
   * report".
   */
  public static String describeFailure(DownloadResult result) {
    if (result == null
            || result.isSuccessful()) {
      return null;
    }
    String failMsg;
    int failCode = result.getFailCode();
    // A fail code of zero means no coded case applies, and the raw failure reason is shown
    // unchanged.
    if (failCode == 0) {
      failMsg = result.getFailureReason();
    } else {
      // Fetched once before the switch, and only cases 1003, 1004, 1005 and 1008 read it. Cases
      // 1003 and 1004 call get on it directly, so they need this map to be non-null. Cases 1005
      // and 1008 go through getParamOrEmpty, which tolerates a null map.
      Map<String, String> failCodeParams = result.getFailCodeParamsAsMap();
      String oldValue;
      String newValue;
      // fail codes as reported by DownloadResult.getFailCode()
      switch (failCode) {
        case 1001:
          failMsg = "Don't know how this was skipped but a save folder was not specified for this download.";
          break;
        case 1002:
          failMsg = "This download was canceled by you.";
          break;
        case 1003:
          oldValue = formatByteCount(failCodeParams.get("new"));
          newValue = formatByteCount(failCodeParams.get("old"));
          failMsg = String.format("When I tried to resume the download, I discovered that the server gave a different file-size of %s meanwhile I was expecting %s. This might indicate that the file has changed since last download attempt or it's just having some temporary problems for now. This is why I stopped the download.Use Restart on this download link to download it from the beginning or try again later.", oldValue, newValue);
          break;
        case 1004:
          // Same key order as 1003, but the raw strings are used. A missing key therefore prints
          // as the text "null" through String.format.
          oldValue = failCodeParams.get("new");
          newValue = failCodeParams.get("old");
          failMsg = String.format("When I tried to resume the download, I discovered that the server gave a different file-type of %s meanwhile I was expecting %s. This might indicate that the file has changed since last download attempt, the link is expired or the server is just having some temporary problems at the moment. This is why I stopped the download. Use Restart on this download link to download it from the beginning or try again later.", oldValue, newValue);
          break;
        case 1005:
          // The "value" entry is shown as the location of the existing file. A missing map or key
          // leaves empty quotes.
          oldValue = getParamOrEmpty(failCodeParams, "value");
          failMsg = String.format("Downloading this item would have overwritten an existing file with same name at \"%s\" and I didn't want to do that without your permission. To overwrite this file, use the Restart action on this download item. For other options, use the 'Edit' button and scroll down to 'Download conflict actions'.", oldValue);
          break;
        case 1006:
          failMsg = "The server indicated that this download link does not support resume (which means you must re-download it again from the beginning). It may be a temporary server error so you may want to give it some time before you try again.";
          break;
        case 1007:
          failMsg = "For some reason this download was incomplete when I checked it. Just \"Resume\" it to finish it.";
          break;
        case 1008:
          oldValue = getParamOrEmpty(failCodeParams, "value");
          // Joins the result's HTTP code with the "value" parameter. For example, 404 and "Not
          // Found" give "error response code of 404 Not Found.", while a missing value leaves a
          // space before the period.
          failMsg = String.format("Can't download this item. The server gave an error response code of %s %s.", result.getHttpResponseCode(), oldValue);
          break;
        case 1009:
          failMsg = "Not sure why but the server sent a response that I'm trying to resume the download at an invalid position. It may be that the download is already completed or it's a faulty server response. Please open the downloaded file to see if there are no problems.";
          break;
        case 1010:
          failMsg = String.format("The download url you gave \"%s\" is malformed.", result.getFileURL());
          break;
        case 1011:
          // The failure reason is rewritten by describeConnectionError. A null reason makes the
          // message end in the text "null" from string concatenation.
          failMsg = "An error occurred during download. " + describeConnectionError(result.getFailureReason());
          break;
        case 1012:
          failMsg = "I attempted downloading this item a number of times but hiccups didn't let me until I finally reach the maximum number of attempts allowed. Just \"Resume\" to finish it.";
          break;
        // Any code not listed above falls here and shows the raw reason. This includes 1013 and
        // 1014, which printAllMessages walks.
        default:
          failMsg = "Unhandled case. " + result.getFailureReason();
          break;
      }
    }
    return failMsg;
  }

  /**
   * Treats a null map and a missing key alike as empty text, so String.format never gets null for
   * these placeholders.
   */
  private static String getParamOrEmpty(Map<String, String> params, String key) {
    if (params == null) {
      return "";
    }
    String val = params.get(key);
    return val == null ? "" : val;
  }

  /**
   * Appends " bytes" after replacing the "-1" marker with "unknown". For example, "512" gives "512
   * bytes", "-1" gives "unknown bytes", and null stays null.
   */
  private static String formatByteCount(String str) {
    if ("-1".equals(str)) {
      str = "unknown";
    }
    return str == null ? null : str + " bytes";
  }

  /**
   * Tests the markers in a fixed order and returns the wording of the first match. When nothing
   * matches, the reason comes back unchanged, and null in gives null out. Order matters when a
   * reason holds several markers: text with handshake_failure, SSLHandshakeException and a
   * CertificateException gets the severe-handshake wording, not the certificate one.
   */
  public static String describeConnectionError(String originalReason) {
    if (originalReason == null) {
      return null;
    }
    String desc = originalReason;
    if (originalReason.contains("UnknownHostException")) {
      desc = "Cannot reach the download address. "
              + "Ensure your internet connection is working and that your firewall is not interfering. "
              + "Otherwise, the server may be temporarily down and you have to try again later.";
    } else if (originalReason.contains("NoRouteToHostException")) {
      desc = "Cannot reach the download address. Ensure your internet connection is working, "
              + "your network is configured correctly, and that your firewall is not interfering.";
    } else if (originalReason.contains("java.net.ConnectException: ")) {
      // Keeps only the text after the ConnectException prefix. For example,
      // "java.net.ConnectException: Connection refused" becomes "Connection refused".
      desc = originalReason.substring(originalReason.indexOf("java.net.ConnectException: ") + "java.net.ConnectException: ".length());
    } else if (originalReason.contains("certpath.SunCertPathBuilderException")) {
      desc = "Unable to complete https handshake due to certificate verification error. It's not listed under trusted ones.";
    } else if (originalReason.contains("handshake_failure") && originalReason.contains("SSLHandshakeException")) {
      // Reached only when both markers are present. A handshake_failure without
      // SSLHandshakeException falls through to the CertificateException check.
      desc = "Unable to complete https handshake due to severe handshake failure. This app's version may be outdated.";
    } else if (originalReason.contains("java.security.cert.CertificateException:")) {
      // Appends the detail that follows the marker. For example, "...CertificateException: No name
      // matching host" adds " No name matching host".
      desc = "Unable to complete https handshake due to certificate error. "
              + substringAfter(originalReason, "java.security.cert.CertificateException:");
    }
    return desc;
  }

  /**
   * Returns what follows the first occurrence of match. When match is absent it returns empty
   * text, not the whole input.
   */
  private static String substringAfter(String input, String match) {
    String result = "";
    int matchIndx = input.indexOf(match);
    if (matchIndx > -1) {
      result = input.substring(matchIndx + match.length());
    }
    return result;
  }

  /**
   * Prints codes 1001 to 1014. The last two have no case of their own and show the "Unhandled
   * case." text.
   */
  public static void printAllMessages() {
    for (int i = 1001; i < 1015; i++) {
      printMessage(i);
    }
  }

  /**
   * Mirrors the switch in describeFailure but feeds it a placeholder result and an empty map.
   * Because the map is empty, size and type placeholders print "null" and "value" placeholders
   * print empty text.
   */
  private static void printMessage(int anInt) {
    String result;
    // Built with DownloadResult.failed from literal marker strings rather than from a real
    // download.
    DownloadResult downloadResult = DownloadResult.failed("%fileUrl", -1, -1, "", "%reason");
    Map<String, String> params = new HashMap<>();
    // Example params map
    String oldValue;
    String newValue;
    switch (anInt) {
      case 1001:
        result = "Don't know how this was skipped but a save folder was not specified for this download.";
        break;
      case 1002:
        result = "This download was canceled by you.";
        break;
      case 1003:
        oldValue = formatByteCount(params.get("new"));
        newValue = formatByteCount(params.get("old"));
        result = String.format("When I tried to resume the download, I discovered that the server gave a different file-size of %s meanwhile I was expecting %s. This might indicate that the file has changed since last download attempt or it's just having some temporary problems for now. This is why I stopped the download.Use Restart on this download link to download it from the beginning or try again later.", oldValue, newValue);
        break;
      case 1004:
        oldValue = params.get("new");
        newValue = params.get("old");
        result = String.format("When I tried to resume the download, I discovered that the server gave a different file-type of %s meanwhile I was expecting %s. This might indicate that the file has changed since last download attempt, the link is expired or the server is just having some temporary problems at the moment. This is why I stopped the download. Use Restart on this download link to download it from the beginning or try again later.", oldValue, newValue);
        break;
      case 1005:
        oldValue = getParamOrEmpty(params, "value");
        result = String.format("Downloading this item would have overwritten an existing file with same name at \"%s\" and I didn't want to do that without your permission. To overwrite this file, use the Restart action on this download item. For other options, use the 'Edit' button and scroll down to 'Download conflict actions'.", oldValue);
        break;
      case 1006:
        result = "The server indicated that this download link does not support resume (which means you must re-download it again from the beginning). It may be a temporary server error so you may want to give it some time before you try again.";
        break;
      case 1007:
        result = "For some reason this download was incomplete when I checked it. Just \"Resume\" it to finish it.";
        break;
      case 1008:
        oldValue = getParamOrEmpty(params, "value");
        result = String.format("Can't download this item. The server gave an error response code of %s %s.", downloadResult.getHttpResponseCode(), oldValue);
        break;
      case 1009:
        result = "Not sure why but the server sent a response that I'm trying to resume the download at an invalid position. It may be that the download is already completed or it's a faulty server response. Please open the downloaded file to see if there are no problems.";
        break;
      case 1010:
        result = String.format("The download url you gave \"%s\" is malformed.", downloadResult.getFileURL());
        break;
      case 1011:
        result = "An error occurred during download. " + describeConnectionError(downloadResult.getFailureReason());
        break;
      case 1012:
        result = "I attempted downloading this item a number of times but hiccups didn't let me until I finally reach the maximum number of attempts allowed. Just \"Resume\" to finish it.";
        break;
      default:
        result = "Unhandled case. " + downloadResult.getFailureReason();
        break;
    }
    // Two leading newlines set each printed message apart from the previous one.
    System.out.println("\n\n" + result);
  }
}
