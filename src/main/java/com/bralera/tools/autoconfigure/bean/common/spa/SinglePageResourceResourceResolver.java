/*
 * Resolves static files for a single-page app under a base path. When the requested path is absent
 * or unreadable it falls back to the index file under the same base path, so unknown paths are
 * served the index page.
 */
package com.bralera.tools.autoconfigure.bean.common.spa;

import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.web.reactive.resource.PathResourceResolver;

import reactor.core.publisher.Mono;

public class SinglePageResourceResourceResolver extends PathResourceResolver {

  private static Logger logger = LogManager.getLogger(SinglePageResourceResourceResolver.class);

  /**
   * When set, this replaces the location that PathResourceResolver passes to getResource.
   */
  private Resource location;

  private String indexFilePath;

  private String basePath;

  /**
   * A null location means the location passed with each request is used.
   */
  public SinglePageResourceResourceResolver(String basePath) {
    this(basePath, "index.html", null);
  }

  public SinglePageResourceResourceResolver(String basePath, Resource location) {
    this(basePath, "index.html", location);
  }

  public SinglePageResourceResourceResolver(String basePath, String indexFilePath, Resource location) {
    this.basePath = basePath;
    this.indexFilePath = indexFilePath;
    this.location = location;
  }

  @Override
  protected Mono<Resource> getResource(String resourcePath, Resource location) {
    Resource actualLocation;
    if (this.location != null) {
      actualLocation = this.location;
    } else {
      actualLocation = location;
    }
    // With basePath "app", a request for "main.js" resolves "app/main.js"; if that is missing,
    // "app/index.html" is tried, and if that also fails the result is empty.
    Resource resource = getRelativeResource(resourcePath, actualLocation);
    if (resource != null && resource.exists() && resource.isReadable()) {
      return Mono.just(resource);
    } else {
      resource = getRelativeResource(indexFilePath, actualLocation);
      if (resource != null && resource.exists() && resource.isReadable()) {
        return Mono.just(resource);
      }
    }
    return Mono.empty();
  }

  /**
   * createRelative failures are logged and reported as null, which getResource treats like a
   * missing file.
   */
  private Resource getRelativeResource(String resourcePath, Resource actualLocation) {
    try {
      return actualLocation.createRelative(basePath + "/" + resourcePath);
    } catch (Exception e) {
      logger.error("{}", ExceptionTokenizer.stringifyStackTrace(e));
      return null;
    }
  }

}
