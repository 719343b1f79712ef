/*
 * Holds sixty named int values as public static fields that other code reads by name, and has no
 * methods of its own. The fields are not final, so they are not compile-time constants: they
 * cannot be used as switch case labels, each read fetches the field's current value at runtime,
 * and any code in the program can assign a new value that every later reader sees.
 */
package app.resources.ids;

/**
 * Abstract with no declared constructor, so it cannot be created with new; the fields are reached
 * through the class name, as in AttrRes.attr1.
 */
public abstract class AttrRes {
 
  /** Public Static Fields  */
  public static int attr1 = 2130969406;
  public static int attr2 = 2130969419;
  public static int attr3 = 2130969420;
  public static int attr4 = 2130969421;
  public static int attr5 = 2130969422;
  public static int attr6 = 2130969459;
  public static int attr7 = 2130969462;
  public static int attr8 = 2130969463;
  public static int attr9 = 2130969465;
  public static int attr10 = 2130969467;
  public static int attr11 = 2130969468;
  public static int attr12 = 2130969469;
  public static int attr13 = 2130969473;
  public static int attr14 = 2130969474;
  public static int attr15 = 2130969475;
  public static int attr16 = 2130969477;
  public static int attr17 = 2130969480;
  public static int attr18 = 2130969510;
  public static int attr19 = 2130969596;
  public static int attr20 = 2130969676;
  public static int attr21 = 2130969711;
  public static int attr22 = 2130969712;
  public static int attr23 = 2130969713;
  public static int attr24 = 2130969714;
  public static int attr25 = 2130969715;
  public static int attr26 = 2130969716;
  /**
   * Values do not rise with the field number: attr27 = 2130968650 is lower than attr1 =
   * 2130969406, so this list cannot be searched as if it were sorted.
   */
  public static int attr27 = 2130968650;
  public static int attr28 = 2130969717;
  public static int attr29 = 2130968675;
  public static int attr30 = 2130969718;
  public static int attr31 = 2130968711;
  public static int attr32 = 2130969747;
  public static int attr33 = 2130968713;
  public static int attr34 = 2130969810;
  public static int attr35 = 2130968768;
  public static int attr36 = 2130969840;
  public static int attr37 = 2130968798;
  public static int attr38 = 2130969851;
  public static int attr39 = 2130968840;
  public static int attr40 = 2130969898;
  public static int attr41 = 2130968841;
  public static int attr42 = 2130969902;
  public static int attr43 = 2130968843;
  public static int attr44 = 2130968845;
  public static int attr45 = 2130968859;
  public static int attr46 = 2130968861;
  public static int attr47 = 2130968868;
  public static int attr48 = 2130968875;
  public static int attr49 = 2130968882;
  public static int attr50 = 2130968884;
  public static int attr51 = 2130969021;
  public static int attr52 = 2130969023;
  public static int attr53 = 2130969024;
  public static int attr54 = 2130969025;
  public static int attr55 = 2130969028;
  public static int attr56 = 2130969206;
  public static int attr57 = 2130969207;
  public static int attr58 = 2130969384;
  public static int attr59 = 2130969385;
  public static int attr60 = 2130969398;
  
}
