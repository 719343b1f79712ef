/*
 * Holds sixty-six named int values in public static, non-final fields that other code reads
 * through the class name. Without the final modifier they are not compile-time constants, so any
 * code may reassign them and every later read sees the new value.
 */
package app.resources.ids;

/**
 * Abstract with no declared constructor, so it is used only through its static fields.
 */
public abstract class IdRes {
 
  /** Public Static Fields  */
  
  public static int id1 = 2131296597;
  public static int id2 = 2131296598;
  public static int id3 = 2131296605;
  public static int id4 = 2131296607;
  public static int id5 = 2131296608;
  public static int id6 = 2131296609;
  public static int id7 = 2131296610;
  public static int id8 = 2131296612;
  public static int id9 = 2131296613;
  public static int id10 = 2131296614;
  public static int id11 = 2131296615;
  public static int id12 = 2131296616;
  public static int id13 = 2131296617;
  public static int id14 = 2131296620;
  public static int id15 = 2131296622;
  public static int id16 = 2131296623;
  public static int id17 = 2131296627;
  public static int id18 = 2131296629;
  public static int id19 = 2131296633;
  public static int id20 = 2131296638;
  public static int id21 = 2131296639;
  public static int id22 = 2131296640;
  public static int id23 = 2131296641;
  public static int id24 = 2131296642;
  public static int id25 = 2131296643;
  public static int id26 = 2131296723;
  /**
   * id27 = 2131296403 is lower than id26 = 2131296723; from here to id54, odd-numbered fields take
   * a low run of values and even-numbered ones a high run, so field order is not numeric order.
   */
  public static int id27 = 2131296403;
  public static int id28 = 2131296749;
  public static int id29 = 2131296414;
  public static int id30 = 2131296761;
  public static int id31 = 2131296416;
  public static int id32 = 2131296762;
  public static int id33 = 2131296424;
  public static int id34 = 2131296817;
  public static int id35 = 2131296431;
  public static int id36 = 2131296818;
  public static int id37 = 2131296449;
  public static int id38 = 2131296820;
  public static int id39 = 2131296451;
  public static int id40 = 2131296821;
  public static int id41 = 2131296452;
  public static int id42 = 2131296822;
  public static int id43 = 2131296516;
  public static int id44 = 2131296823;
  public static int id45 = 2131296526;
  public static int id46 = 2131296824;
  public static int id47 = 2131296545;
  public static int id48 = 2131296825;
  public static int id49 = 2131296581;
  public static int id50 = 2131296844;
  public static int id51 = 2131296582;
  public static int id52 = 2131296862;
  public static int id53 = 2131296583;
  public static int id54 = 2131296869;
  /**
   * id55 to id64 run without gaps from 2131296584 to 2131296593; the next value skips to
   * 2131296595.
   */
  public static int id55 = 2131296584;
  public static int id56 = 2131296585;
  public static int id57 = 2131296586;
  public static int id58 = 2131296587;
  public static int id59 = 2131296588;
  public static int id60 = 2131296589;
  public static int id61 = 2131296590;
  public static int id62 = 2131296591;
  public static int id63 = 2131296592;
  public static int id64 = 2131296593;
  public static int id65 = 2131296595;
  public static int id66 = 2131296596;
  
}
