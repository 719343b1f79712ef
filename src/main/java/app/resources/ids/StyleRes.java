/*
 * Holds forty-one named int values in public static, non-final fields that other code reads
 * through the class name. Because they are not final, any assignment elsewhere changes what every
 * later read returns.
 */
package app.resources.ids;

public abstract class StyleRes {
 
  /** Public Static Fields  */
  
  public static int style1 = 2131887171;
  public static int style2 = 2131887172;
  public static int style3 = 2131887173;
  public static int style4 = 2131887175;
  public static int style5 = 2131887178;
  public static int style6 = 2131887179;
  public static int style7 = 2131887180;
  public static int style8 = 2131887204;
  public static int style9 = 2131887215;
  public static int style10 = 2131887216;
  public static int style11 = 2131887217;
  public static int style12 = 2131887237;
  public static int style13 = 2131887239;
  public static int style14 = 2131887247;
  public static int style15 = 2131887251;
  /**
   * style16 = 2131886388 is far below style15 = 2131887251; values rise again from here until
   * style39, so the list is not sorted as a whole.
   */
  public static int style16 = 2131886388;
  public static int style17 = 2131886478;
  public static int style18 = 2131886524;
  public static int style19 = 2131886625;
  public static int style20 = 2131886671;
  public static int style21 = 2131886879;
  public static int style22 = 2131886944;
  public static int style23 = 2131886946;
  public static int style24 = 2131886947;
  public static int style25 = 2131886948;
  public static int style26 = 2131886949;
  public static int style27 = 2131886952;
  public static int style28 = 2131886953;
  public static int style29 = 2131886954;
  public static int style30 = 2131886971;
  public static int style31 = 2131887019;
  public static int style32 = 2131887091;
  public static int style33 = 2131887093;
  public static int style34 = 2131887096;
  public static int style35 = 2131887138;
  public static int style36 = 2131887139;
  public static int style37 = 2131887147;
  public static int style38 = 2131887159;
  public static int style39 = 2131887165;
  /**
   * style40 = 2131887161 is lower than style39 = 2131887165, so even neighbouring fields here can
   * be out of numeric order.
   */
  public static int style40 = 2131887161;
  public static int style41 = 2131887166;
  
}
