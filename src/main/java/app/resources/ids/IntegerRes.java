/*
 * Holds three named int values in public static, non-final fields, read through the class name.
 */
package app.resources.ids;

public abstract class IntegerRes {
 
  /** Public Static Fields  */
  
  public static int integer1 = 2131361794;
  public static int integer2 = 2131361832;
  public static int integer3 = 2131361844;
  
}
