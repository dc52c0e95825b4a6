/*
 * Declares a one-method contract that turns an ApiSpec into a BoundaryResult.
 */
package app.boundary;

import com.altatix.boundary.BoundaryResult;

public interface BoundaryProcessor {
  BoundaryResult process(ApiSpec apiSpec);
}
