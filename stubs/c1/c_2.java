// Stand-in for an obfuscated library class (not available here): holds a plain static int.
package c1;

public final class c_2 {
    public static int a;
}
