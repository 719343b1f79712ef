/*
 * Holds six named int values in public static, non-final fields, read through the class name and
 * open to reassignment by any code.
 */
package app.resources.ids;

public abstract class BoolRes {
 
  /** Public Static Fields  */
  
  public static int bool1 = 2131099763;
  public static int bool2 = 2131100386;
  public static int bool3 = 2131100411;
  public static int bool4 = 2131100438;
  public static int bool5 = 2131100439;
  public static int bool6 = 2131100442;
  
}
