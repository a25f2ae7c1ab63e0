/*
 * Declares an empty public class in the tree package, with no members.
 */
package mp.ott.a17.tree;

public class Placeholder {
}
