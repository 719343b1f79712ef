// Stand-in for Glide's Transition (obfuscated name kept as called): a type only.
package V2;

public interface b_2 {
}
