/*
 * Holds integer resource-style constants in two nested holder classes, one for ids and one for
 * layouts; none of the three classes can be instantiated.
 */
package com.draretra.lib.lua;

public final class ResourceIds {
  public static final class id {
    public static int test_lua = 2131296807;

    public static int trans = 2131296845;

    /**
     * Prevent instantiating.
     */
    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 2131492896;

    /**
     * Prevent instantiating.
     */
    private layout() {
    }
  }

  /**
   * Prevent instantiating.
   */
  private ResourceIds() {
  }
}
