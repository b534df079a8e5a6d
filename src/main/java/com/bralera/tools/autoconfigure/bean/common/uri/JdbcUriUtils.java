/*
 * Swaps the database name, taken as the last path segment, inside a JDBC or R2DBC connection URL
 * while keeping host, port and query intact; unrecognised or unparsable URLs come back unchanged.
 */
package com.bralera.tools.autoconfigure.bean.common.uri;

import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;
import com.bralera.tools.autoconfigure.property.DefaultSystemValues;

import io.micrometer.common.util.StringUtils;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JdbcUriUtils {

  private static final Logger logger = LogManager.getLogger(JdbcUriUtils.class);

  public static String replace(String jdbcUrl, String databaseName) {
    try {
      URI uri = null;
      if (jdbcUrl.startsWith(DefaultSystemValues.JDBC.getValue())) {
        uri = URI.create(jdbcUrl.substring(5));
      } else if (jdbcUrl.startsWith(DefaultSystemValues.R2DBC.getValue())) {
        uri = URI.create(jdbcUrl.substring(6));
      }
      if (uri == null) {
        return jdbcUrl;
      }
      Path path = Paths.get(uri.getPath());
      String lastPathItem = "";
      for (Path value : path) {
        lastPathItem=value.toString();
      }
      // An empty path leaves the URL as it is.
      if(StringUtils.isNotEmpty(lastPathItem)) {
        // Searching backwards from the path's end stops a match inside the query from being
        // replaced: path "/old" gives "old", and the URL becomes ".../new?ssl=true".
        int pathEnd = jdbcUrl.indexOf(uri.getRawPath(), jdbcUrl.indexOf("//") + 2) + uri.getRawPath().length();
        int start = jdbcUrl.lastIndexOf(lastPathItem, pathEnd);
        return jdbcUrl.substring(0, start) + databaseName + jdbcUrl.substring(start + lastPathItem.length());
      }
    } catch (Exception e) {
      logger.error("Error in replacing jdbc url with {}. {}", databaseName, ExceptionTokenizer.stringifyStackTrace(e, 5));
    }
    return jdbcUrl;
  }


}
