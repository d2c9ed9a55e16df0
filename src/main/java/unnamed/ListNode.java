package unnamed;

// Linked-list node holding a named byte array.
public final class ListNode {
  public String name;
  public byte[] data;
  public ListNode prev;
  public ListNode next;
}
