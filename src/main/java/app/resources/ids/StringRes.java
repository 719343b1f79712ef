/*
 * Holds thirty-seven named int values in public static, non-final fields, read through the class
 * name. Because they are not final, they are not compile-time constants, and any code can reassign
 * them.
 */
package app.resources.ids;

/**
 * Abstract with no declared constructor, so only its static fields are used.
 */
public abstract class StringRes {
 
  /** Public Static Fields  */
  
  public static int string1 = 2131820726;
  public static int string2 = 2131820731;
  public static int string3 = 2131820732;
  public static int string4 = 2131820740;
  public static int string5 = 2131820747;
  public static int string6 = 2131820748;
  public static int string7 = 2131820749;
  public static int string8 = 2131820750;
  public static int string9 = 2131820751;
  public static int string10 = 2131820765;
  public static int string11 = 2131820778;
  /**
   * string12 = 2131820580 is the lowest value here. From it the values rise through string37 =
   * 2131820725, just below string1 = 2131820726, so reading string12 to string37 and then string1
   * to string11 gives one rising sequence.
   */
  public static int string12 = 2131820580;
  public static int string13 = 2131820590;
  public static int string14 = 2131820591;
  public static int string15 = 2131820592;
  public static int string16 = 2131820593;
  public static int string17 = 2131820619;
  public static int string18 = 2131820630;
  public static int string19 = 2131820661;
  public static int string20 = 2131820662;
  public static int string21 = 2131820680;
  public static int string22 = 2131820681;
  public static int string23 = 2131820682;
  public static int string24 = 2131820683;
  public static int string25 = 2131820684;
  public static int string26 = 2131820694;
  public static int string27 = 2131820695;
  public static int string28 = 2131820696;
  public static int string29 = 2131820699;
  public static int string30 = 2131820700;
  public static int string31 = 2131820709;
  public static int string32 = 2131820710;
  public static int string33 = 2131820711;
  public static int string34 = 2131820712;
  public static int string35 = 2131820713;
  public static int string36 = 2131820714;
  public static int string37 = 2131820725;
  
}
