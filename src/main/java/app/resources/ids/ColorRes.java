/*
 * Holds thirteen named int values in public static, non-final fields, read through the class name.
 */
package app.resources.ids;

public abstract class ColorRes {
 
  /** Public Static Fields  */
  
  public static int color1 = 2131230880;
  /**
   * From color1 = 2131230880 to color13 = 2131230994 the values rise with the field number but
   * leave gaps, such as 2131230894 to 2131230924 between color2 and color3.
   */
  public static int color2 = 2131230894;
  public static int color3 = 2131230924;
  public static int color4 = 2131230948;
  public static int color5 = 2131230950;
  public static int color6 = 2131230958;
  public static int color7 = 2131230959;
  public static int color8 = 2131230960;
  public static int color9 = 2131230969;
  public static int color10 = 2131230970;
  public static int color11 = 2131230972;
  public static int color12 = 2131230978;
  public static int color13 = 2131230994;
  
}
