package mp.ott.a17.tree;

import java.util.ArrayList;
import mp.ott.main.MediaItem;

/**
 * Tree node holding a name and the media items that belong to it.
 */
public class TreeNode {
  public String name;
  public ArrayList<MediaItem> children;

  /**
   * Keeps the caller's list itself, not a copy, so outside changes show here.
   */
  public TreeNode(String name, ArrayList<MediaItem> children) {
    this.name = name;
    this.children = children;
  }



}
