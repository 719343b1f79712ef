/*
 * Holds four consecutive named int values, 2130837534 to 2130837537, in public static, non-final
 * fields.
 */
package app.resources.ids;

public abstract class DrawableRes {
 
  /** Public Static Fields  */
  
  public static int drawable1 = 2130837534;
  public static int drawable2 = 2130837535;
  public static int drawable3 = 2130837536;
  public static int drawable4 = 2130837537;
  
}
