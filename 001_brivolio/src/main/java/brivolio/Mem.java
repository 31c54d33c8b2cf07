package brivolio;

/**
 * One memory word of the HAM: its address and its content.
 */
public class Mem {
    private final int addr;
    private final int data;

    public Mem(int addr, int data) {
        this.addr = addr;
        this.data = data;
    }

    public int getAddr() {
        return addr;
    }

    public int getData() {
        return data;
    }
}
