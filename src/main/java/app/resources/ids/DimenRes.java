/*
 * Holds seventy-five named int values in public static, non-final fields that other code reads
 * through the class name. Because they are not final, they are not compile-time constants: they
 * cannot label switch cases, and a reassignment anywhere is seen by every later read.
 */
package app.resources.ids;

/**
 * Abstract with no declared constructor, so only its static fields are used, never an instance.
 */
public abstract class DimenRes {
 
  /** Public Static Fields  */
  
  public static int dimen1 = 2131165672;
  /**
   * From dimen2 = 2131165740 to dimen25 = 2131165785 the values rise with the field number but
   * skip numbers, e.g. 2131165742 to 2131165748 between dimen4 and dimen5, so a value cannot be
   * derived from its neighbour by adding one; dimen1 = 2131165672 sits below this run.
   */
  public static int dimen2 = 2131165740;
  public static int dimen3 = 2131165741;
  public static int dimen4 = 2131165742;
  public static int dimen5 = 2131165748;
  public static int dimen6 = 2131165756;
  public static int dimen7 = 2131165757;
  public static int dimen8 = 2131165758;
  public static int dimen9 = 2131165759;
  public static int dimen10 = 2131165760;
  public static int dimen11 = 2131165761;
  public static int dimen12 = 2131165762;
  public static int dimen13 = 2131165763;
  public static int dimen14 = 2131165764;
  public static int dimen15 = 2131165765;
  public static int dimen16 = 2131165769;
  public static int dimen17 = 2131165770;
  public static int dimen18 = 2131165771;
  public static int dimen19 = 2131165772;
  public static int dimen20 = 2131165773;
  public static int dimen21 = 2131165774;
  public static int dimen22 = 2131165776;
  public static int dimen23 = 2131165777;
  public static int dimen24 = 2131165779;
  public static int dimen25 = 2131165785;
  public static int dimen26 = 2131165817;
  /**
   * dimen27 = 2131165282 falls below dimen26 = 2131165817; from here to dimen72, odd-numbered
   * fields take a low run of values and even-numbered ones a high run, so field order is not
   * numeric order.
   */
  public static int dimen27 = 2131165282;
  public static int dimen28 = 2131165818;
  public static int dimen29 = 2131165292;
  public static int dimen30 = 2131165820;
  public static int dimen31 = 2131165297;
  public static int dimen32 = 2131165824;
  public static int dimen33 = 2131165301;
  public static int dimen34 = 2131165825;
  public static int dimen35 = 2131165302;
  public static int dimen36 = 2131165826;
  public static int dimen37 = 2131165307;
  public static int dimen38 = 2131165838;
  public static int dimen39 = 2131165322;
  public static int dimen40 = 2131165839;
  public static int dimen41 = 2131165323;
  public static int dimen42 = 2131165840;
  public static int dimen43 = 2131165329;
  public static int dimen44 = 2131165841;
  public static int dimen45 = 2131165361;
  public static int dimen46 = 2131165842;
  public static int dimen47 = 2131165362;
  public static int dimen48 = 2131165864;
  public static int dimen49 = 2131165365;
  public static int dimen50 = 2131165866;
  public static int dimen51 = 2131165366;
  public static int dimen52 = 2131165895;
  public static int dimen53 = 2131165367;
  public static int dimen54 = 2131165897;
  public static int dimen55 = 2131165370;
  public static int dimen56 = 2131165908;
  public static int dimen57 = 2131165374;
  public static int dimen58 = 2131165929;
  public static int dimen59 = 2131165376;
  public static int dimen60 = 2131165942;
  public static int dimen61 = 2131165391;
  public static int dimen62 = 2131165948;
  public static int dimen63 = 2131165426;
  public static int dimen64 = 2131165955;
  public static int dimen65 = 2131165428;
  public static int dimen66 = 2131165956;
  public static int dimen67 = 2131165430;
  public static int dimen68 = 2131165957;
  public static int dimen69 = 2131165431;
  public static int dimen70 = 2131165958;
  public static int dimen71 = 2131165522;
  public static int dimen72 = 2131165963;
  /**
   * The last three values, from 2131165636 to 2131165666, are lower than dimen72 = 2131165963 but
   * higher than dimen71 = 2131165522.
   */
  public static int dimen73 = 2131165636;
  public static int dimen74 = 2131165665;
  public static int dimen75 = 2131165666;
  
}
