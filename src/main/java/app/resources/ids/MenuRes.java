package app.resources.ids;

/**
 * Single non-final static int; any code may reassign it.
 */
public abstract class MenuRes {
 
  /** Public Static Fields  */
  
  public static int menu1 = 2131689472;
  
}
