/*
 * Holds twenty-four named int values in public static, non-final fields that other code reads
 * through the class name, so any code can reassign them.
 */
package app.resources.ids;

public abstract class LayoutRes {
 
  /** Public Static Fields  */
  
  public static int layout1 = 2131492907;
  /**
   * From layout1 = 2131492907 to layout24 = 2131492970 each value is higher than the one before,
   * with gaps such as 2131492921 to 2131492939 between layout7 and layout8.
   */
  public static int layout2 = 2131492908;
  public static int layout3 = 2131492911;
  public static int layout4 = 2131492912;
  public static int layout5 = 2131492919;
  public static int layout6 = 2131492920;
  public static int layout7 = 2131492921;
  public static int layout8 = 2131492939;
  public static int layout9 = 2131492940;
  public static int layout10 = 2131492941;
  public static int layout11 = 2131492943;
  public static int layout12 = 2131492944;
  public static int layout13 = 2131492945;
  public static int layout14 = 2131492946;
  public static int layout15 = 2131492954;
  public static int layout16 = 2131492955;
  public static int layout17 = 2131492956;
  public static int layout18 = 2131492958;
  public static int layout19 = 2131492960;
  public static int layout20 = 2131492963;
  public static int layout21 = 2131492964;
  public static int layout22 = 2131492967;
  public static int layout23 = 2131492969;
  public static int layout24 = 2131492970;
  
}
