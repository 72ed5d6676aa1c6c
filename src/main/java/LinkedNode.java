/*
 * Singly linked list node holding a short, an int and a byte.
 */
public class LinkedNode {
    public short type;
    public int value;
    public byte flags;
    public LinkedNode next;

    public LinkedNode(short type, int value, byte flags) {
        this.type = type;
        this.value = value;
        this.flags = flags;
        next = null;
    }
}
