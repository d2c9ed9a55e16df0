package unnamed;

/**
 * Integer point with a Z coordinate in addition to X and Y.
 */
public final class IntPoint3 {
    public int x, y, z;

    public IntPoint3(int x, int y, int z){
        super();
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public boolean equals(Object o){
        if(o == null || !(o instanceof IntPoint3)){return false;}

        IntPoint3 p = (IntPoint3) o;

        if(
            (this.x == p.x) &&
            (this.y == p.y) &&
            (this.z == p.z)
        ){return true;}
        else{return false;}
    }

    public int hashCode(){
        // Throws, so instances cannot be used as Hashtable keys.
        throw new RuntimeException("hashcode() has not been implemented!");
    }

    /**
     * Z is ignored.
     */
    public int distanceTo(IntPoint3 p) {
        return distanceTo(p.x, p.y);
    }
    
    // Distance in the XY plane; Z is ignored.
    public int distanceTo(int tx, int ty) {
        int disX = Math.abs(x - tx);
        int disY = Math.abs(y - ty);
        // Euclidean distance rounded down, e.g. (0,0) to (3,4) gives 5 and (0,0) to (1,1) gives 1.
        return (int)Math.floor(Math.sqrt((disX * disX) + (disY * disY)));
    }
}
